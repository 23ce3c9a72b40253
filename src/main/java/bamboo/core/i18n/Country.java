package bamboo.core.i18n;

import java.util.Locale;

/**
 * A country with its ISO codes and a name rendered per locale.
 */
public interface Country extends Localizable {
    
    /**
     * ISO alpha-2 code: "US" for United States, "RU" for Russian Federation
     */
    String getIso2Code();
    
    /**
     * ISO alpha-3 code: "USA" for United States, "RUS" for Russian Federation
     */
    String getIso3Code();
    
    /**
     * Numeric ISO code, e.g. 840 for United States.
     */
    int getIsoNumCode();
    
    Continent getContinent();
    
    /**
     * Should return appropriate system locale (e.g., United States --> en_US)
     */
    Locale getLocale();

    @Override
    String toString(Locale locale);
}
