package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.norbelia.android.player.app.R;

import java.io.File;

/**
 * Renames a media file to the dialog's text plus the original extension. It then carries the new
 * path into play history, the cache index, the video store and the media scanner. Blank names,
 * unchanged names and names of existing files are refused with a toast before anything on disk
 * changes.
 */
final class RenameClickListener implements android.content.DialogInterface.OnClickListener {

    RenameClickListener(MediaActivity gallery, File file, EditText nameInput) {
        this.gallery = gallery;
        this.file = file;
        this.nameInput = nameInput;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        String oldName = file.getName();
        String parent = file.getParent();
        // A name without a dot has an empty extension. The extension keeps its dot, so "a.b.mp4" gives ".mp4".
        String extension = oldName.lastIndexOf(".") < 0 ? "" : oldName.substring(oldName.lastIndexOf("."));
        String baseName = nameInput.getText().toString();
        // Blank means empty or only whitespace. The untrimmed text becomes the base name, so
        // leading or trailing spaces are kept.
        if (baseName.trim().equals("")) {
            Toast.makeText(gallery.getApplicationContext(), R.string.tp_dialog_rename_file_name_cannot_null, Toast.LENGTH_SHORT).show();
        } else {
            // Example: old name clip.mp4 with input holiday gives holiday.mp4. Input holiday.avi
            // gives holiday.avi.mp4.
            String newName = (new StringBuilder(String.valueOf(baseName))).append(extension).toString();
            // The comparison is case-sensitive, so Clip.mp4 against clip.mp4 counts as a change.
            if (newName.equals(oldName)) {
                Toast.makeText(gallery.getApplicationContext(), R.string.tp_dialog_rename_file_name_not_changed, Toast.LENGTH_SHORT).show();
            } else {
                File newFile = new File((new StringBuilder(String.valueOf(parent))).append("/").append(newName).toString());
                // isFile detects only an existing regular file; a directory with that name is not
                // refused here.
                if (newFile.isFile()) {
                    Toast.makeText(gallery.getApplicationContext(), R.string.tp_dialog_rename_file_name_exists, Toast.LENGTH_SHORT).show();
                } else {
                    String oldPath = file.getAbsolutePath();
                    String newPath = newFile.getAbsolutePath();
                    // Argument order is new path first, then old path, in this call and in the
                    // history, index and store calls below.
                    if (com.norbelia.android.player.media.FileUtil.renameMediaFiles(newPath, oldPath)) {
                        com.norbelia.android.player.appmanager.HistoryManager.getInstance();
                        com.norbelia.android.player.appmanager.HistoryManager.renamePlayHistory(newPath, oldPath);
                        Toast.makeText(gallery.getApplicationContext(), R.string.tp_dialog_rename_success, Toast.LENGTH_SHORT).show();
                        // The index is touched only when it knows the old path and not the new
                        // one. It is saved only when findIndex returns true.
                        if (com.norbelia.android.player.index.CacheIndex.contains(oldPath) && !com.norbelia.android.player.index.CacheIndex.contains(newPath) && com.norbelia.android.player.index.CacheIndex.findIndex(newPath, oldPath))
                            com.norbelia.android.player.index.CacheIndex.save();
                        // The store is renamed under the same old-known, new-unknown rule. Both
                        // the new and the old file are then passed to the scanner.
                        if (com.norbelia.android.player.media.VideoStore.containsPath(oldPath) && !com.norbelia.android.player.media.VideoStore.containsPath(newPath)) com.norbelia.android.player.media.VideoStore.renameVideo(newPath, oldPath);
                        (new com.norbelia.android.player.media.MediaFileScanner(gallery.activityHelper.getContext())).scanFiles((new File[] {
                            newFile, file
                        }));
                    } else
                    {
                        Toast.makeText(gallery.getApplicationContext(), R.string.tp_dialog_rename_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    final MediaActivity gallery;
    private final File file;
    private final EditText nameInput;
}
