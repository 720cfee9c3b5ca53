/*
 * Queues a direct download of the codec package for this device's CPU architecture. Wi-Fi and
 * mounted external storage must both be present, checked in that order. The URL is written to
 * host.downloadUrl, which RetryDownloadListener later reads.
 */
package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.media.CodecLoader;

final class DownloadCodecListener
  implements DialogInterface.OnClickListener
{
  final AppManager host;
  private final Activity activity;

  DownloadCodecListener(AppManager host, Activity activity)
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
    String cpuArch = CodecLoader.getCpuArchName();
    // The message is built before the URL lookup, so it names the architecture even if the click
    // then ends silently.
    String message = this.activity.getString(R.string.tp_notify_begin_to_download_codec, new Object[] { cpuArch });
    this.host.downloadUrl = CodecLoader.getCodecDownloadUrl();
    // A null or empty codec URL stops here without a toast. The host field still keeps that value.
    if ((this.host.downloadUrl == null) || ("".equals(this.host.downloadUrl)))
      return;
    DownloadHelper.addTask(this.activity, this.host.downloadUrl, UrlUtil.getFileName(this.host.downloadUrl, null), "direct");
    // The task is logged at warn level so it shows even when debug logging is filtered.
    TLog.warn("<AppMgr>", "Add download Task: " + this.host.downloadUrl);
    Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
  }
}
