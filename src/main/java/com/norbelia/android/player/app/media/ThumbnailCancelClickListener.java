/*
 * Dialog button handler that, when a cache refresh is running, sets the index's stopped flag and
 * shows a long toast about the cancel. When no refresh is running the press does nothing here.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.service.cache.SnapshotUtil;

final class ThumbnailCancelClickListener implements DialogInterface.OnClickListener {

    final MediaActivity activity;

    ThumbnailCancelClickListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (SnapshotUtil.isRefreshCacheStatus()) {
            CacheIndex.setStopped(true);
            Toast.makeText(activity.getApplicationContext(), R.string.tp_notify_thumbnails_prcessing_cancel, Toast.LENGTH_LONG).show();
        }
    }
}
