package com.norbelia.android.player.service.mail;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * Holds the fields of one outgoing mail and a list of recipients that getRecipients joins into one
 * comma-separated string. A static regex check for address shape sits alongside but is not applied
 * by the setters.
 */
public final class MailMessage
{
  private String sender;
  private String subject;
  private String password;
  private String body;
  private LinkedList recipients = new LinkedList();

  public static boolean isValidEmail(String address)
  {
    if ((address == null) || (address.length() == 0))
      return false;
    return Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$").matcher(address).matches();
  }
  
  public final String getSender()
  {
    return this.sender;
  }

  public final void setSender(String sender)
  {
    this.sender = sender;
  }
  
  public final String getPassword()
  {
    return this.password;
  }
  public final void setPassword(String password)
  {
    this.password = password;
  }

  // Recipients joined with commas
  public final String getRecipients()
  {
    String joined = "";
    Iterator iterator = this.recipients.iterator();
    while (iterator.hasNext())
    {
      String recipient = (String)iterator.next();
      if (!joined.equals(""))
        joined = joined + ",";
      joined = joined + recipient;
    }
    return joined;
  }

  public final void addRecipient(String recipient)
  {
    // The address is stored as given, without validation, and duplicates are kept.
    this.recipients.add(recipient);
  }

  public final String getSubject()
  {
    return this.subject;
  }

  public final void setSubject(String subject)
  {
    this.subject = subject;
  }

  public final String getBody()
  {
    return this.body;
  }

  public final void setBody(String body)
  {
    this.body = body;
  }
}
