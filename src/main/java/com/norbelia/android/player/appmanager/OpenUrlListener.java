/*
 * The button passes the codec package name from CodecLoader to AppManager.searchPname. No Prefs
 * timestamp is recorded.
 */
package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;

import com.norbelia.media.CodecLoader;

final class OpenUrlListener
  implements DialogInterface.OnClickListener
{
  private final Activity activity;

  OpenUrlListener(AppManager host, Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    AppManager.searchPname(this.activity, CodecLoader.getCodecPackageName());
  }
}
