package com.norbelia.android.player.app;

//Types of release
enum ReleaseType {
	/**
	 * Default until init() finds a marker in the version name.
	 */
	unknown,
	official,			/* official release */
	preview,
	beta
}
