package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

/**
 * Keeps the check state of each folder of the range dialog.
 */
final class FolderCheckedListener implements DialogInterface.OnMultiChoiceClickListener {

    FolderCheckedListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which, boolean isChecked) {
        activity.folderChecked[which] = isChecked;
    }

    final MediaActivity activity;
}
