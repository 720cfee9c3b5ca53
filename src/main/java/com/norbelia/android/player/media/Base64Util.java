package com.norbelia.android.player.media;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line (mail headers and request fields are written as lines).
 */
public final class Base64Util {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
