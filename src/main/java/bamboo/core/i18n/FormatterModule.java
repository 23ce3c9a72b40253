package bamboo.core.i18n;

import bamboo.core.helpers.Safe;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.MapBinder;

/**
 * This module registers formatters to use in pages and templates.<br>
 * Formatter is used to format or convert data model objects
 * to strings displayed to user in different locales.
 * Same formatters will be used in every component (e.g., grid) to provide
 * common data formatting.
 *
 * @see Formatting, LocaleSupport.
 */
public abstract class FormatterModule extends AbstractModule {

    /**
     * Null until configure runs, so bindFormatter works only from inside configureFormatters.
     */
    private MapBinder<Class, Formatter> mapBinder;


    /**
     * Starts registration of new formatter.
     * You have to decide what it does and declare correct data type for it.<br>
     * For example:
     *
     * <pre><code>
     * protected void configureFormatters() {
     *     // unknown type; no specific formatter declared
     *     bindToDefaultFormatter(Object.class);
     *
     *     // strings don't need formatting
     *     bindFormatter(String.class).to(DefaultFormatter.class);
     * }
     * </code></pre>
     *
     * @param clazz - formatted class
     */
    protected <T> LinkedBindingBuilder<Formatter<? super T>> bindFormatter(Class<T> clazz) {
        // Raw cast: Guice keys the map by raw Class and Formatter, so the type link between clazz
        // and its formatter is checked only by the compiler.
        return (LinkedBindingBuilder) mapBinder.addBinding(clazz);
    }


    /*
     * Binds to default formatter which calls Safe.toString() method.
     */
    protected void bindToDefaultFormatter(Class<?> clazz) {
        bindFormatter(clazz).to(DefaultFormatter.class);
    }


    /**
     * The map binder must exist before configureFormatters calls bindFormatter.
     */
    @Override
    protected final void configure() {

        // 1st step: you must initialize map binder
        mapBinder = MapBinder.newMapBinder(binder(), Class.class, Formatter.class);

        // 2nd step: now you may configure your formatters
        configureFormatters();
    }


    /**
     * Specify your custom formatters here.
     */
    protected abstract void configureFormatters();


    /**
     * One shared instance serves every class bound to the default formatter.
     */
    @Singleton
    public static class DefaultFormatter implements Formatter<Object> {
        @Override
        public String format(Object object) {
            return Safe.toString(object);
        }
    }


    /*
     * Only interface. You should build implementations on your own:
     * parse string pattern in constructor and use it in format() method.
     */
    public static interface Formatter<T> {
        String format(T object);
    }

}
