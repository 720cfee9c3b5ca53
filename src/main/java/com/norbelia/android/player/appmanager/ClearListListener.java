/*
 * Confirming the dialog walks the host AppManager's codecPackages and asks
 * AppManager.removePackage to remove each usable package name through the given activity.
 */
package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Iterator;

final class ClearListListener
  implements DialogInterface.OnClickListener
{
  final AppManager host;
  private final Activity activity;

  ClearListListener(AppManager host, Activity activity)
  {
    this.host = host;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // A null or empty list does nothing.
    if ((this.host.codecPackages != null) && (this.host.codecPackages.size() > 0))
    {
      Iterator iterator = this.host.codecPackages.iterator();
      while (iterator.hasNext())
      {
        String packageName = (String)iterator.next();
        // Null or zero-length names are skipped rather than passed to removePackage.
        if ((packageName != null) && (packageName.length() > 0))
          AppManager.removePackage(this.activity, packageName);
      }
    }
  }
}
