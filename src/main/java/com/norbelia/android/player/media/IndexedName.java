/*
 * Holds an int index paired with a name, as a mutable value visible only within the package.
 */
package com.norbelia.android.player.media;

final class IndexedName {
	int index;
	String name;

	IndexedName(int index, String name) {
		this.index = index;
		this.name = name;
	}
}
