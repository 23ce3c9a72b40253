/*
 * Sends email through JavaMail and checks and normalizes email addresses. send builds a multipart
 * message with a UTF-8 text part plus one part per attachment and passes it to Transport. It turns
 * each JavaMail failure into an EmailException, and on success it records the email, which
 * getLastEmail returns until resetLastEmail clears it. isValid and extractAddress both parse with
 * InternetAddress in strict mode. Attachments reach the mail API through a private adapter that
 * presents Content as a DataSource.
 */
package bamboo.host.gae;

import bamboo.core.helpers.StringHelpers;
import bamboo.core.util.Content;
import bamboo.email.Email;
import bamboo.email.EmailException;
import bamboo.email.EmailService;

import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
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
public class GaeEmailService implements EmailService {
    
    private static final Logger log = LoggerFactory.getLogger(GaeEmailService.class);
    
    /**
     * Set only at the end of a send that threw nothing, so a failed send leaves the previous value
     * in place.
     */
    private Email lastEmail;
    
    public GaeEmailService() {
    }
    
    @Override public void send(Email email) throws EmailException {
        // getDefaultInstance creates the shared default session on its first call and returns that
        // same session afterwards, so the empty Properties only matter the first time.
        Session session = Session.getDefaultInstance(new Properties(), null);
        try {
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(email.getSender()));
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(email.getRecipient()));
            // Encoded as a UTF-8 Q-encoded word so that non-ASCII characters survive in the
            // header; text that is pure ASCII comes back unchanged.
            msg.setSubject(MimeUtility.encodeText(email.getSubject(), "UTF-8", "Q"));
            msg.setText(email.getBody());
            // The multipart holds the body as its first part, followed by one part for each
            // attachment, in list order.
            Multipart multiPart = new MimeMultipart();
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setText(email.getBody(), "UTF-8");
            multiPart.addBodyPart(bodyPart);
            // A null attachment list means the message carries only the text part.
            if (email.getAttachments() != null) {
                for (Content attachment : email.getAttachments()) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.setFileName(attachment.getFilename());
                    part.setDisposition("attachment");
                    // The DataHandler reads the bytes through the adapter only when the message is
                    // written out.
                    DataHandler dataHandler = new DataHandler(new DataSourceAdapter(attachment));
                    part.setDataHandler(dataHandler);
                    multiPart.addBodyPart(part);
                }
            }
            msg.setContent(multiPart);
            Transport.send(msg);
        } catch (SendFailedException e) {
            String explain = "unable to transport mail";
            throw new EmailException(email, explain, e);
        } catch (AddressException e) {
            String explain = "Illegal address";
            throw new EmailException(email, explain, e);
        } catch (MessagingException e) {
            String explain = "unable to set email fields or to transport mail";
            throw new EmailException(email, explain, e);
        } catch (UnsupportedEncodingException e) {
            String explain = "unsupported encoding";
            throw new EmailException(email, explain, e);
        }
        lastEmail = email;
    }
    
    @Override public Email getLastEmail() {
        return lastEmail;
    }
    
    @Override public void resetLastEmail() {
        lastEmail = null;
    }

    /**
     * Rejects null and text without an '@' before parsing, then accepts only text that parses into
     * exactly one address: "x@y" passes, while "x@y, z@w" parses into two and fails.
     */
    @Override public boolean isValid(String address) {
        if ((address == null) || !address.contains("@")) return false;
        InternetAddress[] result;
        try {
            result = InternetAddress.parse(address, true);
        } catch (AddressException e) {
            return false;
        }
        return result.length == 1;
    }
    
    @Override public String extractAddress(String address) {
        if (StringHelpers.isEmpty(address)) return null;
        String s = null;
        try {
            InternetAddress[] result = InternetAddress.parse(address, true);
            if ((result != null) && (result.length >= 1)) {
                s = result[0].getAddress().toLowerCase();
            } else {
                s = null;
            }
        } catch (AddressException e) {
        }
        return s;
    }

    /**
     * Read-only adapter that presents a Content as a JavaBeans Activation DataSource, so its bytes
     * can be attached.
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
            // Each call returns a fresh stream positioned at the start, so the data can be read
            // more than once.
            return new ByteArrayInputStream(content.getBytes());
        }

        public String getName() {
            // The attachment's file name is set on the body part in send, not taken from here.
            return "unspecified name";
        }

        public OutputStream getOutputStream() throws IOException {
            throw new UnsupportedOperationException();
        }
    }

}
