package beet.android.util;

import java.util.List;

public class StringUtils {

  /** The items with the separator between each two. */
  public static String join(final String separator, final List<String> items) {
    StringBuilder result = new StringBuilder();
    for (String item : items) {
      if (result.length() > 0) {
        result.append(separator);
      }
      result.append(item);
    }
    return result.toString();
  }
}
