package com.norbelia.android.player.service.network;

/**
 * Callbacks a download reports through: progress with save and update flags, coded messages with
 * optional data, pause and cancel notices, and a file-name hook.
 */
public abstract interface DownloadCallback
{
  public abstract void cancelCallback();

  public abstract String changeFileName(String contentDisposition);

  public abstract void onProgressChanged(long downloaded, long total, boolean save, boolean update);

  public abstract void onReceiveMessage(int what);

  public abstract void onReceiveMessage(int what, Object data);

  public abstract void pauseCallback();
}
