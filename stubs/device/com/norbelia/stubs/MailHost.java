// Stand-in for the SMTP server the feedback, fault-report and share mails go to (smtp.yeah.net:25
// in service/mail; stubs/hosts points the name at 127.0.0.1): a GreenMail SMTP server
// (com.icegreen:greenmail) on that address, port 25, that accepts any AUTH LOGIN and keeps every
// message it receives (run by main, it prints a line for each: from, to, subject).
package com.norbelia.stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class MailHost
{
    /** The host and port SmtpMailSender connects to. */
    public static final String HOST = "smtp.yeah.net";
    public static final int PORT = 25;

    private MailHost()
    {
    }

    /** Starts GreenMail's SMTP service on HOST's address; getReceivedMessages() lists what came in. */
    public static GreenMail start(int port) throws UnknownHostException
    {
        String address = InetAddress.getByName(HOST).getHostAddress();
        GreenMail mail = new GreenMail(new ServerSetup(port, address, ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        return mail;
    }

    /** java com.norbelia.stubs.MailHost: receives mail on HOST's address, port 25, until killed. */
    public static void main(String[] args) throws UnknownHostException
    {
        GreenMail mail = start(PORT);
        System.out.println("SMTP stand-in on " + HOST + ":" + PORT);
        Thread printer = new Thread(() ->
        {
            for (int seen = 0; ; )
            {
                MimeMessage[] all = mail.waitForIncomingEmail(60000, seen + 1) ? mail.getReceivedMessages()
                        : new MimeMessage[0];
                for (; seen < all.length; seen++)
                {
                    try
                    {
                        System.out.println("[mail] from " + Arrays.toString(all[seen].getFrom()) + " to "
                                + Arrays.toString(all[seen].getAllRecipients()) + ": " + all[seen].getSubject());
                    }
                    catch (MessagingException e)
                    {
                        System.out.println("[mail] unreadable message: " + e);
                    }
                }
            }
        });
        printer.setDaemon(true);
        printer.start();
    }
}
