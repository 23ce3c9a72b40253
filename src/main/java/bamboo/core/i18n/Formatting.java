/*
 * Formats arguments into a string; Guice defaults to FormattingImp.
 */
package bamboo.core.i18n;

import bamboo.core.i18n.imp.FormattingImp;

import com.google.inject.ImplementedBy;

@ImplementedBy(FormattingImp.class)
public interface Formatting {
    
    String format(Object... args);
    
}
