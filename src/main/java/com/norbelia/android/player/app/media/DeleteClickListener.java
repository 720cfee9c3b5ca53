/*
 * Confirm handler for deleting a media path. On success it updates the cache index, the video
 * store, the media scanner and the gallery list. If FileUtil.deleteMediaFiles reports failure, it
 * only shows a short toast.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;

import java.io.File;

final class DeleteClickListener implements android.content.DialogInterface.OnClickListener {

    DeleteClickListener(Gallery gallery, String path, File file) {
        this.gallery = gallery;
        this.path = path;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        if (!com.norbelia.android.player.media.FileUtil.deleteMediaFiles(path)) Toast.makeText(gallery.getApplicationContext(), R.string.tp_dialog_delete_failed, Toast.LENGTH_SHORT).show();
        else
        {
            // The index is saved and read back only when the path is both listed in it and
            // reported by CacheIndex.exists.
            if (com.norbelia.android.player.index.CacheIndex.contains(path) && com.norbelia.android.player.index.CacheIndex.exists(path))
            {
                com.norbelia.android.player.index.CacheIndex.save();
                com.norbelia.android.player.index.CacheIndex.deserialize();
            }
            // The video store is changed only when it still holds the path. The deleted file is
            // then handed to the scanner.
            if (com.norbelia.android.player.media.VideoStore.containsPath(path)) com.norbelia.android.player.media.VideoStore.removeVideo(path);
            (new com.norbelia.android.player.media.MediaFileScanner(gallery.activityHelper.getContext())).scanFile(file);
            gallery.refreshList();
            // refresher is optional; when it is null, only the list refresh above runs.
            if (gallery.refresher != null) gallery.refresher.refresh();
        }
    }

    final Gallery gallery;
    private final File file;
    private final String path;
}
