/*
 * Checks the arguments for one outgoing mail, copies them into a new MailMessage with a single
 * recipient, and passes it to a fresh SmtpMailSender after setting its host. It returns the
 * transport's boolean, or false early when the activity, sender or recipient is missing.
 */
package com.norbelia.android.player.service.mail;

import android.app.Activity;

import com.norbelia.android.player.media.TLog;

public final class MailHelper
{
  public static boolean sendMail(Activity activity, String from, String password,  String to, String subject, String body)
  {
	TLog.debug("<SendHelper>",
			"SendMail()..." + from + ", " + "******" + ", " + to + ", " + subject + ", " + body);
    // These checks log and return false before any network work. An empty string counts as missing
    // for from and to, but not for the password.
    if (activity == null)
    {
    	TLog.warn("<SendHelper>", "SendMail failed: Activity is null");
      return false;
    }
    if ((from == null) || (from.length() == 0))
    {
      TLog.warn("<SendHelper>", "SendMail failed: address_from null");
      return false;
    }
    if ((to == null) || (to.length() == 0))
    {
      TLog.warn("<SendHelper>", "SendMailIntent failed: address_to null");
      return false;
    }
    MailMessage message = new MailMessage();
    message.setSender(from);
    message.setPassword(password);
    message.addRecipient(to);
    // A null subject or body becomes "", so the sender's replaceAll on the subject has a string to
    // work on.
    if (subject == null)
      subject = "";
    message.setSubject(subject);
    if (body == null)
      body = "";
    message.setBody(body);
    MailTransport mailTransport = new SmtpMailSender();
    mailTransport.setHost("smtp.yeah.net");
    // sendMessage blocks until the SMTP exchange ends. The 100 ms sleep after it runs whatever the
    // result, and an interrupt during it is swallowed.
    boolean sent = mailTransport.sendMessage(message);
    try
    {
		Thread.sleep(100L);
    }
    catch (InterruptedException localInterruptedException)
    {
    }
    
    return sent;
  }
}
