/*
 * Saves a source file into the multimedia directory and reports the outcome to the caller. When
 * the scanner connection stored for this context in CropImage.connections connects, the file is
 * copied with BitmapLoader.saveToDirectory and scanned with the request's MIME type. Scan
 * completion and every failure lead to finishSave. finishSave dismisses the progress dialog,
 * finishes with the URI string (empty on failure), then disconnects and clears the stored
 * connection.
 */
package com.norbelia.android.player.app.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import com.gallery.core.BitmapLoader;
import com.gallery.core.ResampleRequest;

import java.io.File;

final class MediaScannerListener implements MediaScannerConnection.MediaScannerConnectionClient {

    MediaScannerListener(Context context, String sourceFilePath, ResampleRequest resampleRequest, ProgressDialog progressDialog, Bundle extras) {
        this.context = context;
        this.sourceFilePath = sourceFilePath;
        this.resampleRequest = resampleRequest;
        this.progressDialog = progressDialog;
        this.extras = extras;
    }

    private void finishSave(String uri) {
        progressDialog.dismiss();
        // An empty string is passed when the save or the scan failed.
        CropImage.finishWithPath(context, extras, uri.toString());
        MediaScannerConnection mediascannerconnection = (MediaScannerConnection) CropImage.connections.get(context);
        if (mediascannerconnection != null) {
            mediascannerconnection.disconnect();
            // The entry is set to null rather than removed, so a later finishSave finds null and
            // skips the disconnect.
            CropImage.connections.put(context, null);
        }
    }

    @Override
    public final void onMediaScannerConnected() {
        MediaScannerConnection mediascannerconnection = (MediaScannerConnection) CropImage.connections.get(context);
        // With no stored connection this callback does nothing, and finishSave is not reached from
        // here.
        if (mediascannerconnection != null) {
            try {
                String directory = com.norbelia.android.player.media.DeviceCompat.getMultimediaPath();
                (new File(directory)).mkdirs();
                String savedPath = BitmapLoader.saveToDirectory(context, sourceFilePath, directory);
                // A null saved path means the copy produced no file, so no scan is started.
                if (savedPath != null) mediascannerconnection.scanFile(savedPath, resampleRequest.mimeType);
                else finishSave("");
            }
            catch (Exception exception) {
                finishSave("");
                return;
            }
        }
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // uri is null when the scan failed; the result is then the empty string.
        finishSave(uri != null ? uri.toString() : "");
    }

    private final Context context;
    private final Bundle extras;
    private final ProgressDialog progressDialog;
    private final ResampleRequest resampleRequest;
    private final String sourceFilePath;
}
