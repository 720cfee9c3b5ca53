/*
 * Callback contract reporting a request's outcome as connection error, received data, or timeout.
 */
package com.norbelia.android.player.service.network;

public abstract interface JsonResponseListener
{
  public abstract void onConnError(int code, String message);

  public abstract void onGetData(Object data);

  public abstract void onTimeOut(int code, String message);
}
