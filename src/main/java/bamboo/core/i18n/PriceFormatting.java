/*
 * Formats a price in the given currency code; defaults to PriceFormattingImp.
 */
package bamboo.core.i18n;

import bamboo.core.i18n.imp.PriceFormattingImp;

import com.google.inject.ImplementedBy;

@ImplementedBy(PriceFormattingImp.class)
public interface PriceFormatting {

	String format(Number price, String currencyCode);
	
}
