// Stand-in for the SMTP server the feedback, fault-report and share mails go to (smtp.yeah.net:25
// in service/mail; stubs/hosts points the name at 127.0.0.1): a GreenMail SMTP server
// (com.icegreen:greenmail) on 127.0.0.1:25 that accepts any AUTH LOGIN and keeps every message it
// receives.
package com.norbelia.stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class MailHost
{
    /** The port SmtpMailSender connects to. */
    public static final int PORT = 25;

    private MailHost()
    {
    }

    /** Starts GreenMail's SMTP service on 127.0.0.1:port; getReceivedMessages() lists what came in. */
    public static GreenMail start(int port)
    {
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        return mail;
    }

    /** java com.norbelia.stubs.MailHost: receives mail on 127.0.0.1:25 until killed. */
    public static void main(String[] args)
    {
        start(PORT);
        System.out.println("SMTP stand-in on 127.0.0.1:" + PORT);
    }
}
