/*
 * Sends nothing: logs each email at debug level and keeps the most recent one in lastEmail, where
 * getLastEmail can read it.
 */
package bamboo.email;

import bamboo.core.helpers.StringHelpers;

import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DummyEmailService implements EmailService {

  private static final Logger log = LoggerFactory.getLogger(DummyEmailService.class);

  private Email lastEmail = null;

  public String getType() {
    return "dummy";
  }

  public void send(Email email) {
    log.debug("sending " + email);
    lastEmail = email;
  }

  /**
   * Accepts any non-empty string with no syntax check, unlike SmtpEmailService; extractAddress
   * likewise returns its input unchanged.
   */
  public boolean isValid(String address) {
    return !StringHelpers.isEmpty(address);
  }

  public String extractAddress(String address) {
    return address;
  }

  public Email getLastEmail() {
    return lastEmail;
  }

  public void resetLastEmail() {
    lastEmail = null;
  }

}
