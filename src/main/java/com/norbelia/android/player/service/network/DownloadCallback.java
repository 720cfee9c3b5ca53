package com.norbelia.android.player.service.network;

public abstract interface DownloadCallback
{
  public abstract void cancelCallback();

  public abstract String changeFileName(String paramString);

  public abstract void onProgressChanged(long paramLong1, long paramLong2, boolean paramBoolean1, boolean paramBoolean2);

  public abstract void onReceiveMessage(int paramInt);

  public abstract void onReceiveMessage(int paramInt, Object paramObject);

  public abstract void pauseCallback();
}
