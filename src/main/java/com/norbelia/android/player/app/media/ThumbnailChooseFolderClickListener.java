/*
 * Dialog button handler that opens the activity's folder dialog and then shows a long toast about
 * thumbnail processing during folder choice.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;

final class ThumbnailChooseFolderClickListener implements DialogInterface.OnClickListener {

    final MediaActivity activity;

    ThumbnailChooseFolderClickListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MediaActivity.openFolderDialog(activity);
        Toast.makeText(activity.getApplicationContext(), R.string.tp_notify_thumbnails_prcessing_while_choose_folder,
                Toast.LENGTH_LONG).show();
    }
}
