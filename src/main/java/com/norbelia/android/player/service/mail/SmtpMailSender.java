package com.norbelia.android.player.service.mail;

import com.norbelia.android.player.media.Base64Util;
import com.norbelia.android.player.media.TLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SmtpMailSender
  implements MailTransport
{
  private String host = "smtp.yeah.net";
  private int port = 25;

  private BufferedReader reader;

  private BufferedWriter writer;

  private void readResponse()
    throws IOException
  {
    if (this.reader != null)
    {
      String str = this.reader.readLine();
      TLog.verbose("<MailSender>", "read: " + str);
    }
  }

  private void checkResponse(String paramString)
    throws IOException
  {
    String str = this.reader.readLine();
    while ((str != null) && (str.length() > 3) && (str.charAt(3) == '-'))
      str = this.reader.readLine();
    TLog.verbose("<MailSender>", "read: " + str);
    if ((str == null) || (!str.startsWith(paramString)))
      throw new IOException("Unexpected server reply: " + str);
  }

  private String buildHeloCommand()
  {
    String str = "HELO ";
    try
    {
      str = str + InetAddress.getByName(this.host).getHostAddress();
    }
    catch (UnknownHostException localUnknownHostException)
    {
    }
    return str;
  }

  private void writeLine(String paramString)
    throws IOException
  {
    if ((this.writer != null) && (paramString != null))
    {
      TLog.verbose("<MailSender>", "send: " + paramString);
      // SMTP ends every line with CRLF, also the lines inside a multi-line body
      this.writer.write(paramString.replaceAll("\r?\n", "\r\n"));
      this.writer.write("\r\n");
      this.writer.flush();
    }
  }

  @Override
  public final void setHost(String paramString)
  {
    this.host = paramString;
    this.port = 25;
  }

  @Override
  public final boolean sendMessage(MailMessage paramMailMessage)
  {
    boolean bool = false;
    this.reader = null;
    this.writer = null;
    try
    {
      Socket localSocket = new Socket(this.host, this.port);
      TLog.verbose("<MailSender>", "[Client] Connection open");
      this.reader = new BufferedReader(new InputStreamReader(localSocket.getInputStream()));
      this.writer = new BufferedWriter(new OutputStreamWriter(localSocket.getOutputStream()));
      TLog.verbose("<MailSender>", "[Client] about to read welcome");
      readResponse();
      writeLine(buildHeloCommand());
      Thread.sleep(1L);
      readResponse();
      writeLine("AUTH LOGIN");
      Thread.sleep(1L);
      checkResponse("3");
      
	      // user name is sent encoded, the password as given
	      writeLine(Base64Util.encode(paramMailMessage.getSender().getBytes("UTF-8")));
	      Thread.sleep(1L);
	      checkResponse("3");
	      writeLine(paramMailMessage.getPassword());
	      Thread.sleep(1L);
      
      checkResponse("2");
      writeLine("MAIL FROM:<" + paramMailMessage.getSender() + ">");
      Thread.sleep(1L);
      checkResponse("2");
      writeLine("RCPT TO:<" + paramMailMessage.getRecipients() + ">");
      Thread.sleep(1L);
      checkResponse("2");
      writeLine("DATA");
      Thread.sleep(1L);
      checkResponse("3");
      writeLine("From:" + paramMailMessage.getSender());
      Thread.sleep(1L);
      writeLine("To:" + paramMailMessage.getRecipients());
      Thread.sleep(1L);
      writeLine("Subject:" + paramMailMessage.getSubject().replaceAll("(?dm)^\\.", ".."));
      Thread.sleep(1L);
      writeLine("");
      Thread.sleep(1L);
      writeLine("");
      Thread.sleep(1L);
      String str = paramMailMessage.getBody();
      writeLine(str == null ? null : str.replaceAll("(?dm)^\\.", ".."));
      Thread.sleep(1L);
      writeLine(".");
      Thread.sleep(1L);
      checkResponse("2");
      writeLine("QUIT");
      Thread.sleep(1L);
      TLog.verbose("<MailSender>", "[Client] Connection closed");
      bool = true;
      return bool;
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
      return bool;
    }
    catch (Exception localException)
    {
      TLog.warn("<MailSender>", "[Client] Connection failed: " + localException.toString());
    }
    finally
    {
      if (this.reader != null)
      {
        try
        {
          this.reader.close();
        }
        catch (IOException localIOException2)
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
        catch (IOException localIOException3)
        {
          TLog.warn("<MailSender>", "[Client] writer.close() failed");
        }
      }
    }
    return false;
  }
}
