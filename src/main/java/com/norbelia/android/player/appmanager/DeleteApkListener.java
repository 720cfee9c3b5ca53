package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.service.file.FileHelper;

import java.io.File;

final class DeleteApkListener
  implements DialogInterface.OnClickListener
{
  private final Activity activity;

  DeleteApkListener(GoWebsiteListener paramGoWebsiteListener, Activity paramActivity)
  {
    this.activity = paramActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    String str1 = UrlUtil.getFileName(AppManager.getBrowserDownloadUrl2(), null);
    String str2 = FileHelper.getDirForFile(str1);
    if ((str1 == null) || (str2 == null))
      return;
    str1 = DownloadManager.findRecentFilename(str2, str1);
    File localFile = new File(str2 + str1);
    if (!localFile.isFile())
    {
      String str3 = PlayerLauncher.appContext.getString(R.string.tp_status_file_not_exits, new Object[] { localFile.getName() });
      Toast.makeText(this.activity, str3, 0).show();
      return;
    }
    if (localFile.delete())
    {
      Toast.makeText(this.activity, R.string.tp_dialog_delete_success, 0).show();
      Activity localActivity = this.activity;
      String str4 = AppManager.getBrowserDownloadUrl2();
      DownloadHelper.notifyTask(localActivity, "clear", str4);
      return;
    }
    Toast.makeText(this.activity, R.string.tp_dialog_delete_failed, 0).show();
  }
}
