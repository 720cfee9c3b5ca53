/*
 * Sets up a HistoryManager with a one-day expiry and its own online_history file names in the same
 * .tplayer directory that LocalHistory uses, so the two never share a file.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.app.PlayerLauncher;

import java.io.File;

public final class OnlineHistory extends HistoryManager
{
    OnlineHistory()
    {
        expiryDays = 1; 

        // Without an app context or a files directory, this constructor leaves the file fields
        // unset.
        if(null == PlayerLauncher.appContext)
            return;
        
        File appFolder = PlayerLauncher.appContext.getFilesDir();
        if(null == appFolder)
            return;
        
        historyFile = new File(appFolder.getAbsolutePath() + "/.tplayer/online_history.rec");
        backupFile = new File(appFolder.getAbsolutePath() + "/.tplayer/online_history_old.rec");
        tempFile = new File(appFolder.getAbsolutePath() + "/.tplayer/online_history_new.rec");
    } 
}
