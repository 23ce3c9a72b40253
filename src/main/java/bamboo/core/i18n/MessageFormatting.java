/*
 * Formats a localized message from a string or enum key plus arguments; Guice defaults to
 * MessageFormattingImp.
 */
package bamboo.core.i18n;

import bamboo.core.i18n.imp.MessageFormattingImp;

import com.google.inject.ImplementedBy;

@ImplementedBy(MessageFormattingImp.class)
public interface MessageFormatting {
    
    String format(String key, Object... args);

    String format(Enum<? extends Enum<?>> key, Object... args);

}
