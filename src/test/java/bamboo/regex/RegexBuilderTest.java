/*
 * Tests JdkRegexBuilder, which composes Regex values from literals, parsed fragments,
 * alternatives, back-references and flag directives, and composes CharClass values from ranges,
 * character lists, unions, intersections, negations and Unicode categories. Each value is checked
 * with matches on whole strings. Bad arguments, such as a category name containing regex syntax or
 * back-reference 0, must raise IllegalArgumentException.
 */
package bamboo.regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bamboo.regex.jdk.JdkRegexBuilder;

import org.junit.Test;

public class RegexBuilderTest {

    private final JdkRegexBuilder b = new JdkRegexBuilder();

    @Test
    public void buildAndMatch() {
        // a version like "v1.2" or "V10.0-beta"
        Regex version = b.sequence(b.characters("vV"), b.parseRegex("\\d+"), b.literal("."), b.parseRegex("\\d+"),
                b.or(b.literal("-beta"), b.parseRegex("")));
        assertTrue(version.matches("v1.2"));
        assertTrue(version.matches("V10.0-beta"));
        assertFalse(version.matches("v1x2"));
        assertFalse(version.matches("w1.2"));

        // backReference(1) must repeat whatever group 1 of "(a|b)" matched, so "bb" matches and
        // "ab" does not.
        assertTrue(b.sequence(b.parseRegex("(a|b)"), b.backReference(1)).matches("bb"));
        assertFalse(b.sequence(b.parseRegex("(a|b)"), b.backReference(1)).matches("ab"));
        // The directive placed first in the sequence makes the literal after it match
        // case-insensitively.
        assertTrue(b.sequence(b.enableDirective(RegexBuilder.Flag.CASE_INSENSITIVE), b.literal("abc")).matches("ABC"));
    }

    @Test
    public void characterClasses() {
        CharClass lower = b.range('a', 'z');
        CharClass vowels = b.characters("aeiou");
        // Lower-case letters minus vowels: "k" is in, "e" is a vowel, and "K" is outside a to z.
        CharClass consonants = b.intersection(lower, b.negate(vowels));
        assertTrue(consonants.matches("k"));
        assertFalse(consonants.matches("e"));
        assertFalse(consonants.matches("K"));
        assertTrue(b.union(b.range('0', '9'), vowels).matches("7"));
        // special characters are literal inside a class: "a-z" is three characters
        assertTrue(b.characters("a-z").matches("-"));
        assertFalse(b.characters("a-z").matches("m"));
        assertTrue(b.characters("^]", false).matches("]"));
        assertFalse(b.range('a', 'c', true).matches("b"));
        assertTrue(b.unicodeCategory("Lu").matches("\u00c4"));
        assertTrue(b.notUnicodeCategory("Lu").matches("\u00e4"));
        try {
            // The category name carries "}|.*"; the builder is expected to reject it rather than
            // accept it as a category.
            b.unicodeCategory("Lu}|.*");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            b.backReference(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The literal escapes '.' and '*' and wraps them in a non-capturing group, so it can be
        // joined with other parts without shifting group numbers.
        assertEquals("(?:a\\.b\\*)", b.literal("a.b*").toString());
    }
}
