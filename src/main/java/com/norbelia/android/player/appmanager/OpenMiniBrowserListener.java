package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;

import com.norbelia.android.player.index.Prefs;

final class OpenMiniBrowserListener
  implements DialogInterface.OnClickListener
{
  private final Activity activity;

  OpenMiniBrowserListener(AppManager paramAppManager, Activity paramActivity)
  {
    this.activity = paramActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    AppManager.searchPname(this.activity, "com.tiantianmini.android.browser");
    Prefs.setLastCheckBrowser(System.currentTimeMillis());
  }
}
