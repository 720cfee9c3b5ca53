/*
 * Re-queues a direct download for the URL a download listener last stored on the host AppManager,
 * such as the codec or browser URL.
 */
package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;

import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.download.DownloadHelper;

final class RetryDownloadListener
  implements DialogInterface.OnClickListener
{
  final AppManager host;
  private final Activity activity;

  RetryDownloadListener(AppManager host, Activity activity)
  {
    this.host = host;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // A null or empty stored URL means nothing was prepared, so nothing is queued.
    if ((this.host.downloadUrl == null) || ("".equals(this.host.downloadUrl)))
      return;
    DownloadHelper.addTask(this.activity, this.host.downloadUrl, UrlUtil.getFileName(this.host.downloadUrl, null), "direct");
  }
}
