package com.norbelia.android.player.service.network;

public abstract interface JsonResponseListener
{
  public abstract void onConnError2(int paramInt, String paramString);

  public abstract void onGetData2(Object paramObject);

  public abstract void onTimeOut2(int paramInt, String paramString);
}
