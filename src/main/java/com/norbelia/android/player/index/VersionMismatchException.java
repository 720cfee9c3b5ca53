/*
 * Checked exception carrying a SnapshotInfo, as SnapshotInfo.readFrom throws when the stored
 * version isn't 1.
 */
package com.norbelia.android.player.index;

public final class VersionMismatchException extends Exception {
	final SnapshotInfo snapshot;

	public VersionMismatchException(SnapshotInfo snapshot) {
		super("Different version detected.");

		this.snapshot = snapshot;
	}
}
