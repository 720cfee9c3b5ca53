/*
 * The remind-later button records the current time as the last browser check without starting any
 * download or search.
 */
package com.norbelia.android.player.appmanager;

import android.content.DialogInterface;

import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.TLog;

final class RemindLaterListener
  implements DialogInterface.OnClickListener
{
  RemindLaterListener(AppManager host)
  {
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    TLog.debug("<AppMgr>", "remind_later_on_listener.onClick()/remind me later");
    Prefs.setLastCheckBrowser(System.currentTimeMillis());
  }
}
