/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.norbelia.android.player.app.media;

public interface MediaCallback {
}
