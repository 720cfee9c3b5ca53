/*
 * Holds history records in memory and reads or writes them in a fixed binary layout: an int
 * version 1, an int record count, then for each record a UTF path and three longs for duration,
 * position and timestamp. HistoryLoader calls readFrom, and writeTo must write fields in this same
 * order for a saved file to load again.
 */
package com.norbelia.android.player.index;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class HistoryList 
{
    private ArrayList<HistoryRecord> records = null;
        
    public HistoryList() {
        records = new ArrayList<HistoryRecord>();
    }
    
    public final ArrayList<HistoryRecord> getRecords() {
        return records;
    }
    
    final void readFrom(DataInputStream input) throws HistoryVersionException, IOException 
    {
        int historyVer = input.readInt();
        // The version is checked before records is cleared, so a mismatch leaves the current
        // records untouched and throws with this list attached.
        if(historyVer != 1)
            throw new HistoryVersionException(this);
        
        int total = input.readInt();

        records.clear();     
    
        // A stream that ends early throws EOFException, and the records read up to that point stay
        // in the list.
        for(int i=0; i<total; ++i)
        { 
            HistoryRecord data = new HistoryRecord(null, 0, 0, 0);
            
            data.path = input.readUTF();
            data.duration = input.readLong();
            data.position = input.readLong();
            data.timestamp = input.readLong();

            records.add(data);
        }    
    }
    
    final void writeTo(DataOutputStream output) throws IOException 
    {
        output.writeInt(1);
        output.writeInt(records.size());
     
        for(int i=0; i<records.size(); ++i)
        {             
            output.writeUTF(records.get(i).path);
            output.writeLong(records.get(i).duration);
            output.writeLong(records.get(i).position);
            output.writeLong(records.get(i).timestamp);          
        }
    }
    
    public final void clear() {
        records.clear();
    }
    
    final int size() {
        return records.size();
    }      
}
