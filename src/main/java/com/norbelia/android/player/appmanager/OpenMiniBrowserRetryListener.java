/*
 * The retry button runs the same searchPname call with a fixed package name and the same Prefs
 * timestamp update as OpenMiniBrowserListener.
 */
package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;

import com.norbelia.android.player.index.Prefs;

final class OpenMiniBrowserRetryListener
  implements DialogInterface.OnClickListener
{
  private final Activity activity;

  OpenMiniBrowserRetryListener(AppManager host, Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    AppManager.searchPname(this.activity, "com.tiantianmini.android.browser");
    Prefs.setLastCheckBrowser(System.currentTimeMillis());
  }
}
