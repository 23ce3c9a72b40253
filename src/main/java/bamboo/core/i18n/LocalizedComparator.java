/*
 * Orders Localizable objects by their text in the injected locale, using a locale-aware string
 * comparator; null objects sort first.
 */
package bamboo.core.i18n;

import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;

import com.google.inject.Inject;

import java.util.Comparator;
import java.util.Locale;

public class LocalizedComparator implements Comparator<Localizable> {
    
    
    private Locale locale;
    private Comparator<String> stringComparator;
    
    
    LocalizedComparator() { }
    
    
    /**
     * Guice calls this after construction. Both fields stay null until it runs, so compare needs
     * injection first.
     */
    @Inject
    void injectLocale(Locale locale) {
    	this.locale = locale;
        stringComparator = StringHelpers.getComparator(locale); 
    }


    
    
    @Override
    public int compare(Localizable object1, Localizable object2) {
        return Safe.compare(toString(object1), toString(object2), stringComparator);
    }
    
    
    private String toString(Localizable object) {
        return object == null ? null : object.toString(locale);
    }
}
