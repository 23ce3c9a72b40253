package bamboo.email;

public interface EmailService {

  /**
   * Implementations may deliver later, so a normal return need not mean the mail went out.
   */
  void send(Email email) throws EmailException;

  /**
   * The email most recently passed to send, or null after resetLastEmail.
   */
  Email getLastEmail();

  void resetLastEmail();

  boolean isValid(String address);

  /**
   * Returns the email portion (sometimes called the "e-mail address") of an
   * address.
   * 
   * @param address an email address, possibly with a custom (personal)
   *          name/description in front of the address portion
   * @return only the address portion (with custom name/description, if any,
   *         stripped) if address is syntactically correct, null otherwise
   */
  String extractAddress(String address);
}
