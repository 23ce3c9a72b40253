/*
 * Keeps the expression's source text and, on each matches call, asks the builder for this object's
 * Pattern and matches the whole input against it; toString returns the source unchanged.
 */
package bamboo.regex.jdk;

import bamboo.regex.Regex;

/**
 * A regex of java.util.regex, compiled when first matched, through the builder's cache.
 */
public class JdkRegex implements Regex {

  private final JdkRegexBuilder builder;
  private final String source;

  public JdkRegex(JdkRegexBuilder builder, String source) {
    this.builder = builder;
    this.source = source;
  }

  @Override
  public boolean matches(CharSequence input) {
    return builder.toPattern(this).matcher(input).matches();
  }

  @Override
  public String toString() {
    return source;
  }
}
