/*
 * Wraps one JavaMail InternetAddress parsed from a string. When parsing fails, the field holds
 * null and every accessor returns an empty string instead of throwing.
 */
package bamboo.email;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class Address {

  InternetAddress internetAddress;

  public Address(String address) {
    setAddress(address);
  }

  /**
   * Returns false and clears the stored address when parsing fails, so a bad value never leaves an
   * earlier address in place.
   */
  public boolean setAddress(String address) {
    boolean success;
    try {
      internetAddress = new InternetAddress(address);
      success = true;
    } catch (AddressException e) {
      internetAddress = null;
      success = false;
    }
    return success;
  }

  @Override
  public String toString() {
    InternetAddress copy = internetAddress; // beware race condition
    return copy != null ? copy.toString() : "";
  }

  public String getAddress() {
    InternetAddress copy = internetAddress; // beware race condition
    return copy != null ? copy.getAddress() : "";
  }

  public String getPersonal() {
    InternetAddress copy = internetAddress; // beware race condition
    return copy != null ? copy.getPersonal() : "";
  }

}
