/*
 * Drives the feedback, fault report and share forms, and MailHelper.sendMail, against SMTP servers
 * on MailHost.HOST and MailHost.PORT. Most tests start a GreenMail server through MailHost, fill a
 * form's fields, tap submit and then OK in the confirm dialog, and idle the main looper. They then
 * read the recipient, subject and body of the single received message. One test runs with no
 * server at all to check the failure path. The last replaces GreenMail with a scripted socket
 * server that records every byte the client sends and checks the SMTP line endings.
 */
package com.norbelia.android.player.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.service.mail.MailHelper;
import com.norbelia.stubs.MailHost;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback, fault report and share: the forms, the confirm dialog and the mail over SMTP. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // as MailHost says
public class MiscMailTest
{
    /**
     * Each test that needs a server starts it here, and it is stopped after that test so the port
     * is free for the next; tests without a server leave it null.
     */
    private GreenMail mail;

    @After
    public void stopMail()
    {
        if (mail != null)
        {
            mail.stop();
        }
    }

    private static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the form's submit button and OK in the confirm dialog it opens. */
    private static void submitAndConfirm(Activity activity, int submitId)
    {
        activity.findViewById(submitId).performClick();
        // The cast and the click assume the submit opened a confirm dialog; idling the main looper
        // afterwards lets the work posted after OK run before the test reads the server.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String subjectOf(MimeMessage message) throws Exception
    {
        // A null delimiter returns only the value of the first Subject header.
        return message.getHeader("Subject", null);
    }

    @Test
    public void feedbackIsMailedToTheService() throws Exception
    {
        mail = MailHost.start(MailHost.PORT);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(activity, R.id.sender, "reader@example.org");
        type(activity, R.id.mailbody, "Subtitles drift after a seek");
        submitAndConfirm(activity, R.id.submit_feedback);

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("service@vendor.example", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
        // The subject joins the sender address and the text with a comma and a space.
        assertTrue(subjectOf(received[0]).contains("reader@example.org, Subtitles drift after a seek"));
        assertTrue(GreenMailUtil.getBody(received[0]).contains("Subtitles drift after a seek"));
        assertEquals(activity.getString(R.string.tp_dialog_post_finished), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faultReportCarriesTheDescriptionAndDeviceReport() throws Exception
    {
        mail = MailHost.start(MailHost.PORT);
        FaultReportActivity activity = Robolectric.buildActivity(FaultReportActivity.class).setup().get();
        type(activity, R.id.sender, "reader@example.org");
        type(activity, R.id.mailbody, "The picture freezes on every MKV file I open");
        submitAndConfirm(activity, R.id.submit_fault_report);

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("service@vendor.example", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
        // the subject holds the first 32 characters of the description
        assertTrue(subjectOf(received[0]).contains("The picture freezes on every MKV... "));
        assertTrue(GreenMailUtil.getBody(received[0]).contains("The picture freezes on every MKV file I open"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLineHoldingOnlyADotDoesNotCutTheMailShort() throws Exception
    {
        mail = MailHost.start(MailHost.PORT);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(activity, R.id.sender, "reader@example.org");
        // A body line holding only a dot would end the SMTP data section if it reached the server
        // unchanged. The received body must still hold it between CRLF line ends, so the bare \n
        // breaks typed in the form arrive as CRLF.
        type(activity, R.id.mailbody, "Subtitles drift\n.\nafter a seek");
        submitAndConfirm(activity, R.id.submit_feedback);

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        String body = GreenMailUtil.getBody(received[0]);
        assertTrue(body, body.contains("Subtitles drift\r\n.\r\nafter a seek"));
        assertEquals(activity.getString(R.string.tp_dialog_post_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareGoesToTheAddressTheUserTyped() throws Exception
    {
        mail = MailHost.start(MailHost.PORT);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Only the recipient is typed: the body is the fixed share text, and the share form uses
        // the same submit id as the feedback form.
        type(activity, R.id.recipient, "friend@example.net");
        submitAndConfirm(activity, R.id.submit_feedback);

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("friend@example.net", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertTrue(GreenMailUtil.getBody(received[0]).contains(activity.getString(R.string.tp_share_email_body)));
    }

    @Test
    public void anInvalidAddressOrEmptyTextStopsTheFormBeforeAnyDialog()
    {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // reader@example is refused as an address, and then a body of only whitespace is refused;
        // in both cases no confirm dialog opens.
        type(activity, R.id.sender, "reader@example");
        type(activity, R.id.mailbody, "text");
        activity.findViewById(R.id.submit_feedback).performClick();
        assertEquals(activity.getString(R.string.tp_notify_failed_no_eligible_address), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(activity, R.id.sender, "reader@example.org");
        type(activity, R.id.mailbody, "   ");
        activity.findViewById(R.id.submit_feedback).performClick();
        assertEquals(activity.getString(R.string.tp_hint_mailbody_edit_feedback), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFailedSendKeepsTheFormOpen()
    {
        // no SMTP server listens: the connection is refused
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(activity, R.id.sender, "reader@example.org");
        type(activity, R.id.mailbody, "text");
        submitAndConfirm(activity, R.id.submit_feedback);
        // The failure toast shows and the form stays open; a direct sendMail call also returns
        // false while nothing listens.
        assertEquals(activity.getString(R.string.tp_dialog_post_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(MailHelper.sendMail(activity, "a@example.org", "x", "", "s", "b"));
    }

    @Test
    public void everySmtpLineEndsWithCrLf() throws Exception
    {
        // a scripted server records the raw session
        final ByteArrayOutputStream session = new ByteArrayOutputStream();
        final InetAddress address = InetAddress.getByName(MailHost.HOST);
        // The server socket comes from GreenMail's dummy SSL factory with a backlog of 1, bound to
        // the host and port that MailHost uses, so sendMail connects to it.
        final ServerSocket server = new DummySSLServerSocketFactory().createServerSocket(MailHost.PORT, 1, address);
        Thread thread = new Thread(() ->
        {
            try (Socket s = server.accept())
            {
                OutputStream out = s.getOutputStream();
                java.io.InputStream in = s.getInputStream();
                out.write("220 ready\r\n".getBytes(StandardCharsets.US_ASCII));
                String[] replies = {"250 hi", "334 VXNlcm5hbWU6", "334 UGFzc3dvcmQ6", "235 ok", "250 ok", "250 ok", "354 go"};
                int reply = 0;
                int b;
                boolean inData = false;
                // Bytes are recorded one at a time, and the server acts only when a line feed
                // completes a line.
                while ((b = in.read()) >= 0)
                {
                    session.write(b);
                    if (b != '\n')
                    {
                        continue;
                    }
                    // all is the whole session so far, so the end of the data is matched on its
                    // tail.
                    String all = session.toString("UTF-8");
                    // Each complete line outside the data gets the next scripted reply until all
                    // seven are used.
                    if (!inData && reply < replies.length)
                    {
                        out.write((replies[reply++] + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        inData = reply == replies.length;
                    }
                    else if (inData && all.endsWith("\r\n.\r\n"))
                    {
                        out.write("250 queued\r\n".getBytes(StandardCharsets.US_ASCII));
                        // By now every scripted reply is used, so later lines get no answer and
                        // the loop reads until the client closes.
                        inData = false;
                    }
                }
            }
            catch (Exception e)
            {
                // the client closed the connection
            }
        });
        thread.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try
        {
            // The third argument appears unchanged on the wire after AUTH LOGIN, and sendMail must
            // return true.
            assertTrue(MailHelper.sendMail(activity, "a@example.org", "cGFzcw==", "b@example.org", "Subject",
                    "first line\nsecond line"));
            // Joining for up to 5 seconds lets the server thread record the rest of the session;
            // the finally block closes the socket either way.
            thread.join(5000);
        }
        finally
        {
            server.close();
        }
        String wire = session.toString("UTF-8");
        assertTrue(wire, wire.contains("first line\r\nsecond line\r\n.\r\n"));
        // The greeting names the numeric host address of MailHost.HOST, and the AUTH LOGIN
        // exchange follows it in order.
        assertTrue(wire, wire.startsWith("HELO " + address.getHostAddress() + "\r\nAUTH LOGIN\r\nYUBleGFtcGxlLm9yZw==\r\ncGFzcw==\r\n"));
        // Removing every CRLF must leave no line feed, so no line ends in a bare \n.
        assertFalse(wire, wire.replace("\r\n", "").contains("\n"));
    }
}
