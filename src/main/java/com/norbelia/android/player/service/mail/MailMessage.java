package com.norbelia.android.player.service.mail;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;

public final class MailMessage
{
  private String sender;
  private String subject;
  private String password;
  private String body;
  private LinkedList recipients = new LinkedList();

  public static boolean isValidEmail(String paramString)
  {
    if ((paramString == null) || (paramString.length() == 0))
      return false;
    return Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$").matcher(paramString).matches();
  }
  
  public final String getSender()
  {
    return this.sender;
  }

  public final void setSender(String paramString)
  {
    this.sender = paramString;
  }
  
  public final String getPassword()
  {
    return this.password;
  }
  public final void setPassword(String paramString)
  {
    this.password = paramString;
  }

  // Recipients joined with commas
  public final String getRecipients()
  {
    String localObject = "";
    Iterator localIterator = this.recipients.iterator();
    while (localIterator.hasNext())
    {
      String str = (String)localIterator.next();
      if (!((String)localObject).equals(""))
        localObject = (String)localObject + ",";
      localObject = (String)localObject + str;
    }
    return localObject;
  }

  public final void addRecipient(String paramString)
  {
    this.recipients.add(paramString);
  }

  public final String getSubject()
  {
    return this.subject;
  }

  public final void setSubject(String paramString)
  {
    this.subject = paramString;
  }

  public final String getBody()
  {
    return this.body;
  }

  public final void setBody(String paramString)
  {
    this.body = paramString;
  }
}
