/*
 * Maps value types to nested singleton formatters so that a Formatting instance can turn numbers,
 * booleans, enums, times, JSON, messages, typed exceptions, countries and continents into text.
 * Each formatter either reads the current locale through an injected Provider<Locale> at call time
 * or hands the value to MessageFormatting, TimeFormatting or JsonHelpers. The main method builds
 * an injector from the command-line and German modules and prints one formatted integer as a demo.
 */
package bamboo.core.i18n.imp;

import bamboo.core.BambooModules;
import bamboo.core.TypedException;
import bamboo.core.helpers.JsonHelpers;
import bamboo.core.i18n.Continent;
import bamboo.core.i18n.Country;
import bamboo.core.i18n.FormatterModule;
import bamboo.core.i18n.Formatting;
import bamboo.core.i18n.Localizable;
import bamboo.core.i18n.Message;
import bamboo.core.i18n.MessageFormatting;
import bamboo.time.TimeFormatting;
import bamboo.time.Timestamp;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class StandardFormatterModule extends FormatterModule {

    @Override
    protected void configureFormatters() {
        // String is bound through bindToDefaultFormatter instead of to one of the nested
        // formatters.
        bindToDefaultFormatter(String.class);
        // The five numeric types share NumberFormatter, which is declared over Number, so they all
        // follow the same locale grouping and decimal rules.
        bindFormatter(Integer.class).to(NumberFormatter.class);
        bindFormatter(Long.class).to(NumberFormatter.class);
        bindFormatter(Double.class).to(NumberFormatter.class);
        bindFormatter(Float.class).to(NumberFormatter.class);
        bindFormatter(BigDecimal.class).to(NumberFormatter.class);
        bindFormatter(Boolean.class).to(BooleanFormatter.class);
        bindFormatter(Enum.class).to(EnumFormatter.class);
        bindFormatter(Timestamp.class).to(TimestampFormatter.class);
        bindFormatter(Calendar.class).to(CalendarFormatter.class);
        bindFormatter(JSONObject.class).to(JsonFormatter.class);
        bindFormatter(Message.class).to(MessageFormatter.class);
        bindFormatter(TypedException.class).to(TypedExceptionFormatter.class);
        bindFormatter(Country.class).to(CountryFormatter.class);
        bindFormatter(Continent.class).to(ContinentFormatter.class);
    }


    public static void main(String[] args) {
        // The locale used in the printed result comes from whatever the GERMAN module binds.
        Injector injector = Guice.createInjector(BambooModules.COMMAND_LINE, BambooModules.GERMAN);
        Formatting formatting = injector.getInstance(Formatting.class);
        System.out.println(formatting.format(Integer.valueOf(2000000)));
    }

    @Singleton
    static class BooleanFormatter implements Formatter<Boolean> {

        @Inject
        private MessageFormatting messageFormatting;

        @Override
        public String format(Boolean object) {
            // The key is built from the value, so true gives the key "Boolean.true" and a null
            // argument gives "Boolean.null".
            return messageFormatting.format("Boolean." + object);
        }
    }

    @Singleton
    static class CalendarFormatter implements Formatter<Calendar> {

        @Inject
        private TimeFormatting timeFormatting;

        @Override
        public String format(Calendar calendar) {
            // The Calendar is wrapped in a Timestamp, so calendars get the same date-time style as
            // TimestampFormatter produces.
            return timeFormatting.formatDateTime(new Timestamp(calendar));
        }
    }

    @Singleton
    static class ContinentFormatter implements Formatter<Continent> {

        @Inject
        private Provider<Locale> localeProvider;

        @Override
        public String format(Continent continent) {
            // The locale is read through the provider on every call instead of being stored, so
            // this singleton follows a locale that changes between calls.
            return continent.toString(localeProvider.get());
        }
    }

    @Singleton
    static class CountryFormatter implements Formatter<Country> {

        @Inject
        private Provider<Locale> localeProvider;

        @Override
        public String format(Country country) {
            return country.toString(localeProvider.get());
        }
    }

    @Singleton
    static class EnumFormatter implements Formatter<Enum> {

        @Inject
        private MessageFormatting messageFormatting;

        @Override
        public String format(Enum object) {
            // The enum constant itself is passed to MessageFormatting, which produces the
            // localized text.
            return messageFormatting.format(object);
        }
    }

    @Singleton
    static class JsonFormatter implements Formatter<JSONObject> {

        @Override
        public String format(JSONObject json) {
            // JSON needs no locale, so serialization is left to JsonHelpers.
            return JsonHelpers.toString(json);
        }
    }

    @Singleton
    static class LocalizableFormatter implements Formatter<Localizable> {

        @Inject
        private Provider<Locale> localeProvider;

        @Override
        public String format(Localizable object) {
            return object.toString(localeProvider.get());
        }
    }

    @Singleton
    static class MessageFormatter implements Formatter<Message> {

        @Inject
        private MessageFormatting messageFormatting;

        @Override
        public String format(Message message) {
            // The message's key and parameters go straight to MessageFormatting, which supplies
            // the localized text.
            return messageFormatting.format(message.getKey(), message.getParams());
        }
    }

    @Singleton
    static class NumberFormatter implements Formatter<Number> {

        @Inject
        private Provider<Locale> localeProvider;

        @Override
        public String format(Number number) {
            // A NumberFormat instance is not thread-safe, so a new one per call keeps this
            // singleton usable from several threads; for example 2000000 becomes "2,000,000" under
            // Locale.US and "2.000.000" under Locale.GERMANY.
            return NumberFormat.getNumberInstance(localeProvider.get()).format(number);
        }
    }

    @Singleton
    static class TimestampFormatter implements Formatter<Timestamp> {

        @Inject
        private TimeFormatting timeFormatting;

        @Override
        public String format(Timestamp timestamp) {
            return timeFormatting.formatDateTime(timestamp);
        }
    }

    @Singleton
    static class TypedExceptionFormatter implements Formatter<TypedException> {

        @Inject
        private MessageFormatting messageFormatting;

        @Override
        public String format(TypedException exc) {
            // The exception's error type serves as the message key, and its parameters fill the
            // message.
            return messageFormatting.format(exc.getErrorType(), exc.getParams());
        }
    }
}
