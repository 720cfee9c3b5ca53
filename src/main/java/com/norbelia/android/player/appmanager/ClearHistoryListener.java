/*
 * Confirming the clear-history dialog resets snapshot info for each path in the index-side history
 * list and then resets and purges that history store. The constructor ignores its host, so the
 * listener depends only on the index HistoryManager singleton. A null list skips only the snapshot
 * loop.
 */
package com.norbelia.android.player.appmanager;

import android.content.DialogInterface;

import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.model.MediaModel;
import com.norbelia.android.player.service.cache.SnapshotUtil;

import java.util.Iterator;
import java.util.List;

final class ClearHistoryListener
  implements DialogInterface.OnClickListener
{
  ClearHistoryListener(HistoryManager host)
  {
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    TLog.debug("<HistoryManager>", "clearCachedPlayHistory()...");
    List historyList = com.norbelia.android.player.index.HistoryManager.getInstance().getHistoryList();
    if (historyList == null)
    {
      TLog.debug("<HistoryManager>", "no history record");
    }
    else
    {
      Iterator iterator = historyList.iterator();
      while (iterator.hasNext())
      {
        MediaModel model = (MediaModel)iterator.next();
        // Each path's snapshot fields are overwritten with 0, 0 and -1 before the history is
        // dropped. The log line runs once per record.
        SnapshotUtil.updateSnapInfo(model.getPath(), 0L, 0L, -1L);
        TLog.debug("<HistoryManager>", "history record in Snapinfo cleared");
      }
    }
    // This is reached on every confirm, including when the list was null, so initBuffer and purge
    // always run.
    TLog.debug("<HistoryManager>", "clearPlayHistoryTable()");
    com.norbelia.android.player.index.HistoryManager.getInstance().initBuffer();
    com.norbelia.android.player.index.HistoryManager.getInstance().purge();
  }
}
