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

  ResetDownloadListener(GoWebsiteListener paramGoWebsiteListener, Activity paramActivity)
  {
    this.owner = paramGoWebsiteListener;
    this.activity = paramActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    Activity localActivity = this.activity;
    String str1 = AppManager.getBrowserDownloadUrl2();
    DownloadHelper.notifyTask(localActivity, "clear", str1);
    DownloadHelper.addTask(this.activity, this.owner.host.downloadUrl, UrlUtil.getFileName(this.owner.host.downloadUrl, null), "direct");
    String str2 = this.activity.getString(R.string.tp_notify_begin_to_download_sky_browser);
    Toast.makeText(this.activity, str2, 0).show();
    Prefs.setLastCheckBrowser(System.currentTimeMillis());
  }
}
