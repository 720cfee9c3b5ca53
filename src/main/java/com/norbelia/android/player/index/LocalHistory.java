/*
 * Sets up a HistoryManager with a 30-day expiry and main, backup and temporary files in .tplayer
 * under the app's files directory.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.app.PlayerLauncher;

import java.io.File;

public final class LocalHistory extends HistoryManager
{
    LocalHistory() 
    {
        expiryDays = 30;
        // Without an app context or a files directory, this constructor leaves the file fields
        // unset.
        if(null == PlayerLauncher.appContext) return;
        
        File appFile = PlayerLauncher.appContext.getFilesDir();

        if(null == appFile) return;
        historyFile = new File(appFile.getAbsolutePath() + "/.tplayer/history.rec");
        backupFile = new File(appFile.getAbsolutePath() + "/.tplayer/history_old.rec");
        tempFile = new File(appFile.getAbsolutePath() + "/.tplayer/history_new.rec");
    }      
}
