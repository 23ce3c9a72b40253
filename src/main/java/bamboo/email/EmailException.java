/*
 * Wraps a failure to send an Email and classifies it by inspecting the JavaMail cause chain:
 * address problems, header parse errors, an unreachable SMTP service, or a negative SMTP reply.
 * The classifiers read only getCause(), so an exception built without a cause answers false to all
 * four.
 */
package bamboo.email;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.ParseException;

public class EmailException extends Exception {

  /**
   * Null when built with either constructor that takes no Email.
   */
  private Email email;

  public EmailException(Email email, String message, Throwable cause) {
    super(message, cause);
    this.email = email;
  }

  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }

  public EmailException(String message) {
    super(message);
  }

  public Email getEmail() {
    return email;
  }

  /**
   * && binds tighter than ||, so the message comparison applies only to a SendFailedException
   * cause.
   */
  public boolean isAddressFailure() {
    return getCause() instanceof AddressException
        || getCause() instanceof SendFailedException
            && getCause().getMessage().equals("No recipient addresses");
  }

  public boolean isHeaderFailure() {
    return getCause() instanceof ParseException;
  }

  public boolean isServiceError() {
    // the SMTP service could not be reached, or sending failed without an
    // SMTP reply code
    return getCause() != null
        && getCause() instanceof MessagingException
        && ((MessagingException) getCause()).getNextException() != null
        && (((MessagingException) getCause()).getNextException() instanceof ConnectException || ((MessagingException) getCause())
            .getNextException() instanceof UnknownHostException)
        ? true
        : getCause() instanceof SendFailedException
                && getSMTPReplyCode(getCause()) == 0;
  }

  public boolean isRejected() {
    // SMTP reply codes 4xx and 5xx are negative replies
    return getSMTPReplyCode(getCause()) >= 400;
  }

  /**
   * Takes the first three characters of the message as the code, e.g. "550 User unknown" gives
   * 550. If they do not parse or fall outside 1..599, it recurses into the next exception, and it
   * returns 0 when the chain holds none.
   */
  private int getSMTPReplyCode(Throwable e) {
    int i = 0;
    if (e != null && e instanceof MessagingException) {
      try {
        i = Integer.valueOf(e.getMessage().substring(0, 3));
        if (i > 0 && i < 600)
          return i;
      } catch (Exception ex) {
        // for example, NumberFormatException
      }
      i = getSMTPReplyCode(((MessagingException) e).getNextException());
    }
    return i;
  }

}
