/*
 * Dialog button handler whose only action is showing a long toast about thumbnail processing. It
 * changes no state itself.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;

final class ThumbnailHideClickListener implements DialogInterface.OnClickListener {

    final MediaActivity activity;

    ThumbnailHideClickListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity.getApplicationContext(), R.string.tp_notify_thumbnails_prcessing_hide, Toast.LENGTH_LONG).show();
    }
}
