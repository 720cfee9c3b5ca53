/*
 * Worker thread that sets a bitmap as the wallpaper through WallpaperManager. Afterwards it sends
 * message 1 to its handler and deletes the given file, whether or not setting succeeded.
 */
package com.norbelia.android.player.app.media;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

final class WallpaperThread extends Thread {

    public WallpaperThread(Bitmap bitmap, Handler handler, Context context, File file) {
        this.bitmap = bitmap;
        this.handler = handler;
        this.context = context;
        this.file = file;
    }

    @Override
    public final void run() {
        try {
            // An IOException is only logged. The finally block runs after either return.
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            return;
        }
        catch (IOException ioexception) {
            com.norbelia.android.player.media.TLog.errorWithCause("Wallpaper", "Failed to set wallpaper.", ioexception);
            return;
        }
        finally {
            // Sent from this worker thread, and also reached when a runtime exception escapes
            // setBitmap.
            handler.sendEmptyMessage(1);
            file.delete();
        }
    }

    private final Bitmap bitmap;
    private final Context context;
    private final File file;
    private final Handler handler;
}
