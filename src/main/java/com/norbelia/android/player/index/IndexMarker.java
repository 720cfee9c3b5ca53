/*
 * An empty final class with no fields or methods.
 */
package com.norbelia.android.player.index;

public final class IndexMarker {}
