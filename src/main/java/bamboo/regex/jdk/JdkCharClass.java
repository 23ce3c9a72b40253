/*
 * A JdkRegex whose source is a character class, so it can also stand as a CharClass.
 */
package bamboo.regex.jdk;

import bamboo.regex.CharClass;

/**
 * A character class of java.util.regex.
 */
public class JdkCharClass extends JdkRegex implements CharClass {

  public JdkCharClass(JdkRegexBuilder builder, String source) {
    super(builder, source);
  }
}
