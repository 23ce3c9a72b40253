/*
 * Lookup service for continents, countries and languages keyed by string codes. It provides names
 * and locales per code and sorts code lists in place. Guice falls back to GeographyImp when
 * nothing else is bound.
 */
package bamboo.core.i18n;

import bamboo.core.i18n.imp.GeographyImp;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.Locale;
import java.util.Set;

@ImplementedBy(GeographyImp.class)
public interface Geography {

    
    List<Continent> getContinents();
    
    List<Country> getCountries();
    
    List<String> getCountryCodes();
    
    Country getCountry(String countryCode);
    
    Set<String> getCountriesByLanguage(String languageCode);

    
    List<String> getLanguageCodes();
    
    String getLanguageName(String languageCode);
    
    String getNativeLanguageName(String languageCode);
    
    Locale getLocaleByLanguage(String languageCode);

    
    String getCountryName(String countryCode);
    
    
    /**
     * Sorts the given list itself and returns nothing.
     */
    void sortCountryCodes(List<String> countryCodes);
    
    
    void sortLanguageCodes(List<String> languageCodes);
    
}
