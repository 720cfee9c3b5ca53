/*
 * Consumes key code 84 and lets every other key reach the dialog's normal handling.
 */
package com.norbelia.android.player.appmanager;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyListener
  implements DialogInterface.OnKeyListener
{
  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    return keyCode == 84;
  }
}
