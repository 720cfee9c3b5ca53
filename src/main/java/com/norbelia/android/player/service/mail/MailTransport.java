package com.norbelia.android.player.service.mail;

/**
 * Contract for a mail sender: set the server host, then send one message and report success as a
 * boolean.
 */
public abstract interface MailTransport
{
  public abstract void setHost(String host);

  public abstract boolean sendMessage(MailMessage message);
}
