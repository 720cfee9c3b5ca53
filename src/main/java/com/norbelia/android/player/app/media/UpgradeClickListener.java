package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

import com.norbelia.android.player.appmanager.AppManager;

/**
 * Asks the update service for the latest version. The reply (1110) then forces the upgrade
 * prompt, since the user asked for it.
 */
final class UpgradeClickListener implements DialogInterface.OnClickListener {

    UpgradeClickListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        activity.awaitingVersionCheck = true;
        AppManager.requestUpdateVersion(activity, activity.handler);
    }

    final MediaActivity activity;
}
