package com.norbelia.android.player.service.network;

public abstract interface JsonResponseListener
{
  public abstract void onConnError(int paramInt, String paramString);

  public abstract void onGetData(Object paramObject);

  public abstract void onTimeOut(int paramInt, String paramString);
}
