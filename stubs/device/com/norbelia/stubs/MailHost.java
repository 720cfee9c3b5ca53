// Stand-in for the SMTP server the feedback, fault-report and share mails go to (smtp.yeah.net:465
// in service/mail; stubs/hosts points the name at 127.0.0.1): a GreenMail SMTPS server
// (com.icegreen:greenmail) on that address, port 465, that accepts any AUTH LOGIN and keeps every
// message it receives (run by main, it prints a line for each: from, to, subject). Its TLS key is
// stubs/tls/standin.p12 (greenmail.tls.keystore.file, set in pom.xml), whose certificate names the
// host and which the device trusts (javax.net.ssl.trustStore). The device's own hostname verifier
// (Android's; the JVM's default refuses every name) is put in place with the server. GreenMail's
// TLS server enables cipher suites that Conscrypt refuses, so its users run with Robolectric's
// ConscryptMode OFF (the JVM's TLS on both ends).
package com.norbelia.stubs;

import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public final class MailHost
{
    /** The host and port SmtpMailSender connects to. */
    public static final String HOST = "smtp.yeah.net";
    public static final int PORT = 465;

    private MailHost()
    {
    }

    /** Starts GreenMail's SMTPS service on HOST's address; getReceivedMessages() lists what came in. */
    public static GreenMail start(int port) throws UnknownHostException
    {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        String address = InetAddress.getByName(HOST).getHostAddress();
        GreenMail mail = new GreenMail(new ServerSetup(port, address, ServerSetup.PROTOCOL_SMTPS))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        return mail;
    }

    /** java com.norbelia.stubs.MailHost: receives mail on HOST's address, port 465, until killed. */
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
