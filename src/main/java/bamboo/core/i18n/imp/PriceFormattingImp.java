/*
 * Formats prices for the locale supplied per call, keeping one NumberFormat per locale and
 * currency. Euro and unknown or absent currencies get a plain number with at least two decimals,
 * euro then prefixed with the euro sign; other currencies use the locale's currency format.
 */
package bamboo.core.i18n.imp;

import bamboo.core.i18n.PriceFormatting;
import bamboo.core.util.Pair;

import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PriceFormattingImp implements PriceFormatting {
	private static final Logger log = LoggerFactory.getLogger(PriceFormattingImp.class);

	@Inject private Provider<Locale> localeProvider;

	private final Map<Pair<Locale, Currency>, NumberFormat> formats = Maps.newHashMap();

	/**
	 * Synchronized because the HashMap cache is shared by all callers of this singleton.
	 */
	private synchronized NumberFormat getNumberFormat(Locale locale, Currency currency) {
		Pair<Locale, Currency> key = Pair.create(locale, currency);
		NumberFormat result = formats.get(key);

		if (result==null) {
			// An unknown code maps to a null currency and so is formatted as a bare number with no
			// symbol.
			if ((currency==null) || "EUR".equals(currency.getCurrencyCode())) {
				result = NumberFormat.getNumberInstance(locale);
				result.setMinimumFractionDigits(2);
				formats.put(key, result);
			} else {
				result = NumberFormat.getCurrencyInstance(locale);
				result.setCurrency(currency);
				formats.put(key, result);				
			}
		}
		return result;
	}


	@Override
	public String format(Number price, String currencyCode) {
		if (price==null) {
			return null;
		} else {
			Locale locale = localeProvider.get();
			Currency currency = getCurrency(currencyCode);
			NumberFormat numberFormat = getNumberFormat(locale, currency);

			//NumberFormat may be modified concurrently; synchronize manually
			synchronized (numberFormat) {
				String result = numberFormat.format(price);
				// The euro sign is added from the raw code, e.g. 12.5 in the German locale gives
				// €12,50.
				if ("EUR".equals(currencyCode)) {
					result = "\u20AC"+result;
				}
				return result; 
			}
		}
	}

	private Currency getCurrency(String currencyCode) {
		Currency currency = null;
		if (currencyCode!=null) {
			try {
				currency = Currency.getInstance(currencyCode);
			} catch (IllegalArgumentException exc) {} //missing currency is OK
		}
		return currency;
	}

}
