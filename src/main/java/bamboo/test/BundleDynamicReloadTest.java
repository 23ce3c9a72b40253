/*
 * Checks that a CSV message bundle on disk is read again after it changes. The constructor binds
 * the bundle file through a file-system loader. The test writes the file, reads a message and
 * overwrites the file. It then expects the old text until after a pause, and the new text after
 * it. The injected LocaleProvider chooses which language column of the bundle is used.
 */
package bamboo.test;

import bamboo.core.helpers.LittleHelpers;
import bamboo.core.i18n.BundleModule;
import bamboo.core.i18n.MessageFormatting;
import bamboo.core.io.FileSystemLoaderModule;

import com.google.inject.Inject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class BundleDynamicReloadTest extends BambooTest {

  public static final String TEST_BUNDLE_FILE = "dynamicBundle.txt";
  public static final String TEST_ENCODING = "UTF-16"; // + BOM
  @Inject private LocaleProvider localeProvider;
  @Inject private MessageFormatting messageFormatting;

  public BundleDynamicReloadTest() {
    super(new BambooTestModule(), new FileSystemLoaderModule(),
        new BundleModule() {
      @Override protected void configureBundles() {
        bindCsvBundle(TEST_BUNDLE_FILE, TEST_ENCODING, ';', 5000);
      }
    });
  }

  public void testDynamicReload() throws Exception {
    // German selects the "de" column written by writeSingleLineCsvBundle.
    localeProvider.set(Locale.GERMAN);
    // write test file
    String name = TEST_BUNDLE_FILE, key = "AOU", value = "äöü";
    writeSingleLineCsvBundle(name, key, value);
    assertEquals(value, messageFormatting.format(key));
    // update test file
    String newValue = "ßßß";
    writeSingleLineCsvBundle(name, key, newValue);
    // Right after the overwrite the old value must still be served, so reloading is not instant.
    assertEquals(value, messageFormatting.format(key));
    LittleHelpers.wait(6000);
    assertEquals(newValue, messageFormatting.format(key));
  }
  
  private void writeSingleLineCsvBundle(String fileName, String key, String value)
      throws IOException {
    // The file goes to the working directory, in the same encoding and with the same ';' separator
    // that the bundle binding declares.
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(
        new FileOutputStream(fileName), TEST_ENCODING));
    writer.println("\"KEY\";\"COMMENT\";\"de\"");
    writer.println("\"" + key + "\";\"test\";\"" + value + "\"");
    writer.close();
  }
  
  public static Test suite() {
    return new TestSuite(BundleDynamicReloadTest.class);
  }
  
  public static void main(String[] args) {
    TestRunner.run(suite());
  }
}
