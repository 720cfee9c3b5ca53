package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

/**
 * Confirms the folder range: the .skip marks of the changed folders are written, then the index is
 * reloaded with the new selection.
 */
final class FolderOkClickListener implements DialogInterface.OnClickListener {

    FolderOkClickListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        MediaActivity.applyFolderSelection(activity);
        activity.requestReload();
    }

    final MediaActivity activity;
}
