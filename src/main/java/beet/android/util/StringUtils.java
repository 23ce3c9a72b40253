/*
 * Joins strings with a separator by handing them to StringHelpers.concat with the arguments in the
 * other order.
 */
package beet.android.util;

import bamboo.core.helpers.StringHelpers;

import java.util.List;

public class StringUtils {

  /** The items with the separator between each two. */
  public static String join(final String separator, final List<String> items) {
    return StringHelpers.concat(items, separator);
  }
}
