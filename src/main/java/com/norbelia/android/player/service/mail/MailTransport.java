package com.norbelia.android.player.service.mail;

public abstract interface MailTransport
{
  public abstract void setHost(String paramString);

  public abstract boolean sendMessage(MailMessage paramMailMessage);
}
