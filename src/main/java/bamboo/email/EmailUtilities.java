/*
 * Builds display strings for mail headers: a "name <address>" sender and a subject that is tagged,
 * flattened to one line and cut short.
 */
package bamboo.email;

public class EmailUtilities {

  public static String createSenderString(String name, String address) {
    return name + " <" + address + ">";
  }

  /**
   * A non-null tag is bracketed in front, e.g. tag "ci" and subject "Build failed" give "[ci]
   * Build failed"; the result is then flattened and cut to 80 characters.
   */
  public static String buildSubject(String tag, String subject) {
    return abbrevFlattenString(tag != null ? String.format("[%s] %s", tag,
        subject) : subject, 80);
  }

  private static String abbrevFlattenString(String string, int maxLength) {
    StringBuilder builder = new StringBuilder(maxLength);
    for (Character c : string.toCharArray()) {
      if (builder.length() >= maxLength) {
        break;
      } else if (!Character.isISOControl(c)) {
        builder.append((char) c);
      } else {
        // Whitespace control characters such as newline, tab or carriage return each become one
        // space; other control characters are dropped.
        if (c == '\n' || Character.isWhitespace(c)) {
          builder.append(" ");
        }
      }
    }
    return builder.toString();
  }

}
