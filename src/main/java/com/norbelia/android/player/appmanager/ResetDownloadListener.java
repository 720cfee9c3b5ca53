/*
 * Restarts the browser APK download from GoWebsiteListener's install dialog. It first tells
 * DownloadHelper to clear the task for the current browser URL, then queues a fresh direct task
 * and stamps the check time.
 */
package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.download.DownloadHelper;

final class ResetDownloadListener
  implements DialogInterface.OnClickListener
{
  final GoWebsiteListener owner;
  private final Activity activity;

  ResetDownloadListener(GoWebsiteListener owner, Activity activity)
  {
    this.owner = owner;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    Activity localActivity = this.activity;
    // The clear notice uses a freshly fetched URL.
    String downloadUrl = AppManager.getBrowserDownloadUrl();
    DownloadHelper.notifyTask(localActivity, "clear", downloadUrl);
    // The new task uses host.downloadUrl as stored by GoWebsiteListener, reached through the owner
    // reference.
    DownloadHelper.addTask(this.activity, this.owner.host.downloadUrl, UrlUtil.getFileName(this.owner.host.downloadUrl, null), "direct");
    String message = this.activity.getString(R.string.tp_notify_begin_to_download_sky_browser);
    Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
    Prefs.setLastCheckBrowser(System.currentTimeMillis());
  }
}
