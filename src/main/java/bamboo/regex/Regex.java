package bamboo.regex;

/**
 * A regular expression; toString gives its source.
 */
public interface Regex {

  /**
   * Whether the whole input matches.
   */
  boolean matches(CharSequence input);

}
