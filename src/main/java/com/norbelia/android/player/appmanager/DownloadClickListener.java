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

  DownloadClickListener(AppManager paramAppManager, Activity paramActivity)
  {
    this.host = paramAppManager;
    this.activity = paramActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (!DeviceCompat.isWifiNetwork())
    {
      Toast.makeText(this.activity, R.string.tp_notify_download_failed_no_active_network, 0).show();
      return;
    }
    if (!DeviceCompat.isExternalMounted())
    {
      Toast.makeText(this.activity, R.string.tp_notify_download_failed_no_sd_card, 0).show();
      return;
    }
    this.host.downloadUrl = AppManager.getBrowserDownloadUrl2();
    if (this.host.downloadUrl == null)
    {
      Toast.makeText(this.activity, R.string.tp_notify_download_failed_to_connect_server, 0).show();
      return;
    }
    if ((this.host.downloadUrl == null) || ("".equals(this.host.downloadUrl)) || ("http://www.vendor-downloads.example/downloadClient?versionCode=adr&channelCode=004".equals(this.host.downloadUrl)))
      return;
    DownloadHelper.addTask(this.activity, this.host.downloadUrl, UrlUtil.getFileName(this.host.downloadUrl, null), "direct");
    String str = this.activity.getString(R.string.tp_notify_begin_to_download_sky_browser);
    Toast.makeText(this.activity, str, 0).show();
    Prefs.setLastCheckBrowser(System.currentTimeMillis());
  }
}
