package com.norbelia.android.player.app.media;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import com.norbelia.android.player.app.misc.ShareActivity;
import com.norbelia.android.player.index.Prefs;

/**
 * Shares the player from the "help us" prompt. The time is recorded, so the prompt returns after 30 days.
 */
final class HelpUsShareClickListener implements DialogInterface.OnClickListener {

    HelpUsShareClickListener(MediaActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        Prefs.setLastHelpUs(System.currentTimeMillis());
        context.startActivity(new Intent(context, ShareActivity.class));
    }

    final MediaActivity activity;
    private final Context context;
}
