package bamboo.core.i18n;

/**
 * I18n framework used to utilize java.util.Locale functionality
 * to provide convenient work with multiple languages.
 * 
 * @see LocaleSupport, Formatting, 
 */
public interface I18n {

    /**
     * System charset, used to read/write different files.
     */
    String SYSTEM_CHARSET = "UTF-8";
    
}
