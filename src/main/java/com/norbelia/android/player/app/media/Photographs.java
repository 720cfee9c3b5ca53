/*
 * Copies the content at the intent's URI into a fixed file in the cache folder, then decodes that
 * file. If reading fails or the file does not decode, the copy is deleted and the screen closes as
 * canceled. Otherwise the image is shown with an opening zoom, message 0 goes to the handler, and
 * the bitmap, handler, screen and file go to the wallpaper thread.
 */
package com.norbelia.android.player.app.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.gallery.core.MediaImage;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets the image of the intent's data as the wallpaper. The image is shown while a copy of it is
 * decoded and set on its own thread (WallpaperThread), which deletes the copy when done.
 */
public class Photographs extends Activity {

    ProgressDialog progressDialog;

    private final Handler handler = new PhotographsHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        // A fixed name, so each run overwrites the copy left by the one before.
        File temp = new File(getCacheDir(), "wallpaper-tmp");
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                try {
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the stream, which ends the copy.
                        for (int n; (n = in.read(buffer)) > 0;) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                // Decoding the file rather than the stream lets the view and the thread work from
                // the same copy.
                bitmap = BitmapFactory.decodeFile(temp.getPath());
            } catch (IOException e) {
                TLog.errorWithCause("Wallpaper", "cannot read " + uri, e);
            }
        }
        // Failure path: the thread never starts and so cannot delete the copy, which is deleted
        // here.
        if (bitmap == null) {
            temp.delete();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.tp_photographs);
        ((ImageViewTouchBase) findViewById(R.id.photo_view)).setImage(new MediaImage(temp.getPath()), true);

        handler.sendEmptyMessage(0);
        new WallpaperThread(bitmap, handler, this, temp).start();
    }

    /**
     * Closes the wait dialog before the result is returned.
     */
    void prepareResult() {
        // Null when no dialog has been assigned, so this call is allowed at any time.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
