/*
 * Drives the wallpaper steps of Photographs. Message 0 shows an indeterminate progress dialog that
 * cannot be cancelled. Message 1 prepares the result, sets -1 (RESULT_OK) and finishes. Any other
 * code is ignored.
 */
package com.norbelia.android.player.app.media;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.app.R;

final class PhotographsHandler extends Handler {

    PhotographsHandler(Photographs photographs) {
        this.activity = photographs;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 0:
            CharSequence charsequence = activity.getText(R.string.wallpaper);
            activity.progressDialog = ProgressDialog.show(activity, "", charsequence, true, false);
            return;

            case 1:
            activity.prepareResult();
            activity.setResult(-1);
            activity.finish();
            return;
        }
    }

    final Photographs activity;
}
