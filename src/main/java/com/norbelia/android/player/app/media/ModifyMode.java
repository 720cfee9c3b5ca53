/*
 * Gesture state of CropHighlight; in Grow mode it draws its resize handles.
 */
package com.norbelia.android.player.app.media;

enum ModifyMode {
    None,
    Move,
    Grow
}
