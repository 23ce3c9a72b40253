/*
 * Builds Java regular-expression source text from smaller pieces and wraps it in JdkRegex and
 * JdkCharClass objects through parseRegex and parseCharClass. Literal text and class members pass
 * through escapeLiteral, which puts a backslash before each character that needsEscape accepts.
 * Composite results wrap their operands in non-capturing groups or bracket classes, so each
 * combined string keeps every part's meaning when it is concatenated again. Compiled Pattern
 * objects are shared through a string-keyed cache that toPattern reads.
 */
package bamboo.regex.jdk;

import bamboo.regex.CharClass;
import bamboo.regex.Regex;
import bamboo.regex.RegexBuilder;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JdkRegexBuilder implements RegexBuilder {

  /**
   * Zero-width anchors, each parsed from its Java regex escape when the builder is created, so
   * every builder instance holds its own copies.
   */
  public final JdkRegex LINE_BEGIN = parseRegex("^");

  public final JdkRegex LINE_END = parseRegex("$");

  public final JdkRegex WORD_BOUNDARY = parseRegex("\\b");

  public final JdkRegex NONWORD_BOUNDARY = parseRegex("\\B");

  public final JdkRegex INPUT_BEGIN = parseRegex("\\A");

  public final JdkRegex MATCH_END = parseRegex("\\G");

  public final JdkRegex INPUT_END_SKIP_EOL = parseRegex("\\Z");

  public final JdkRegex INPUT_END = parseRegex("\\z");

  /**
   * POSIX-named classes from java.util.regex; by default they cover US-ASCII characters only.
   */
  public final JdkCharClass POSIX_LOWER = parseCharClass("\\p{Lower}");

  public final JdkCharClass POSIX_UPPER = parseCharClass("\\p{Upper}");

  public final JdkCharClass POSIX_ASCII = parseCharClass("\\p{ASCII}");

  public final JdkCharClass POSIX_ALPHA = parseCharClass("\\p{Alpha}");

  public final JdkCharClass POSIX_DIGIT = parseCharClass("\\p{Digit}");

  public final JdkCharClass POSIX_ALNUM = parseCharClass("\\p{Alnum}");

  public final JdkCharClass POSIX_PUNCT = parseCharClass("\\p{Punct}");

  public final JdkCharClass POSIX_GRAPH = parseCharClass("\\p{Graph}");

  public final JdkCharClass POSIX_PRINT = parseCharClass("\\p{Print}");

  public final JdkCharClass POSIX_BLANK = parseCharClass("\\p{Blank}");

  public final JdkCharClass POSIX_CNTRL = parseCharClass("\\p{Cntrl}");

  public final JdkCharClass POSIX_XDIGIT = parseCharClass("\\p{XDigit}");

  public final JdkCharClass POSIX_SPACE = parseCharClass("\\p{Space}");

  /**
   * Classes defined by the matching java.lang.Character methods; for example javaUpperCase follows
   * Character.isUpperCase.
   */
  public final JdkCharClass UPPERCASE = parseCharClass("\\p{javaUpperCase}");

  public final JdkCharClass LOWERCASE = parseCharClass("\\p{javaLowerCase}");

  public final JdkCharClass WHITESPACE = parseCharClass("\\p{javaWhitespace}");

  public final JdkCharClass MIRRORED = parseCharClass("\\p{javaMirrored}");

  /**
   * Perl-style shorthand classes; each upper-case form is the complement of its lower-case
   * partner.
   */
  public final JdkCharClass PERL_DIGIT = parseCharClass("\\d");

  public final JdkCharClass PERL_NONDIGIT = parseCharClass("\\D");

  public final JdkCharClass PERL_SPACE = parseCharClass("\\s");

  public final JdkCharClass PERL_NONSPACE = parseCharClass("\\S");

  public final JdkCharClass PERL_WORD = parseCharClass("\\w");

  public final JdkCharClass PERL_NONWORD = parseCharClass("\\W");

  /**
   * General category codes, one letter for a major group and two letters for a subcategory, used
   * by unicodeCategory and notUnicodeCategory to reject unknown names before any pattern text is
   * built.
   */
  private final Set<String> UNICODE_CATEGORIES = new HashSet<String>(Arrays.asList(
      "C", "Cc", "Cf", "Cn", "Co", "Cs", "L", "Ll", "Lm", "Lo", "Lt", "Lu",
      "M", "Mc", "Me", "Mn", "N", "Nd", "Nl", "No", "P", "Pc", "Pd", "Pe",
      "Pf", "Pi", "Po", "Ps", "S", "Sc", "Sk", "Sm", "So", "Z", "Zl", "Zp",
      "Zs"));

  /**
   * Unbounded cache keyed by regex source text, so each distinct string is compiled once and the
   * same Pattern is reused afterwards.
   */
  private final LoadingCache<String, Pattern> cache = 
      CacheBuilder.newBuilder().build(
          new CacheLoader<String, Pattern>() {
          @Override
          public Pattern load(String key) {
            return Pattern.compile(key);
          }
      });

  @Override
  public JdkRegex parseRegex(String regexString) {
    return new JdkRegex(this, regexString);
  }

  @Override
  public JdkCharClass parseCharClass(String classString) {
    return new JdkCharClass(this, classString);
  }

  /**
   * Only the pattern's source string is used, so flags given to Pattern.compile are not carried
   * over.
   */
  public JdkRegex fromPattern(Pattern pattern) {
    if (pattern == null) {
      throw new NullPointerException("pattern");
    }
    return parseRegex(pattern.toString());
  }

  /**
   * The same list serves literals and bracket classes. Extra punctuation such as ',' or ':' is
   * harmless to escape because Java reads a backslash before a non-alphabetic character as that
   * character itself.
   */
  boolean needsEscape(char c) {
    switch (c) {
    case '\\':
    case '^':
    case '$':
    case '.':
    case '[':
    case '?':
    case '*':
    case '+':
    case '(':
    case ')':
    case '{':
    case '}':
    case '|':
    case ':':
    case '!':
    case '<':
    case '=':
    case '>':
    case '-':
    case '&':
    case ',':
    case ']':
      return true;
    default:
      return false;
    }
  }

  /**
   * Returns a new builder each call; an empty input yields empty text. Example: a.b becomes a\.b.
   */
  CharSequence escapeLiteral(CharSequence literal) {
    assert literal != null;
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < literal.length(); i++) {
      char lc = literal.charAt(i);
      if (needsEscape(lc)) {
        stringBuilder.append('\\');
      }
      stringBuilder.append(lc);
    }
    return stringBuilder;
  }

  @Override
  public JdkRegex literal(CharSequence literal) {
    if (literal == null) {
      throw new NullPointerException("literal");
    }
    StringBuilder stringBuilder = new StringBuilder();
    // The non-capturing group makes the literal act as one unit, so a quantifier added later
    // covers the whole text: literal("ab") gives (?:ab).
    stringBuilder.append("(?:");
    stringBuilder.append(escapeLiteral(literal));
    stringBuilder.append(')');
    return parseRegex(stringBuilder.toString());
  }

  @Override
  public JdkRegex sequence(Regex... regs) {
    if (regs == null) {
      throw new NullPointerException("regexes");
    }
    StringBuilder stringBuilder = new StringBuilder();
    // Operands are concatenated inside one non-capturing group; an empty array gives (?:), which
    // matches the empty string.
    stringBuilder.append("(?:");
    for (Regex regex : regs) {
      stringBuilder.append(regex.toString());
    }
    stringBuilder.append(')');
    return parseRegex(stringBuilder.toString());
  }

  @Override
  public JdkRegex or(Regex... regs) {
    if (regs == null) {
      throw new NullPointerException("regexes");
    }
    StringBuilder stringBuilder = new StringBuilder();
    // Alternatives are joined with '|' and enclosed so the alternation does not spread into
    // surrounding text: operands a and b give (?:a|b).
    stringBuilder.append("(?:");
    boolean first = true;
    for (Regex regex : regs) {
      if (!first) {
        stringBuilder.append('|');
      }
      stringBuilder.append(regex);
      first = false;
    }
    stringBuilder.append(')');
    return parseRegex(stringBuilder.toString());
  }

  @Override
  public JdkRegex backReference(int group) {
    // Group numbers start at 1; group 0 is the whole match and cannot be back-referenced.
    if (group <= 0) {
      throw new IllegalArgumentException("group <= 0");
    }
    StringBuilder stringBuilder = new StringBuilder();
    // Enclosing \3 as (?:\3) stops a digit that follows later from being read as part of the group
    // number.
    stringBuilder.append("(?:\\").append(group).append(')');
    return parseRegex(stringBuilder.toString());
  }

  public JdkRegex enableDirective(Flag... flags) {
    StringBuilder stringBuilder = new StringBuilder();
    // Emits a bare inline flag such as (?im) for CASE_INSENSITIVE and MULTILINE. Java applies it
    // up to the end of the enclosing group, so inside a sequence it affects only the operands
    // after it.
    stringBuilder.append('(').append('?');
    for (Flag f : flags) {
      stringBuilder.append(getFlagChar(f));
    }
    stringBuilder.append(')');
    return parseRegex(stringBuilder.toString());
  }

  public JdkRegex disableDirective(Flag... flags) {
    StringBuilder stringBuilder = new StringBuilder();
    // Same layout with '-' after '?', so (?-i) turns case-insensitive matching off from this
    // point.
    stringBuilder.append('(').append('?').append('-');
    for (Flag f : flags) {
      stringBuilder.append(getFlagChar(f));
    }
    stringBuilder.append(')');
    return parseRegex(stringBuilder.toString());
  }

  /**
   * Accepts only the six letters that getFlagChar can return.
   */
  void validateFlag(char flag) {
    switch (flag) {
    case 'i':
    case 'd':
    case 'm':
    case 's':
    case 'u':
    case 'x':
      break;
    default:
      throw new IllegalArgumentException("flag");
    }
  }

  /**
   * Maps each Flag to its Java inline letter; null throws NullPointerException and any other
   * constant throws IllegalArgumentException.
   */
  char getFlagChar(Flag flag) {
    if (flag == null) {
      throw new NullPointerException("flag");
    }
    switch (flag) {
    case CASE_INSENSITIVE:
      return 'i';
    case UNIX_LINES:
      return 'd';
    case MULTILINE:
      return 'm';
    case DOTALL:
      return 's';
    case UNICODE_CASE:
      return 'u';
    case COMMENTS:
      return 'x';
    default:
      throw new IllegalArgumentException("flag");
    }
  }

  @Override
  public JdkCharClass characters(
      CharSequence characters, boolean negated) {
    if (characters == null) {
      throw new NullPointerException("characters");
    }
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append('[');
    // Every character is escaped, so characters("a-z") gives [a\-z], which matches three
    // characters rather than a range; negated adds a leading ^.
    if (negated) {
      stringBuilder.append('^');
    }
    stringBuilder.append(escapeLiteral(characters));
    stringBuilder.append(']');
    return parseCharClass(stringBuilder.toString());
  }

  @Override
  public JdkCharClass characters(CharSequence characters) {
    return characters(characters, false);
  }

  @Override
  public JdkCharClass negate(CharClass charClass) {
    if (charClass == null) {
      throw new NullPointerException("charClass");
    }
    // Nests the operand's string form in a negated class; an operand written [abc] gives [^[abc]].
    return parseCharClass("[^" + charClass.toString() + ']');
  }

  @Override
  public JdkCharClass union(CharClass... operands) {
    if (operands == null) {
      throw new NullPointerException("operands");
    }

    StringBuilder stringBuilder = new StringBuilder();
    // Java reads adjacent classes inside brackets as their union: [a-c] and [x-z] give
    // [[a-c][x-z]].
    stringBuilder.append('[');
    for (CharClass operand : operands) {
      stringBuilder.append(operand.toString());
    }
    stringBuilder.append(']');
    return parseCharClass(stringBuilder.toString());
  }

  @Override
  public JdkCharClass intersection(CharClass... operands) {
    if (operands == null) {
      throw new NullPointerException("operands");
    }
    StringBuilder stringBuilder = new StringBuilder();
    // Operands are joined with &&, so [a-z] and [^aeiou] give [[a-z]&&[^aeiou]].
    stringBuilder.append('[');
    boolean first = true;
    for (CharClass operand : operands) {
      if (!first) {
        stringBuilder.append("&&");
      }
      stringBuilder.append(operand.toString());
      first = false;
    }
    stringBuilder.append(']');
    return parseCharClass(stringBuilder.toString());
  }

  @Override
  public JdkCharClass range(char first, char last, boolean negated) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append('[');
    if (negated) {
      stringBuilder.append('^');
    }
    // Each endpoint is escaped on its own, so range('!', '-') gives [\!-\-]; the order of first
    // and last is not checked here.
    if (needsEscape(first)) {
      stringBuilder.append('\\');
    }
    stringBuilder.append(first);
    stringBuilder.append('-');
    if (needsEscape(last)) {
      stringBuilder.append('\\');
    }
    stringBuilder.append(last);
    stringBuilder.append(']');
    return parseCharClass(stringBuilder.toString());
  }

  @Override
  public JdkCharClass range(char first, char last) {
    return range(first, last, false);
  }

  public JdkCharClass unicodeBlock(String blockName) {
    // just to throw exception for invalid names.
    Character.UnicodeBlock.forName(blockName);
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("\\p{In").append(blockName).append('}');
    return parseCharClass(stringBuilder.toString());
  }

  public JdkCharClass notUnicodeBlock(String blockName) {
    // Same name check as unicodeBlock, which throws for unknown or null names; \P is the negated
    // form, so "Greek" gives \P{InGreek}.
    Character.UnicodeBlock.forName(blockName);
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("\\P{In").append(blockName).append('}');
    return parseCharClass(stringBuilder.toString());
  }

  @Override
  public JdkCharClass unicodeCategory(String categoryName) {
    if (categoryName == null) {
      throw new NullPointerException("category");
    }
    // Only codes in UNICODE_CATEGORIES pass, for example Lu gives \p{IsLu}; a null name is
    // rejected first with NullPointerException.
    if (!UNICODE_CATEGORIES.contains(categoryName)) {
      throw new IllegalArgumentException("category");
    }
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("\\p{Is").append(categoryName).append('}');
    return parseCharClass(stringBuilder.toString());
  }

  @Override
  public JdkCharClass notUnicodeCategory(String categoryName) {
    if (categoryName == null) {
      throw new NullPointerException("category");
    }
    // Same checks as unicodeCategory; \P{IsLu} matches every character outside that category.
    if (!UNICODE_CATEGORIES.contains(categoryName)) {
      throw new IllegalArgumentException("category");
    }
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("\\P{Is").append(categoryName).append('}');
    return parseCharClass(stringBuilder.toString());
  }

  /**
   * Obtains a pattern for implementation purposes.
   */
  Pattern toPattern(JdkRegex regex) {
    // getUnchecked compiles on first use of a string; a PatternSyntaxException from
    // Pattern.compile reaches the caller wrapped in Guava's UncheckedExecutionException.
    return cache.getUnchecked(regex.toString());
  }
}
