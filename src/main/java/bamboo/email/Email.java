/*
 * Holds one outgoing message. Sender, recipient, subject and body each pass through
 * LittleHelpers.safe with a label at construction, while attachments are stored as the given
 * array, which may be null.
 */
package bamboo.email;

import bamboo.core.helpers.LittleHelpers;
import bamboo.core.util.Content;

public class Email {

  private final String sender;
  private final String recipient;
  private final String subject;
  private final String body;
  /**
   * May be null for a message with no attachments; both toString and SmtpEmailService check for
   * that before iterating.
   */
  private final Content[] attachments;

  public Email(String sender, String recipient, String subject, String body,
      Content[] attachments) {
    this.sender = LittleHelpers.safe(sender, "email sender");
    this.recipient = LittleHelpers.safe(recipient, "email recipient");
    this.subject = LittleHelpers.safe(subject, "email subject");
    this.body = LittleHelpers.safe(body, "email body");
    this.attachments = attachments;
  }

  public String getSender() {
    return sender;
  }

  public String getRecipient() {
    return recipient;
  }

  public String getSubject() {
    return subject;
  }

  public String getBody() {
    return body;
  }

  public Content[] getAttachments() {
    return attachments;
  }

  /**
   * Builds a multi-line debug form used in log messages; each attachment adds its filename and
   * content type after the body, e.g. "Attachment: report.pdf application/pdf".
   */
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append("Email: \n");
    s.append("Sender: " + sender + "\n");
    s.append("Recipient: " + recipient + "\n");
    s.append("Subject: " + subject + "\n");
    s.append("Body:" + body);
    if (attachments != null)
      for (Content attachment : attachments)
        s.append("Attachment: " + attachment.getFilename() + " "
            + attachment.getContentType());
    return s.toString();
  }

}
