/*
 * Acts on a choice from the file dialog for the activity's selected file. Options 0 to 2 stop
 * index work, store the file and post a delayed message to the activity. Options 3 and 4 open the
 * file in another player or show its info. Option 5 removes the file's play history record and
 * resets its snapshot info. Options 6 and 7 open the rename or delete dialogs. The dialog is
 * dismissed after every choice, even when the file is missing or the option number is unknown.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.index.HistoryManager;
import com.norbelia.android.player.index.HistoryRecord;
import com.norbelia.android.player.appmanager.AppManager;
import com.norbelia.android.player.service.cache.SnapshotUtil;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

final class MediaFileDialogListener implements DialogInterface.OnClickListener {

    final MediaActivity activity;

    MediaFileDialogListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        File file = activity.getSelectedFile();
        // This check runs before any option, so a file that has vanished since the dialog opened
        // only produces a warning.
        if ((null == file) || (!file.isFile())) {
            TLog.warn("<MediaActivity>", "file not exits :" + (file == null ? null : file.getAbsolutePath()));
        } else {
            switch (which) {
                case 0:
                    // The three play options differ only in the message code they post. The
                    // soft-reference and full GC requests run right away, 200 ms before the posted
                    // message is handled.
                    CacheIndex.interrupt();
                    activity.selectedFile = file;
                    activity.sendEmptyDelayed(304, 200L);
                    VMRuntime.getRuntime().gcSoftReferences();
                    System.gc();
                    break;
                case 1:
                    CacheIndex.interrupt();
                    activity.selectedFile = file;
                    activity.sendEmptyDelayed(305, 200L);
                    VMRuntime.getRuntime().gcSoftReferences();
                    System.gc();
                    break;
                case 2:
                    CacheIndex.interrupt();
                    activity.selectedFile = file;
                    activity.sendEmptyDelayed(306, 200L);
                    VMRuntime.getRuntime().gcSoftReferences();
                    System.gc();
                    break;
                case 3:
                    AppManager.getInstance().invokeOtherPlayer(activity, file);
                    break;
                case 4:
                    FileInfo.showFileInfoDialog(activity, file);
                    break;
                case 5: {
                    // clear the play history record of the selected file
                    com.norbelia.android.player.appmanager.HistoryManager.getInstance();
                    MediaActivity owner = activity;
                    if (owner != null && file != null) {
                        String canonicalPath;
                        try {
                            // The history map is keyed by canonical path. If the path cannot be
                            // resolved, the absolute path is used instead.
                            canonicalPath = file.getCanonicalPath();
                        } catch (IOException e) {
                            TLog.error("<HistoryManager>", e.toString());
                            canonicalPath = file.getAbsolutePath();
                        }
                        TLog.debug("<HistoryManager>", "clearHistoryRecord(" + canonicalPath + ")");
                        ConcurrentHashMap map = HistoryManager.getInstance().getHistoryMap();
                        // A null map or an absent record skips the removal and leads to the
                        // "already cleared" toast below.
                        HistoryRecord record = map != null ? (HistoryRecord) map.get(canonicalPath) : null;
                        if (map != null && record != null) {
                            com.norbelia.android.player.appmanager.HistoryManager.getInstance();
                            // The removal is written out at once with serialize. The path's
                            // snapshot info is then reset with zero values and -1.
                            HistoryManager.getInstance().removeRecord(canonicalPath);
                            HistoryManager.getInstance().serialize();
                            TLog.debug("<HistoryManager>", "delete in history record");
                            SnapshotUtil.updateSnapInfo(canonicalPath, 0L, 0L, -1L);
                            TLog.debug("<HistoryManager>", "history record in Snapinfo cleared");
                            // Breaking here keeps the toast below for the case where nothing was
                            // removed.
                            break;
                        }
                        Toast.makeText(owner, R.string.tp_notify_play_history_already_cleared, Toast.LENGTH_SHORT).show();
                        TLog.debug("<HistoryManager>", "no history record");
                    }
                    break;
                }
                case 6:
                    activity.showFileRenameDialog(file);
                    break;
                case 7:
                    activity.showFileDeleteDialog(file);
                    break;
            }
        }

        dialog.dismiss();
    }
}
