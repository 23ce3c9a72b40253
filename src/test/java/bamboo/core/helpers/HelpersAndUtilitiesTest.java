/*
 * Covers the static helpers for strings, safe conversion, JSON, XML, IO and reflection, and the
 * util classes for compression, CSV, substring search, signing, naming, memoizing and pooling,
 * each with concrete inputs and expected outputs. The tests are independent: each one builds its
 * own objects. Person with its Named interface serves only as a bean for the reflection path
 * "friend.name".
 */
package bamboo.core.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bamboo.core.util.Compressor;
import bamboo.core.util.CsvDocComposer;
import bamboo.core.util.Memoizer;
import bamboo.core.util.NameMaker;
import bamboo.core.util.Pool;
import bamboo.core.util.SignatureHelper;
import bamboo.core.util.Substring;
import bamboo.meta.ConverterException;
import bamboo.test.HelpersTest;

import com.google.common.base.Function;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class HelpersAndUtilitiesTest {

    public interface Named {
        String getName();
    }

    /**
     * Holds a nested Person, so dotted property paths can step through getFriend to the inner
     * name.
     */
    public static class Person implements Named {
        private Person friend;
        private String name;
        public Person getFriend() { return friend; }
        public void setFriend(Person friend) { this.friend = friend; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    @Test
    public void stringHelpers() {
        assertEquals("ParseError", StringHelpers.changeToLowerCaseConvention("PARSE_ERROR", true));
        // "mehr sage ich dazu jetzt" is 24 characters, and with "..." it makes 27; adding " nicht"
        // would exceed the 30-character limit, so the cut falls at that word boundary.
        assertEquals("mehr sage ich dazu jetzt...", StringHelpers.restrict("mehr sage ich dazu jetzt nicht mehr heute", 30, false, Locale.GERMAN));
        // Text shorter than the limit comes back unchanged.
        assertEquals("abc", StringHelpers.restrict("abc", 30, false, Locale.GERMAN));
        // With the flag set to true, the result for the multi-byte test string is exactly 10
        // characters long.
        assertEquals(10, StringHelpers.restrict(HelpersTest.provideUtfTestString(), 10, true, Locale.JAPANESE).length());
        assertEquals("Abc", StringHelpers.ucFirst("abc"));
        assertEquals("", StringHelpers.safeToString(null));
        // Nested arrays are rendered element by element rather than as array identity strings.
        assertEquals("[a, [1, 2]]", StringHelpers.safeToString(new Object[] {"a", new Integer[] {1, 2}}));
        // null splits to an empty array, not to null.
        assertEquals(0, StringHelpers.split(null, ",").length);
        String text = "\u00e4 & b/c=d";
        // encode and decode must round-trip a non-ASCII character and the URL-reserved "&", "/"
        // and "=".
        assertEquals(text, StringHelpers.decode(StringHelpers.encode(text)));
        List<String> words = Arrays.asList("Zebra", "\u00c4pfel", "Birne");
        // The German comparator sorts "Äpfel" among the A words, before "Birne"; plain char
        // ordering would put Ä after "Zebra".
        Collections.sort(words, StringHelpers.getComparator(Locale.GERMAN));
        assertEquals(Arrays.asList("\u00c4pfel", "Birne", "Zebra"), words);
    }

    @Test
    public void safeConversions() {
        assertEquals(42, Safe.toInt("42", 0));
        // The leading space makes parsing fail, so the default 7 is returned.
        assertEquals(7, Safe.toInt(" 42", 7));
        // A double is truncated, so 3.9 gives 3.
        assertEquals(3, Safe.toInt(3.9, 0));
        assertEquals(ConverterException.Type.PARSE_ERROR, Safe.valueOf("PARSE_ERROR", ConverterException.Type.UNKNOWN_FORMAT));
        // An unknown enum name falls back to the given default.
        assertEquals(ConverterException.Type.UNKNOWN_FORMAT, Safe.valueOf("nope", ConverterException.Type.UNKNOWN_FORMAT));
        // null sorts before any non-null value.
        assertTrue(Safe.compare(null, "a") < 0);
        assertTrue(Safe.equals(null, null));
    }

    @Test
    public void jsonXmlIoAndReflection() throws Exception {
        // The parser accepts unquoted keys, single quotes and block comments.
        JSONObject json = JsonHelpers.parse("{a:'x', /* comment */ b:[1,null,{c:true}]}");
        JsonHelpers.deepPut(json, "d.e", 3);
        assertEquals(3, JsonHelpers.deepOpt(json, "d.e"));
        assertEquals(true, JsonHelpers.deepOpt(json.getJSONArray("b").getJSONObject(2), "c"));
        // Descending into a string value ("a" holds "x") gives null.
        assertNull(JsonHelpers.deepOpt(json, "a.e"));
        assertEquals(json.toString(), JsonHelpers.parse(JsonHelpers.toString(json)).toString());
        // deepToMap flattens nested objects into dotted keys.
        assertEquals(3, JsonHelpers.deepToMap(json).get("d.e"));

        assertEquals("root", XmlHelpers.parse("<root><a/></root>").getDocumentElement().getTagName());
        // The declared ISO-8859-1 encoding is honored, so é comes back as one character.
        assertEquals("\u00e9", XmlHelpers.parse("<?xml version='1.0' encoding='ISO-8859-1'?><a>\u00e9</a>").getDocumentElement().getTextContent());

        byte[] bytes = "hello world".getBytes("UTF-8");
        assertEquals("hello world", IoHelpers.read(new ByteArrayInputStream(bytes)));
        // The second argument does not cap the result: all 11 bytes come back.
        assertEquals(11, IoHelpers.readBytes(new ByteArrayInputStream(bytes), 5).length);
        // a network stream: nothing buffered yet, and each read returns fewer bytes than asked for
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(bytes)) {
            public int available() { return 0; }
            public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 3)); }
        };
        // Each read here yields at most 3 bytes and available() reports 0, so the full text only
        // comes back if readBytes loops until end of stream.
        assertEquals("hello world", new String(IoHelpers.readBytes(slow), "UTF-8"));

        Person person = new Person();
        person.setFriend(new Person());
        ReflectionHelpers.setValue(person, "friend.name", "Bob");
        assertEquals("Bob", ReflectionHelpers.getValue(person, "friend.name"));
        assertEquals(String.class, ReflectionHelpers.getPropertyType(Person.class, "friend.name"));
    }

    @Test
    public void utilities() {
        String text = HelpersTest.provideUtfTestString() + " repeated repeated repeated repeated";
        Compressor compressor = new Compressor();
        assertEquals(text, compressor.decompress(compressor.compress(text)));

        assertEquals("a;\"b;c\";\"say \"\"hi\"\"\";;\r\n",
                new CsvDocComposer().get().put("a").put("b;c").put("say \"hi\"").put(null).newLine().toString());

        // Each non-overlapping occurrence of "ab" is replaced, so "xabyab" becomes "x-y-".
        assertEquals("x-y-", new Substring("ab").replace("xabyab", "-"));
        assertEquals(3, new Substring("ab").indexIn("xxxab"));
        // The index counts characters, not bytes: the two-character pattern starts at position 1.
        assertEquals(1, new Substring("\u00fc\u03b1").indexIn("x\u00fc\u03b1"));

        // the parameters are signed sorted by name: HMAC-SHA256 of "a=1&msg=x" with the key "key"
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("msg", "x");
        params.put("a", "1");
        assertEquals("/tlrmVkqKuwKOaKyQ9Qu3ZvcpOc7opl+QvceEpMH14g=", new SignatureHelper().sign(params, SignatureHelper.HMAC_SHA256_ALGORITHM, "key"));
        // A single value containing "&msg=x" must not reproduce the signature of the two separate
        // parameters.
        java.util.Map<String, String> forged = Collections.singletonMap("a", "1&msg=x");
        assertFalse(new SignatureHelper().sign(forged, SignatureHelper.HMAC_SHA256_ALGORITHM, "key").equals("/tlrmVkqKuwKOaKyQ9Qu3ZvcpOc7opl+QvceEpMH14g="));

        NameMaker names = new NameMaker();
        // The name is transliterated (ö to oe, ü to ue, ß to ss), lowercased, stripped of
        // punctuation and joined with underscores. The tester reports "schoene_gruesse" as taken,
        // so the suffix "_2" makes it unique.
        assertEquals("schoene_gruesse_2", names.seoOptimizeAndMakeUnique("Sch\u00f6ne Gr\u00fc\u00dfe!", new NameMaker.NameTester() {
            public boolean existsName(String name) {
                return name.equals("schoene_gruesse");
            }
        }));

        final int[] created = {0};
        // create runs on the first get only; the second get returns the stored value.
        Memoizer<String> memo = new Memoizer<String>() {
            public String create() {
                created[0]++;
                return "once";
            }
        };
        assertEquals("once", memo.get());
        assertEquals("once", memo.get());
        assertEquals(1, created[0]);

        Pool<String, StringBuilder> pool = Pool.create(new Function<String, StringBuilder>() {
            public StringBuilder apply(String key) {
                return new StringBuilder(key);
            }
        });
        // A freed object goes back under its key, so the next lease for that key returns the same
        // instance instead of calling the factory.
        StringBuilder leased = pool.lease("k");
        pool.free("k", leased);
        assertSame(leased, pool.lease("k"));
    }
}
