package com.norbelia.android.player.app.media;

import android.content.Context;
import android.content.DialogInterface;

import com.norbelia.android.player.index.Prefs;

/**
 * Puts the "help us" prompt off. The time is recorded, so the prompt returns after 30 days.
 */
final class HelpUsLaterClickListener implements DialogInterface.OnClickListener {

    HelpUsLaterClickListener(MediaActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        Prefs.setLastHelpUs(System.currentTimeMillis());

    }

    final MediaActivity activity;
    private final Context context;
}
