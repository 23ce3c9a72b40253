/*
 * Checks message lookup, formatting by type, price formatting and geography against an injector
 * built from the test module plus a BundleModule with a CSV bundle and an XHTML bundle. The
 * current locale lives in the injected LocaleProvider, which locale() sets. Every
 * MessageFormatting, Formatting and Geography result therefore follows whichever locale the test
 * set last, and each test sets one before its first assertion.
 */
package bamboo.core.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bamboo.core.helpers.JsonHelpers;
import bamboo.meta.ConverterException;
import bamboo.test.BambooTestModule;
import bamboo.test.LocaleProvider;
import bamboo.time.Timestamp;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.text.Collator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** Messages, formatting by type and geography, from an injector as a caller builds one. */
public class I18nTest {

    /**
     * Keys from both bundles are looked up through the single MessageFormatting, as the checks of
     * both "Inbox" and "welcome" show; the CSV file is read as UTF-8 so that umlauts in the German
     * texts survive.
     */
    private final Injector injector = Guice.createInjector(new BambooTestModule(), new BundleModule() {
        @Override
        protected void configureBundles() {
            bindCsvBundle("i18n/messages.csv", "UTF-8", ';', 0);
            bindXhtmlBundle("i18n/pages", 0);
        }
    });
    private final MessageFormatting messages = injector.getInstance(MessageFormatting.class);
    private final Formatting formatting = injector.getInstance(Formatting.class);

    /**
     * Changes the shared LocaleProvider, so the results of later formatter calls follow this
     * locale.
     */
    private void locale(Locale locale) {
        injector.getInstance(LocaleProvider.class).set(locale);
    }

    @Test
    public void messagesFromCsvAndXhtmlBundles() {
        locale(Locale.ENGLISH);
        assertEquals("3 new messages for Ann", messages.format("Inbox", 3, "Ann"));
        assertEquals("<b>Welcome</b>, Ann", messages.format("welcome", "Ann"));
        locale(Locale.GERMAN);
        assertEquals("3 neue Nachrichten für Ann", messages.format("Inbox", 3, "Ann"));
        assertEquals("<b>Willkommen</b>, Ann", messages.format("welcome", "Ann"));
        // The supported locales are exactly the two that the bundles provide.
        assertEquals(new HashSet<Locale>(Arrays.asList(Locale.ENGLISH, Locale.GERMAN)),
                injector.getInstance(LocaleSupport.class).getSupportedLocales());
    }

    @Test
    public void zeroAndSingularVariantsAndMissingKeys() {
        locale(Locale.ENGLISH);
        // The count argument selects the message variant: 0 gives the "No" form, 1 the singular
        // form and 3 the plural form.
        assertEquals("No new messages for Ann", messages.format("Inbox", 0, "Ann"));
        assertEquals("One new message for Ann", messages.format("Inbox", 1, "Ann"));
        // a missing argument counts as zero
        assertEquals("No new messages for ", messages.format("Inbox"));
        // An unknown key is rendered as the key between "???" markers rather than throwing.
        assertEquals("??? Outbox ???", messages.format("Outbox"));
        // a language that no bundle has
        locale(Locale.FRENCH);
        // The same happens when the locale has no bundle, even for a key that exists in other
        // languages.
        assertEquals("??? Inbox ???", messages.format("Inbox", 2, "Ann"));
    }

    @Test
    public void formattingByType() {
        locale(Locale.GERMAN);
        assertEquals("2.000.000", formatting.format(2000000));
        assertEquals("ja", formatting.format(Boolean.TRUE));
        // An enum constant is formatted through its message, with the missing argument left empty;
        // passing "x" fills the placeholder.
        assertEquals("Nicht lesbar: ", formatting.format(ConverterException.Type.PARSE_ERROR));
        assertEquals("Nicht lesbar: x", messages.format(ConverterException.Type.PARSE_ERROR, "x"));
        // An exception is formatted from its type's message, with its own text as the argument.
        assertEquals("Nicht lesbar: kaputt", formatting.format(new ConverterException(ConverterException.Type.PARSE_ERROR, "kaputt")));
        // A Message carries a key and arguments, so it formats like messages.format; here it uses
        // the German singular.
        assertEquals("Eine neue Nachricht für Ann", formatting.format(new Message("Inbox", 1, "Ann")));
        assertEquals("{\"a\":1}", formatting.format(JsonHelpers.parse("{a:1}")));
        String dateTime = formatting.format(new Timestamp("2008-12-17T09:45:00+05:45"));
        // Only the day, month, year and time of day are checked, in German order.
        assertTrue(dateTime, dateTime.contains("17.12.2008") && dateTime.contains("09:45"));
        // several values are joined, empty ones dropped
        assertEquals("1, x", formatting.format(1, null, "x"));
        locale(Locale.ENGLISH);
        assertEquals("2,000,000", formatting.format(2000000));
    }

    @Test
    public void prices() {
        PriceFormatting prices = injector.getInstance(PriceFormatting.class);
        locale(Locale.GERMAN);
        // The currency symbol comes before the amount, and the decimal separator follows the
        // German locale.
        assertEquals("\u20AC3,50", prices.format(3.5, "EUR"));
        locale(Locale.US);
        assertEquals("$3.50", prices.format(3.5, "USD"));
        // An unknown currency code gives the bare amount with two decimals.
        assertEquals("3.50", prices.format(3.5, "XYZ"));
        // A null amount yields null.
        assertNull(prices.format(null, "EUR"));
    }

    @Test
    public void geographyLocalizedAndSorted() {
        locale(Locale.GERMAN);
        Geography geography = injector.getInstance(Geography.class);
        assertEquals("Deutschland", geography.getCountryName("DE"));
        assertEquals("Europa", geography.getCountry("FR").getContinent().toString(Locale.GERMAN));
        // The continent name follows the locale passed to toString, not the current one.
        assertEquals("Europe", geography.getCountry("FR").getContinent().toString(Locale.FRENCH));
        assertEquals("Französisch", geography.getLanguageName("fr"));
        // An unknown country code gives null.
        assertNull(geography.getCountryName("XX"));
        List<Continent> continents = geography.getContinents();
        assertEquals(7, continents.size());
        // Formatting a Continent gives its localized name, and the first continent in the list is
        // Africa.
        assertEquals("Afrika", formatting.format(continents.get(0)));
        Collator collator = Collator.getInstance(Locale.GERMAN);
        List<Country> europe = geography.getCountry("DE").getContinent().getCountries();
        // Countries of a continent come in the order the German collator gives their German names.
        for (int i = 1; i < europe.size(); i++)
            assertTrue(collator.compare(europe.get(i - 1).toString(Locale.GERMAN), europe.get(i).toString(Locale.GERMAN)) <= 0);
        // Countries and codes correspond one to one.
        assertEquals(geography.getCountries().size(), geography.getCountryCodes().size());
    }
}
