/*
 * Decides between downloading the browser APK and offering to act on a copy that may already
 * exist. After checks on the activity, Wi-Fi and external storage, it reads the browser download
 * URL into host.downloadUrl. If no local file name can be resolved, it queues a direct download.
 * Otherwise it opens a three-button dialog whose install, delete and reset handlers receive this
 * listener or the APK URI, and ResetDownloadListener reads host.downloadUrl back through it.
 */
package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.service.file.FileHelper;

import java.io.File;

final class GoWebsiteListener
  implements DialogInterface.OnClickListener
{
  final AppManager host;
  private final Activity activity;

  GoWebsiteListener(AppManager host, Activity activity)
  {
    this.host = host;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // A dialog built on a finishing activity would fail to show, so the click is dropped with only
    // a log line.
    if ((this.activity == null) || (this.activity.isFinishing()))
    {
      TLog.warn("<AppMgr>", "go_website_listener.onClick()() / failed: null param or isFinishing()");
      return;
    }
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
    this.host.downloadUrl = AppManager.getBrowserDownloadUrl();
    // A null URL is reported as a server connection failure.
    if (this.host.downloadUrl == null)
    {
      Toast.makeText(this.activity, R.string.tp_notify_download_failed_to_connect_server, Toast.LENGTH_SHORT).show();
      return;
    }
    // Empty URLs and the one fixed literal fall through with no action and no message.
    if ((this.host.downloadUrl != null) && (!"".equals(this.host.downloadUrl)) && (!"http://www.vendor-downloads.example/downloadClient?versionCode=adr&channelCode=004".equals(this.host.downloadUrl)))
    {
      String fileName = UrlUtil.getFileName(this.host.downloadUrl, null);
      String folder = FileHelper.getDirForFile(fileName);
      // The recent-file lookup runs only when both the name and the folder are known. It can also
      // return null, which leads to the download branch below.
      if ((fileName != null) && (folder != null))
        fileName = DownloadManager.findRecentFilename(folder, fileName);
      // If either the name or the folder is missing, the download starts directly. The name is
      // taken from the URL again, because fileName may have become null.
      if ((fileName == null) || (folder == null))
      {
        DownloadHelper.addTask(this.activity, this.host.downloadUrl, UrlUtil.getFileName(this.host.downloadUrl, null), "direct");
        String message = this.activity.getString(R.string.tp_notify_begin_to_download_sky_browser);
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        Prefs.setLastCheckBrowser(System.currentTimeMillis());
        return;
      }
      File apkFile = new File(folder + fileName);
      // The URI is parsed from the plain path with no scheme, and it is what InstallIntentListener
      // hands to installApk.
      Uri apkUri = Uri.parse(folder + fileName);
      // Without an application context the dialog text cannot be built, so the click ends
      // silently.
      if ((PlayerLauncher.appContext == null) || (apkUri == null))
        return;
      String installText = PlayerLauncher.appContext.getString(R.string.tp_dialog_install_app_text, fileName);
      // The dialog text joins the install prompt and FileInfo's description of the local file on
      // separate lines.
      String message = installText + "\n" + FileInfo.getFileInfo(PlayerLauncher.appContext, apkFile);
      new AlertDialog.Builder(this.activity).setTitle(R.string.tp_dialog_install_app).setIcon(android.R.drawable.ic_menu_save).setMessage(message).setPositiveButton(R.string.tp_dialog_download_install_apk, new InstallIntentListener(this, apkUri)).setNeutralButton(R.string.tp_dialog_download_delete_apk, new DeleteApkListener(this, this.activity)).setNegativeButton(R.string.tp_dialog_download_reset, new ResetDownloadListener(this, this.activity)).show();
      return;
    }
  }
}
