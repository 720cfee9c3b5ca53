package com.norbelia.android.player.appmanager;

import android.content.DialogInterface;
import android.net.Uri;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.service.download.DownloadHelper;

final class InstallIntentListener
  implements DialogInterface.OnClickListener
{
  private final Uri uri;

  InstallIntentListener(GoWebsiteListener paramGoWebsiteListener, Uri paramUri)
  {
    this.uri = paramUri;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    DownloadHelper.installApk(PlayerLauncher.appContext, "android.intent.action.VIEW", this.uri);
  }
}
