/*
 * Waits for a delay scaled by three Prefs flags, then sends message 112 to CacheIndex unless
 * CacheIndex.status is 2 by then.
 */
package com.norbelia.android.player.index;

final class ExitWatchdog extends Thread 
{   
    @Override
    public final void run() 
    {
        int waiting = 5;
        
        if(Prefs.indexDotprefix) ++waiting;         
        if(Prefs.indexSystem) ++waiting;
        // All three flags set give (5+1+1)*2 = 14 seconds; an interrupt cuts the wait short but
        // still reaches the status check.
        if(Prefs.indexAllType) waiting *= 2;
        
        long millis = waiting * 1000;
        try { 
            sleep(millis);
        } 
        catch(InterruptedException ex) {
        } 
        
        if(2 == CacheIndex.status) return;
        else CacheIndex.sendMessage(112, 0, 0, null);
    }
}
