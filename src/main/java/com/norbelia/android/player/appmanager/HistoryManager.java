/*
 * Application-side entry point for play history. It forwards renames to the index-side
 * HistoryManager of the same simple name, which is why that class is written fully qualified. It
 * gates the clear-history confirmation behind a non-empty list check. The confirm button's
 * ClearHistoryListener does the actual clearing.
 */
package com.norbelia.android.player.appmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.norbelia.android.player.app.R;

import java.util.List;

public final class HistoryManager
{
  /**
   * Created lazily on the first getInstance call and reused afterwards.
   */
  private static HistoryManager instance;

  public static HistoryManager getInstance()
  {
    if (instance == null)
      instance = new HistoryManager();
    return instance;
  }

  /**
   * The rename is followed at once by serialize, so the changed path is persisted, not just held
   * in memory.
   */
  public static void renamePlayHistory(String newPath, String oldPath)
  {
    com.norbelia.android.player.index.HistoryManager.getInstance().renameRecord(newPath, oldPath);
    com.norbelia.android.player.index.HistoryManager.getInstance().serialize();
  }

  public final void confirmClearHistory(Context context)
  {
    List historyList = com.norbelia.android.player.index.HistoryManager.getInstance().getHistoryList();
    // A null or empty list shows an already-cleaned toast instead of the dialog. The cancel button
    // has no listener and only dismisses.
    if ((historyList == null) || (historyList.size() == 0))
    {
      Toast.makeText(context, R.string.tp_notify_play_all_history_already_cleaned, Toast.LENGTH_SHORT).show();
      return;
    }
    new AlertDialog.Builder(context).setTitle(R.string.tp_menu_clear_history).setIcon(android.R.drawable.ic_menu_delete).setMessage(R.string.tp_dialog_clear_history_message).setPositiveButton(R.string.tp_dialog_ok, new ClearHistoryListener(this)).setNegativeButton(R.string.tp_dialog_cancel, null).show();
  }
}
