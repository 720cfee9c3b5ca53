package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;

import com.norbelia.media.CodecLoader;

final class OpenUrlListener
  implements DialogInterface.OnClickListener
{
  private final Activity activity;

  OpenUrlListener(AppManager paramAppManager, Activity paramActivity)
  {
    this.activity = paramActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    AppManager.searchPname(this.activity, CodecLoader.getCodecPackageName());
  }
}
