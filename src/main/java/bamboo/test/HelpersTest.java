/*
 * Exercises string, query-string, wiki-text and URL helpers by comparing fixed inputs with
 * expected outputs. testWikiSyntax also checks that control characters yield no HTML. It further
 * checks that strings containing '$' and backslashes make WikiText throw nothing.
 */
package bamboo.test;

import bamboo.core.attr.Urls;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.util.WikiText;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/** Tests helper classes. */
public class HelpersTest extends BambooTest {

  //--- Tests ------------------------------------------------------------

  public void testSplitConcat() {
    // The expected result shows that the characters in ";, " each act as separators and that the
    // surrounding blanks yield no empty items.
    assertEquals("login1; login2; login3", StringHelpers.concat(StringHelpers.split(
        " login1, login2, login3 ", ";, "), "; "));
  }  
  
  public void testReplace() {
    String test = StringHelpers.replace("bla %xyz% blu %xyz% bli %xyz%", "%xyz%", "hello");
    assertEquals("bla hello blu hello bli hello", test);
  }

  public void testEncodeDecode() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("abc", "a b c");
    params.put("kleineUmlaute", "äöüß");
    // Spaces, '/', '?', '=' and '&' must survive encoding without breaking the query syntax on the
    // way back.
    params.put("grosseUmlaute", "Ä Ö Ü /??==&");
    params.put("hoheKunst", provideUtfTestString());
    String query = StringHelpers.toQuery(params);
    assertEquals(params, StringHelpers.toParams(query));
  }

  private static String provideLocalString(String language) {
    Locale locale = new Locale(language);
    // Returns the language's name written in that language itself, which adds non-Latin scripts to
    // the round trip.
    return locale.getDisplayLanguage(locale);
  }

  public static String provideUtfTestString() {
    return "äöüßéêèÇç€" + provideLocalString("zh")  // chinesisch
      + provideLocalString("th") // thailändisch
      + provideLocalString("ar") // arabisch
      + provideLocalString("ja"); // japanisch
  }

  private static boolean isUrl(String url) {
    // matches() needs the whole string to be a URL, so any text around a URL makes it fail.
    return WikiText.URL_PATTERN.matcher(url).matches();
  }

  private static String restrict(String text, int maxChars) {
    return new WikiText(text).getText(maxChars);
  }

  public void testWikiSyntax() {
    // Let's see if the Regex group works
    assertTrue(isUrl("http://www.sample.example"));
    assertFalse(isUrl("bla://www.sample.example"));
    assertTrue(isUrl("mailto:user@sample.example"));
    assertTrue(isUrl("http://www.sample.example/test"));
    assertTrue(isUrl("http://www.sample.example/test.de"));
    assertTrue(isUrl("http://www.sample.example/test.de?a=27"));
    assertFalse(isUrl("der Link ist http://www.sample.example/test.de?a=%27<script>"));

    // Let's go crazy
    WikiText test = new WikiText("My home page is [http://www.sample.example SAMPLESITE] and my e-mail is [mailto:info@sample.example info@sample.example]", "http://www.google.com");
    // The expectation shows that only web links get rel='nofollow' and target='_blank', not mailto
    // links.
    assertEquals("My home page is <a href='http://www.sample.example' rel='nofollow' target='_blank'>SAMPLESITE</a> and my e-mail is <a href='mailto:info@sample.example'>info@sample.example</a>", test.getHtml());
    assertEquals("My home page is SAMPLESITE and my e-mail is info@sample.example", test.getText());

    // Bracketed URL without a label
    assertEquals("Yahoo is at http://www.yahoo.de.", new WikiText("Yahoo is at [http://www.yahoo.de].", null).getText());

    // Test special character in link
    WikiText dollarUrl = new WikiText("Visit Dagobert's home page @ [http://www.entenhausen.com?$$$].", null);
    // There is no assertion here; these calls only have to complete without throwing.
    dollarUrl.getText();
    dollarUrl.getHtml();

    // Test escapes
    assertEquals("&lt;&gt;&amp;", new WikiText("<>&", null).getHtml());

    // Test on mixed strings that the HTML version is as long as the text version
    // (which means that escape codes were required as needed).
    StringBuilder sb = new StringBuilder();
    sb.append(" \t\r").append("aöψå").append("9§©@®").append(":.,;%\"()={}[]\\+-~^_").append("$€£¥");
    assertEquals(sb.length(), new WikiText(sb.toString()).getHtml().length());

    // One single newline: visible response in HTML
    assertTrue(new WikiText("\n").getHtml().length() > 1);

    // Let's test that no control characters slip through
    sb.setLength(0);
    for (char i=0; i<' '; i++)
      if (i<9 || i>13) sb.append(i);
    sb.append('\177');
    assertEquals(0, new WikiText(sb.toString()).getHtml().length());

    // Try some potentially illegal characters for the escapes
    final String[] GROUPING_CHAR_VARIANTS = new String[] {
        "$", "$1", "$9", "\\$", "$$", "[http://foo.bar $]", "[http://foo.bar \\$]"
    };
    // Each variant must throw neither from the constructor nor from rendering; the failure message
    // names the variant.
    for (String s : GROUPING_CHAR_VARIANTS) {
      try {
        WikiText wt = new WikiText(s);
        wt.getHtml();
        wt.getText();
      } catch (Exception e) {
        fail("unexpected: " + e.getMessage() + " for variant '" + s + "'");
      }
    }
  }

  public void testTextRestrictChars() {
    // The expected 27 characters fit the limit of 30, whereas keeping the next word, as "mehr sage
    // ich dazu jetzt nicht...", would take 33.
    assertEquals("mehr sage ich dazu jetzt...", restrict("mehr sage ich dazu jetzt nicht mehr heute", 30));
    assertEquals("mehr sage ich dazu jetzt...", restrict("mehr sage ich dazu jetzt. jetzt gleich!", 30));
    // The expectation cuts at the existing "...", even though "mehr sage ich dazu... jetzt..."
    // would still be only 30 characters.
    assertEquals(restrict("mehr sage ich dazu... jetzt nicht mehr heute", 30), "mehr sage ich dazu...");
  }

  public void testComposer() {
    String url = Urls.url("http://www.test.de/test.html?id=1&name=%21%2F%26")
      .put("id", 2).put("test", "hamburg").get();
    // put replaces the existing id in place, appends the new test parameter at the end and keeps
    // the already encoded name value unchanged.
    assertEquals("http://www.test.de/test.html?id=2&name=%21%2F%26&test=hamburg", url);
  }
  
  //--- Test suite -------------------------------------------------------

  public static Test suite() {
    return new TestSuite(HelpersTest.class);
  }
  
  public static void main(String[] args) {
    TestRunner.run(suite());
  }
}
