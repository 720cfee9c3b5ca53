/*
 * The install button of GoWebsiteListener's dialog hands the stored APK URI to
 * DownloadHelper.installApk with the VIEW action, using the application context rather than the
 * dialog's activity.
 */
package com.norbelia.android.player.appmanager;

import android.content.DialogInterface;
import android.net.Uri;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.service.download.DownloadHelper;

final class InstallIntentListener
  implements DialogInterface.OnClickListener
{
  private final Uri uri;

  InstallIntentListener(GoWebsiteListener owner, Uri uri)
  {
    this.uri = uri;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    DownloadHelper.installApk(PlayerLauncher.appContext, "android.intent.action.VIEW", this.uri);
  }
}
