/*
 * Parsing, literals, sequences, alternatives and back references give Regex values, while the
 * character-class operations give CharClass values that can be negated, united or intersected
 * again; both kinds offer matches and toString through Regex.
 */
package bamboo.regex;

/**
 * Builds regular expressions from parts, escaping literals.
 */
public interface RegexBuilder {

  enum Flag { CASE_INSENSITIVE, UNIX_LINES, MULTILINE, DOTALL, UNICODE_CASE, COMMENTS }

  Regex parseRegex(String regexString);

  CharClass parseCharClass(String classString);

  Regex literal(CharSequence literal);

  Regex sequence(Regex... regs);

  Regex or(Regex... regs);

  Regex backReference(int group);

  CharClass characters(CharSequence characters, boolean negated);

  CharClass characters(CharSequence characters);

  CharClass negate(CharClass charClass);

  CharClass union(CharClass... operands);

  CharClass intersection(CharClass... operands);

  CharClass range(char first, char last, boolean negated);

  CharClass range(char first, char last);

  CharClass unicodeCategory(String categoryName);

  CharClass notUnicodeCategory(String categoryName);

}
