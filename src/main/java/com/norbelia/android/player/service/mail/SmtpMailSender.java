/*
 * Sends a MailMessage over an SMTP connection that is TLS from the start. It opens an SSLSocket to
 * host and port, checks that the certificate names the host, then runs greeting, HELO, AUTH LOGIN,
 * MAIL FROM, RCPT TO, DATA and QUIT in a fixed order. The reader and writer fields are shared by
 * the line helpers and reset on each send. Each failure is logged and becomes false, and the
 * finally block closes both streams.
 */
package com.norbelia.android.player.service.mail;

import com.norbelia.android.player.media.Base64Util;
import com.norbelia.android.player.media.TLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SmtpMailSender
  implements MailTransport
{
  private String host = "smtp.yeah.net";
  /** SMTP over TLS (SMTPS), so the login never crosses the network in the clear. */
  private int port = 465;

  private BufferedReader reader;

  private BufferedWriter writer;

  /**
   * Reads exactly one line and does not check its code. It is used for the greeting and the HELO
   * reply, and does nothing before the reader exists.
   */
  private void readResponse()
    throws IOException
  {
    if (this.reader != null)
    {
      String reply = this.reader.readLine();
      TLog.verbose("<MailSender>", "read: " + reply);
    }
  }

  /**
   * Skips continuation lines (a '-' as the fourth character, e.g. "250-SIZE") and tests only the
   * last line. "235 ok" passes for "2", while "535 ..." or a closed stream (null) throws
   * IOException.
   */
  private void checkResponse(String expectedPrefix)
    throws IOException
  {
    String reply = this.reader.readLine();
    while ((reply != null) && (reply.length() > 3) && (reply.charAt(3) == '-'))
      reply = this.reader.readLine();
    TLog.verbose("<MailSender>", "read: " + reply);
    if ((reply == null) || (!reply.startsWith(expectedPrefix)))
      throw new IOException("Unexpected server reply: " + reply);
  }

  /**
   * Sends the numeric address resolved for this.host. If the lookup fails, the command is just
   * "HELO ".
   */
  private String buildHeloCommand()
  {
    String command = "HELO ";
    try
    {
      command = command + InetAddress.getByName(this.host).getHostAddress();
    }
    catch (UnknownHostException localUnknownHostException)
    {
    }
    return command;
  }

  private void writeLine(String line)
    throws IOException
  {
    // A null line, or a writer not yet opened, writes nothing. Flushing each line lets the server
    // answer before the next reply is read.
    if ((this.writer != null) && (line != null))
    {
      TLog.verbose("<MailSender>", "send: " + line);
      // SMTP ends every line with CRLF, also the lines inside a multi-line body
      this.writer.write(line.replaceAll("\r?\n", "\r\n"));
      this.writer.write("\r\n");
      this.writer.flush();
    }
  }

  @Override
  public final void setHost(String host)
  {
    // Changing the host also puts the port back to 465.
    this.host = host;
    this.port = 465;
  }

  @Override
  public final boolean sendMessage(MailMessage message)
  {
    // Clearing the streams first means the finally block closes only streams opened in this call.
    this.reader = null;
    this.writer = null;
    try
    {
      SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(this.host, this.port);
      // the certificate must name the mail host, as for HTTPS
      if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(this.host, socket.getSession()))
      {
        socket.close();
        throw new SSLPeerUnverifiedException("certificate does not name " + this.host);
      }
      TLog.verbose("<MailSender>", "[Client] Connection open");
      this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
      TLog.verbose("<MailSender>", "[Client] about to read welcome");
      readResponse();
      writeLine(buildHeloCommand());
      Thread.sleep(1L);
      readResponse();
      writeLine("AUTH LOGIN");
      Thread.sleep(1L);
      // After AUTH LOGIN and after the user name, a 3xx prompt is required. The "2" check after
      // the password is the login result.
      checkResponse("3");
      
	      // user name is sent encoded, the password as given
	      writeLine(Base64Util.encode(message.getSender().getBytes("UTF-8")));
	      Thread.sleep(1L);
	      checkResponse("3");
	      writeLine(message.getPassword());
	      Thread.sleep(1L);
      
      checkResponse("2");
      writeLine("MAIL FROM:<" + message.getSender() + ">");
      Thread.sleep(1L);
      checkResponse("2");
      // The recipient string goes into a single RCPT TO. With MailHelper's one recipient this is a
      // single address.
      writeLine("RCPT TO:<" + message.getRecipients() + ">");
      Thread.sleep(1L);
      checkResponse("2");
      writeLine("DATA");
      Thread.sleep(1L);
      checkResponse("3");
      // Headers follow the DATA prompt without waiting. No reply is read until the terminating
      // ".".
      writeLine("From:" + message.getSender());
      Thread.sleep(1L);
      writeLine("To:" + message.getRecipients());
      Thread.sleep(1L);
      // A line starting with "." gets a second dot, so ".x" becomes "..x" and cannot end the data
      // early. A null subject throws here and is handled by the generic catch.
      writeLine("Subject:" + message.getSubject().replaceAll("(?dm)^\\.", ".."));
      Thread.sleep(1L);
      // The first empty line ends the headers; the second becomes the first body line.
      writeLine("");
      Thread.sleep(1L);
      writeLine("");
      Thread.sleep(1L);
      String body = message.getBody();
      writeLine(body == null ? null : body.replaceAll("(?dm)^\\.", ".."));
      Thread.sleep(1L);
      // A lone "." ends the data. Only a 2xx reply to it lets the method reach true.
      writeLine(".");
      Thread.sleep(1L);
      checkResponse("2");
      // The QUIT reply is not read; success depends only on the earlier accepted message.
      writeLine("QUIT");
      Thread.sleep(1L);
      TLog.verbose("<MailSender>", "[Client] Connection closed");
      return true;
    }
    catch (UnknownHostException localUnknownHostException)
    {
      TLog.warn("<MailSender>", "[Client] Connection failed: " + localUnknownHostException.toString());
      return false;
    }
    catch (IOException localIOException)
    {
      TLog.warn("<MailSender>", "[Client] Connection failed: " + localIOException.toString());
      return false;
    }
    catch (InterruptedException localInterruptedException)
    {
      // An interrupt during a sleep returns false without logging.
      return false;
    }
    catch (Exception localException)
    {
      // Other exceptions, such as a null sender reaching getBytes, are logged and fall through to
      // the final return false.
      TLog.warn("<MailSender>", "[Client] Connection failed: " + localException.toString());
    }
    finally
    {
      // This also runs on the success path, so each started send closes whichever streams it
      // opened.
      if (this.reader != null)
      {
        try
        {
          this.reader.close();
        }
        catch (IOException closeException)
        {
          TLog.warn("<MailSender>", "[Client] reader.close() failed");
        }
      }
      if (this.writer != null)
      {
        try
        {
          this.writer.close();
        }
        catch (IOException closeException)
        {
          TLog.warn("<MailSender>", "[Client] writer.close() failed");
        }
      }
    }
    return false;
  }
}
