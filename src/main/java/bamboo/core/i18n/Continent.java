/*
 * A localizable continent that lists the countries it contains.
 */
package bamboo.core.i18n;

import java.util.List;
import java.util.Locale;

public interface Continent extends Localizable {
    
    List<Country> getCountries();

    @Override
    String toString(Locale locale);
    
}
