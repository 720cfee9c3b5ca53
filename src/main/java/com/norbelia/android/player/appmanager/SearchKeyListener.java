package com.norbelia.android.player.appmanager;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyListener
  implements DialogInterface.OnKeyListener
{
  @Override
  public final boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
  {
    return paramInt == 84;
  }
}
