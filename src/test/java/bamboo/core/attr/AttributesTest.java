/*
 * Checks that Composer builds maps, JSON objects and URLs fluently, and that Decomposer reads
 * typed values back from maps, JSON, bean getters, XML documents and URLs, with defaults for
 * absent keys. Each test composes a structure and then decomposes it, so both sides must agree on
 * representation. For example, a Timestamp written into a map of strings must parse back to an
 * equal Timestamp.
 */
package bamboo.core.attr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bamboo.core.helpers.XmlHelpers;
import bamboo.time.Timestamp;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;

public class AttributesTest {

    public enum Color { RED, GREEN }

    /**
     * Read only through its getters, so beanAttributes exposes "name" and "size" as keys derived
     * from getName and getSize.
     */
    public static class Bean {
        public String getName() { return "bean"; }
        public int getSize() { return 3; }
    }

    @Test
    public void composeAndDecomposeMaps() {
        Map<String, String> map = Composer.mapOfStrings().put("count", 12).put("on", true)
                .putIfNotNull("none", null).put("when", new Timestamp("2008-12-17T09:45:00+05:45")).get();
        Decomposer.Attributes attributes = Decomposer.attributes(map);
        assertEquals(12, attributes.getInt("count", 0));
        assertEquals(7, attributes.getInt("missing", 7));
        assertTrue(attributes.isTrue("on"));
        assertFalse(attributes.isTrue("missing"));
        // getBoolean returns null for an absent key, while isTrue treats absence as false.
        assertNull(attributes.getBoolean("missing"));
        assertFalse(map.containsKey("none"));
        assertEquals(new Timestamp("2008-12-17T09:45:00+05:45"), attributes.getTime("when"));
        assertEquals(Color.GREEN, Decomposer.attributes(Composer.mapOfObjects().put("c", "GREEN").get()).getEnum("c", Color.RED));
        assertEquals(Color.RED, attributes.getEnum("missing", Color.RED));
    }

    @Test
    public void jsonBeansAndXml() throws Exception {
        // Calling append twice on one key builds a JSON array of two entries under "list".
        JSONObject json = Composer.json().put("a", 1).append("list", 1).append("list", 2).get();
        assertEquals(2, json.getJSONArray("list").length());
        Decomposer.Attributes attributes = Decomposer.attributes(json);
        assertEquals(1, attributes.getInt("a", 0));
        int sum = 0;
        // iterate converts each array element to Integer, so the loop sums 1 + 2 = 3.
        for (Integer i : attributes.iterate("list", Integer.class))
            sum += i;
        assertEquals(3, sum);

        assertEquals("bean", Decomposer.beanAttributes(new Bean()).getString("name"));
        assertEquals(3, Decomposer.beanAttributes(new Bean()).getInt("size", 0));
        // The same getter value reads as int 3 and as the string "3".
        assertEquals("3", Decomposer.beanAttributes(new Bean()).getString("size"));

        Document doc = XmlHelpers.parse("<root><item id='a'>x</item><item id='b'>y</item><one><two>z</two></one></root>");
        Decomposer.Attributes xml = Decomposer.attributes(doc);
        assertEquals("z", xml.getString("one.two"));
        // "one.two" descends through child elements, "item[1]" picks the second item counting from
        // zero, and ".id" reads its attribute; without an index, "item.id" yields null.
        assertEquals("b", xml.getString("item[1].id"));
        assertEquals("y", xml.getString("item[1]"));
        assertNull(xml.getString("item.id"));
    }

    @Test
    public void urls() {
        Urls.UrlAttributes url = Urls.decompose("http://www.test.example:8080/a/b.html?id=1&name=%21#frag");
        assertEquals("http", url.getProtocol());
        assertEquals("www.test.example", url.getDomain());
        assertEquals(8080, url.getPort());
        // The https URL names no port, so getPort falls back to 443.
        assertEquals(443, Urls.decompose("https://x.example/p").getPort());
        assertEquals("/a/b.html", url.getPath());
        assertEquals("frag", url.getFragment());
        // The query value "%21" is percent-decoded to "!".
        assertEquals("!", url.getString("name"));
        assertEquals(1, url.getInt("id", 0));
        // When building, the space in "a b" is encoded as "+" in the query.
        assertEquals("https://x.example/p?q=a+b", Urls.url().protocol("https").domain("x.example").path("/p").put("q", "a b").get());
    }
}
