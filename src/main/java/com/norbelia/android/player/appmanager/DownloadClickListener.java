/*
 * Starts a direct download of the browser package once the user confirms. Wi-Fi and mounted
 * external storage are checked first, in that order, and each failure shows its own toast and
 * stops. The fetched URL is stored on the host AppManager so other listeners, such as
 * RetryDownloadListener, can reuse it.
 */
package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.download.DownloadHelper;

final class DownloadClickListener
  implements DialogInterface.OnClickListener
{
  final AppManager host;
  private final Activity activity;

  DownloadClickListener(AppManager host, Activity activity)
  {
    this.host = host;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    if (!DeviceCompat.isWifiNetwork())
    {
      Toast.makeText(this.activity, R.string.tp_notify_download_failed_no_active_network, Toast.LENGTH_SHORT).show();
      return;
    }
    if (!DeviceCompat.isExternalMounted())
    {
      Toast.makeText(this.activity, R.string.tp_notify_download_failed_no_sd_card, Toast.LENGTH_SHORT).show();
      return;
    }
    // Stored on the host before validation, so even a null result replaces any earlier URL.
    this.host.downloadUrl = AppManager.getBrowserDownloadUrl();
    if (this.host.downloadUrl == null)
    {
      Toast.makeText(this.activity, R.string.tp_notify_download_failed_to_connect_server, Toast.LENGTH_SHORT).show();
      return;
    }
    // An empty URL or the one fixed literal ends the click silently, with no task and no toast.
    if ((this.host.downloadUrl == null) || ("".equals(this.host.downloadUrl)) || ("http://www.vendor-downloads.example/downloadClient?versionCode=adr&channelCode=004".equals(this.host.downloadUrl)))
      return;
    DownloadHelper.addTask(this.activity, this.host.downloadUrl, UrlUtil.getFileName(this.host.downloadUrl, null), "direct");
    String message = this.activity.getString(R.string.tp_notify_begin_to_download_sky_browser);
    Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
    // The check time is stamped only after a task is queued.
    Prefs.setLastCheckBrowser(System.currentTimeMillis());
  }
}
