/*
 * Opens the history file named by a HistoryManager and parses it into a new HistoryList. When the
 * main file is missing, the backup file is renamed to take its place, so a backup alone is enough
 * to recover. Both streams are closed on every path, and version or I/O errors from parsing reach
 * the caller.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.media.TLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class HistoryLoader 
{
    public final static HistoryList loadHistory(HistoryManager historyMan)
        throws HistoryVersionException, IOException  
    {
        // Returns null rather than throwing when the manager, either file or the parent directory
        // is null.
        if(null == historyMan) return null;
        
        File historyFile = historyMan.getHistoryFile();
        File backupFile = historyMan.getBackupFile();         
        if(null == historyFile || null == backupFile) return null;
        
        File historyDir = historyFile.getParentFile();        
        if(null == historyDir) return null;
        if(false == historyDir.isDirectory())
            historyDir.mkdirs();
        
        // With no main file and no backup the method throws FileNotFoundException; it does the
        // same when the rename fails, leaving the backup where it is.
        if(false == historyFile.isFile()) {              //Note: history file not found
            TLog.warn("<HistoryLoader>", historyFile.getName() + " not found");

            if(false == backupFile.isFile())
                throw new FileNotFoundException();
            
            TLog.verbose("<HistoryLoader>", "found backup file");    
                      
            if(false == backupFile.renameTo(historyFile)) {
                TLog.warn("<HistoryLoader>", "rename " + backupFile.getName() 
                            + " to " + historyFile.getName() 
                            + " Failed");
                throw new FileNotFoundException();                        
            } 

            TLog.warn("<HistoryLoader>", "rename " + backupFile.getName() 
                       + " to " + historyFile.getName() 
                       + " OK");  
        }

        DataInputStream input;
        FileInputStream fileStream;  
        HistoryList historyData;
        
        input = null;
        fileStream = null;

        try 
        {
            fileStream = new FileInputStream(historyFile.getAbsolutePath());    
            input = new DataInputStream(fileStream);    
        
            historyData = new HistoryList();            
            historyData.readFrom(input);
        } 
        finally 
        {
            // Closing the DataInputStream also closes fileStream; the second close has no further
            // effect and covers the case where the DataInputStream was never created.
            if(null != input) 
                try { input.close(); } catch(IOException e) {TLog.error("<HistoryLoader>", e.toString());}
        
            if(null != fileStream) 
                try { fileStream.close(); } catch(IOException e) {TLog.error("<HistoryLoader>", e.toString());}            
        }

        return historyData;
    }
}
