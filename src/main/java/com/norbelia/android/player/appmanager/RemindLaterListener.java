package com.norbelia.android.player.appmanager;

import android.content.DialogInterface;

import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.TLog;

final class RemindLaterListener
  implements DialogInterface.OnClickListener
{
  RemindLaterListener(AppManager paramAppManager)
  {
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    TLog.debug("<AppMgr>", "remind_later_on_listener.onClick()/remind me later");
    Prefs.setLastCheckBrowser(System.currentTimeMillis());
  }
}
