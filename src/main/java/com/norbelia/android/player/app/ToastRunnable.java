/*
 * Runnable that shows a toast with fixed text, using the context field of the AppContext it was
 * given.
 */
package com.norbelia.android.player.app;

import android.widget.Toast;

final class ToastRunnable implements Runnable
{
    private final String text;

    private final int duration;

    final AppContext activity;

    ToastRunnable(AppContext activity, String text)
    {
        this.activity = activity;
        this.text = text;
        // The duration is always Toast.LENGTH_LONG; the only constructor takes no duration
        // argument.
        this.duration = Toast.LENGTH_LONG;
    }

    @Override
    public final void run()
    {
        Toast.makeText(this.activity.context, this.text, this.duration).show();
    }
}
