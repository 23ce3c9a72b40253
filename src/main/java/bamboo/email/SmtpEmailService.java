/*
 * Sends Email objects over SMTP with JavaMail. send records the message and queues it on the
 * "smtp" task executor. The task builds a MIME message with the body as the first part and each
 * attachment as a further part, then opens a transport from a lazily created Session held by the
 * service. isValid and extractAddress parse addresses with strict JavaMail rules.
 */
package bamboo.email;

import bamboo.core.BambooModules;
import bamboo.core.helpers.LittleHelpers;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.util.Content;
import bamboo.exec.Tasks;
import bamboo.time.Clock;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SmtpEmailService implements EmailService {

  private static final Logger log = LoggerFactory
      .getLogger(SmtpEmailService.class);

  @Inject private Clock clock;

  /**
   * The Email most recently passed to send, whether or not delivery later succeeded.
   */
  private Email lastEmail;

  /**
   * When non-empty, replaces each message's own recipient in _send.
   */
  private String recipient;

  private Session session;

  /**
   * Exposes Content to JavaMail as a read-only DataSource; each getInputStream call returns a new
   * stream over content.getBytes().
   */
  private static class DataSourceAdapter implements DataSource {

    Content content = null;

    public DataSourceAdapter(Content content) {
      this.content = content;
    }

    public String getContentType() {
      return content.getContentType();
    }

    public InputStream getInputStream() throws IOException {
      return new ByteArrayInputStream(content.getBytes());
    }

    public String getName() {
      return "unspecified name";
    }

    public OutputStream getOutputStream() throws IOException {
      throw new UnsupportedOperationException();
    }
  }

  @Inject
  private Tasks tasks;

  public String getType() {
    return "email";
  }

  /**
   * Synchronized so concurrent tasks create the Session only once; the host and port system
   * properties are read on that first call only, with port 25 as the default.
   */
  public synchronized Session getSession() throws EmailException {
    if (session == null) {
      Properties props = new Properties();
      props.put("mail.smtp.auth", "true");
      props.put("mail.transport.protocol", "smtp");
      // The system properties bamboo.smtp.host and bamboo.smtp.port point it at another server.
      props.put("mail.smtp.host", System.getProperty("bamboo.smtp.host", "smtp.mail.example"));
      props.put("mail.smtp.port", System.getProperty("bamboo.smtp.port", "25"));
      
      // A session of its own: the JVM-wide default one would keep the properties of whoever
      // created it first.
      session = Session.getInstance(props,
          new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
              return new PasswordAuthentication("<smtp-username>",
                  "<smtp-password>");
            }
          });
    }
    
    return session;
  }

  /**
   * Returns once the task is queued. An EmailException thrown by _send is logged inside the task
   * and never reaches the caller, so delivery failures show only in the log.
   */
  public void send(final Email email) throws EmailException {
    resetLastEmail();
    lastEmail = email;
    LittleHelpers.safe(email.getSender(), "sender", "cannot send email");
    LittleHelpers.safe(email.getRecipient(), "recipient", "cannot send email");
    if (log.isDebugEnabled())
      log.debug("about to send " + email);

    tasks.name("smtp").execute(new Runnable() {
      public void run() {
        try {
          _send(email);
        } catch (EmailException exc) {
          log.error("cannot send email", exc);
        }
      }
    });
  }

  private void _send(Email email) throws EmailException {

    try {

      // getSession is called again for the transport below; both calls return the same cached
      // Session.
      MimeMessage msg = new MimeMessage(getSession());
      msg.setFrom(new InternetAddress(email.getSender()));
      msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(StringHelpers.isEmpty(recipient)?email.getRecipient():recipient, true));
      // Q-encoding in UTF-8 lets non-ASCII subjects travel in a header; it can throw
      // UnsupportedEncodingException, handled below.
      msg.setSubject(MimeUtility.encodeText(email.getSubject(), "UTF-8", "Q"));
      msg.setHeader("X-Mailer", MimeUtility.encodeText(
          "bamboo messaging service", "UTF-8", "Q"));
      // Taken from the injected Clock rather than read from the system directly.
      msg.setSentDate(clock.getTime().toDate()); // set the current time

      // add content
      Multipart multiPart = new MimeMultipart();

      // Set text content
      MimeBodyPart bodyPart = new MimeBodyPart();
      bodyPart.setText(email.getBody(), "UTF-8");
      multiPart.addBodyPart(bodyPart);

      // attach attachments, if any
      if (email.getAttachments() != null) {
        for (Content attachment : email.getAttachments()) {
          bodyPart = new MimeBodyPart();
          bodyPart.setFileName(attachment.getFilename());
          bodyPart.setDisposition("attachment");

          DataHandler dh = new DataHandler(new DataSourceAdapter(attachment));
          bodyPart.setDataHandler(dh);

          multiPart.addBodyPart(bodyPart);
        }
      }

      msg.setContent(multiPart);
      // Updates headers such as Content-Type and Message-ID to match the multipart content before
      // transport.
      msg.saveChanges();
      // The session's SMTP transport by name: the address map in App Engine's mail classes would
      // hand an Internet address to App Engine's mail service.
      Transport transport = getSession().getTransport("smtp");
      transport.connect();
      // close runs in finally so the connection is released even when sendMessage throws.
      try {
        transport.sendMessage(msg, msg.getAllRecipients());
      } finally {
        transport.close();
      }

    }

    // the message could not be sent to one or more recipients
    catch (SendFailedException e) {
      String explain = "unable to transport mail";
      throw new EmailException(email, explain, e);
    }

    // Illegal address
    catch (AddressException e) {
      String explain = "Illegal address";
      throw new EmailException(email, explain, e);
    } catch (MessagingException e) {
      String explain = "unable to set email fields or to transport mail";
      log.debug(explain + "\n" + email, e);
      if (e instanceof SendFailedException) {
        SendFailedException sfe = (SendFailedException) e;
        log.debug("send failed - valid sent: "
            + StringHelpers.safeToString(sfe.getValidSentAddresses()) + ", valid unsent: "
            + StringHelpers.safeToString(sfe.getValidUnsentAddresses()) + ", invalid: "
            + StringHelpers.safeToString(sfe.getInvalidAddresses()));
      }
      throw new EmailException(email, explain, e);
    } catch (UnsupportedEncodingException e) {
      String explain = "unable to encode headers";
      log.debug(explain + email, e);
      throw new EmailException(email, explain, e);
    }
  }

  public Email getLastEmail() {
    return lastEmail;
  }

  public void resetLastEmail() {
    lastEmail = null;
  }

  public boolean isValid(String address) {
    boolean valid = true;
    if (address == null || !address.contains("@")) {
      valid = false;
    } else {
      InternetAddress[] result;
      try {
        // Strict parsing rejects malformed syntax with AddressException, which counts as invalid.
        result = InternetAddress.parse(address, true);
      } catch (AddressException e) {
        return false;
      }
      if (result.length != 1) {
        valid = false;
      }
    }
    return valid;
  }

  public String extractAddress(String address) {
    String s = null;
    if (!StringHelpers.isEmpty(address)) {
      InternetAddress[] result;
      try {
        result = InternetAddress.parse(address, true);
        if (result != null && result.length >= 1) {
          s = result[0].getAddress().toLowerCase();
        }
      } catch (AddressException e) {
      }
    }
    return s;
  }

  /**
   * Builds the service with Guice from the command-line and English modules and queues one sample
   * message.
   */
  public static void main(String[] args) throws EmailException {

    SmtpEmailService instance = Guice.createInjector(
        BambooModules.COMMAND_LINE, BambooModules.ENGLISH).getInstance(
        SmtpEmailService.class);

    instance.send(new Email("sender@sender.example",
        "recipient@recipient.example", "hello", "you", null));
  }
}
