/*
 * Runs on its own thread: it sleeps half a second, then asks MediaStore to cancel the pending
 * video thumbnail request for the id given at construction. Any failure is logged instead of
 * ending the thread with an exception.
 */
package com.norbelia.android.player.media;

import android.content.Context;
import android.provider.MediaStore;

final class ThumbnailCancelThread extends Thread
{
    private final Context context;
    
    private final long   thumbnailId;
    
    private final long   delayMillis = 500;
    
    ThumbnailCancelThread(Context context, long mediaId)
    {
        this.context = context;
        this.thumbnailId = mediaId;
    }
    
    @Override
    public final void run()
    {
        try
        {
            // An interrupt only shortens this wait; the cancel below still runs.
            Thread.sleep(delayMillis);
        }
        catch (InterruptedException ignored)
        {
        }
        try
        {
            MediaStore.Video.Thumbnails.cancelThumbnailRequest(context.getContentResolver(),
                    thumbnailId);
        }
        catch (Exception ex)
        {
            TLog.error("<VideoStore>",
                    thumbnailId + " getThumbnail() / cancelThumbnailRequest() failed: "
                            + ex.toString());
        }
    }
}
