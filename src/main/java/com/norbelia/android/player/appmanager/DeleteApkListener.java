/*
 * Handles the delete-APK button of the install dialog built by GoWebsiteListener. It resolves the
 * local file from the browser download URL, deletes it and reports the outcome in a toast. On
 * success it tells DownloadHelper to clear the matching task so a later download starts fresh.
 */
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

  DeleteApkListener(GoWebsiteListener owner, Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // The file name comes from the URL and the folder from FileHelper. If either is null, nothing
    // is shown.
    String fileName = UrlUtil.getFileName(AppManager.getBrowserDownloadUrl(), null);
    String folder = FileHelper.getDirForFile(fileName);
    if ((fileName == null) || (folder == null))
      return;
    // findRecentFilename may return a different name from the URL's, and that result is the file
    // actually deleted.
    fileName = DownloadManager.findRecentFilename(folder, fileName);
    File localFile = new File(folder + fileName);
    // A missing or non-regular file produces a not-exists toast naming the file, and no delete is
    // tried.
    if (!localFile.isFile())
    {
      String message = PlayerLauncher.appContext.getString(R.string.tp_status_file_not_exits, new Object[] { localFile.getName() });
      Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
      return;
    }
    if (localFile.delete())
    {
      Toast.makeText(this.activity, R.string.tp_dialog_delete_success, Toast.LENGTH_SHORT).show();
      Activity localActivity = this.activity;
      // The URL is fetched again here rather than reused, so the clear notice uses whatever
      // getBrowserDownloadUrl returns now.
      String downloadUrl = AppManager.getBrowserDownloadUrl();
      DownloadHelper.notifyTask(localActivity, "clear", downloadUrl);
      return;
    }
    Toast.makeText(this.activity, R.string.tp_dialog_delete_failed, Toast.LENGTH_SHORT).show();
  }
}
