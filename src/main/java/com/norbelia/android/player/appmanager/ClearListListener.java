package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Iterator;

final class ClearListListener
  implements DialogInterface.OnClickListener
{
  final AppManager host;
  private final Activity activity;

  ClearListListener(AppManager paramAppManager, Activity paramActivity)
  {
    this.host = paramAppManager;
    this.activity = paramActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if ((this.host.codecPackages != null) && (this.host.codecPackages.size() > 0))
    {
      Iterator localIterator = this.host.codecPackages.iterator();
      while (localIterator.hasNext())
      {
        String str = (String)localIterator.next();
        if ((str != null) && (str.length() > 0))
          AppManager.removePackage2(this.activity, str);
      }
    }
  }
}
