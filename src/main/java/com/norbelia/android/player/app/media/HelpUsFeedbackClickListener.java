package com.norbelia.android.player.app.media;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import com.norbelia.android.player.app.misc.FeedbackActivity;
import com.norbelia.android.player.index.Prefs;

/**
 * Opens the feedback screen from the "help us" prompt. The time is recorded, so the prompt returns after 30 days.
 */
final class HelpUsFeedbackClickListener implements DialogInterface.OnClickListener {

    HelpUsFeedbackClickListener(MediaActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        Prefs.setLastHelpUs(System.currentTimeMillis());
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    final MediaActivity activity;
    private final Context context;
}
