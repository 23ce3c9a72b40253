/*
 * Runs two command-line tools through their main methods. PasswordGenerator's printed output is
 * captured by swapping System.out. CsvToStringResource turns a UTF-16 tab-separated sheet into one
 * strings.xml per language column.
 */
package beet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beet.android.i18n.CsvToStringResource;
import beet.android.service.PasswordGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void passwordGeneratorPrintsHundredPasswords() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on. System.out is restored in finally, so a failure does not leave later
        // output captured.
        System.setOut(new PrintStream(printed, true));
        try {
            PasswordGenerator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the final newline so it does not count as an empty line. Each line is trimmed
        // again, in case it ends in a carriage return.
        String[] lines = printed.toString().trim().split("\n");
        assertEquals(100, lines.length);
        for (String line : lines)
            assertTrue(line, line.trim().length() >= 8);
    }

    @Test
    public void csvToStringResourceWritesOneFilePerLanguage() throws Exception {
        File csv = folder.newFile("i18n.txt");
        // A header row of key, comment and one column per language. en is written to values and de
        // to values-de.
        Files.write(csv.toPath(), "key\tcomment\ten\tde\nSwitch.On\t\tSay \"hi\", it's on\tGr\u00fcn\n".getBytes(StandardCharsets.UTF_16));
        String values = folder.getRoot() + "/values";
        CsvToStringResource.main(new String[] {csv.getPath(), values});
        // Expects the dot in the key to become an underscore, and double quotes and apostrophes to
        // be escaped with a backslash, as Android string resources need.
        assertTrue(read(values + "/strings.xml").contains("<string name=\"Switch_On\">Say \\\"hi\\\", it\\'s on</string>"));
        assertTrue(read(values + "-de/strings.xml").contains("<string name=\"Switch_On\">Gr\u00fcn</string>"));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
