package com.norbelia.android.player.service.mail;

import android.app.Activity;

import com.norbelia.android.player.media.TLog;

public final class MailHelper
{
  public static boolean sendMail(Activity paramActivity, String paramString1, String paramString2,  String paramString3, String paramString4, String paramString5)
  {
	TLog.debug("<SendHelper>",
			"SendMail()..." + paramString1 + ", " + "******" + ", " + paramString3 + ", " + paramString4 + ", " + paramString5);
    if (paramActivity == null)
    {
    	TLog.warn("<SendHelper>", "SendMail failed: Activity is null");
      return false;
    }
    if ((paramString1 == null) || (paramString1.length() == 0))
    {
      TLog.warn("<SendHelper>", "SendMail failed: address_from null");
      return false;
    }
    if ((paramString3 == null) || (paramString3.length() == 0))
    {
      TLog.warn("<SendHelper>", "SendMailIntent failed: address_to null");
      return false;
    }
    MailMessage localMailMessage = new MailMessage();
    localMailMessage.setSender(paramString1);
    localMailMessage.setPassword(paramString2);
    localMailMessage.addRecipient(paramString3);
    if (paramString4 == null)
      paramString4 = "";
    localMailMessage.setSubject(paramString4);
    if (paramString5 == null)
      paramString5 = "";
    localMailMessage.setBody(paramString5);
    MailTransport mailTransport = new SmtpMailSender();
    mailTransport.setHost("smtp.yeah.net");
    boolean bool = mailTransport.sendMessage(localMailMessage);
    try
    {
		Thread.sleep(100L);
    }
    catch (InterruptedException localInterruptedException)
    {
    }
    
    return bool;
  }
}
