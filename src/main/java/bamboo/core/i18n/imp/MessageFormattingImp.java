/*
 * Looks up a localized pattern by key for the provided locale, fills numbered placeholders with
 * formatted parameters, and picks zero or singular variants of the key when leading parameters are
 * empty, 0 or 1. Enum constants become keys through their LocalStrings annotation and are
 * remembered per constant. Placeholder counts are cached per pattern text.
 */
package bamboo.core.i18n.imp;

import bamboo.core.helpers.LittleHelpers;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.i18n.Formatting;
import bamboo.core.i18n.LocalStrings;
import bamboo.core.i18n.MessageFormatting;
import bamboo.core.util.Substring;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MessageFormattingImp implements MessageFormatting {
	private static final Logger log = LoggerFactory.getLogger(MessageFormattingImp.class);	
	@Inject private BundleManager bundleManager;
	@Inject private Formatting formatting;
	@Inject private Provider<Locale> localeProvider;

	/**
	 * Placeholders above {19} are neither counted nor replaced.
	 */
	int MAX_PATTERNS = 20;
	
	private final Substring[] wildcards = new Substring[MAX_PATTERNS];
	
	{
		for (int i=0; i<MAX_PATTERNS; i++) {
			wildcards[i] = new Substring("{"+i+"}");
		}
	}
	
	private Map<Enum<? extends Enum<?>>, String> keyByEnum = Maps.newConcurrentMap();
	
	private LoadingCache<String, Integer> paramCount = 
			CacheBuilder.newBuilder().build(new CacheLoader<String, Integer>() {
				// The count is the highest placeholder index found plus one, so 'a {0} b {2}'
				// expects 3 parameters even though {1} is absent.
				@Override public Integer load(String text) throws Exception {
					for (int i=MAX_PATTERNS-1; i>=0; i--) {
						if (wildcards[i].indexIn(text)>=0) {
							return i+1;
						}
					}
					return 0;
				}				
			});
	

	private String loadLocalString(Locale locale, String key) {
		if (locale!=null) {
			// The first loader that returns a bundle decides if it has the key; a
			// MissingResourceException moves on to the next loader. A null locale or no match
			// yields null.
			for (BundleLoader loader : bundleManager.getBundleLoaders()) {
				try {
					ResourceBundle bundle = loader.load(locale);
					if (bundle!=null) {
						return bundle.getString(key);
					}
				} catch (MissingResourceException exc) {}
			}
		}
		
		return null;
	}
	
	@Override 
	public String format(Enum<? extends Enum<?>> e, Object... params)  {
		return format(toKey(e), params);
	}
	
	@Override public String format(String key, Object... params) {
		// An empty key skips lookup and only formats the parameters.
		if (StringHelpers.isEmpty(key)) {
			return formatting.format(params);
		} else {
			Locale locale = localeProvider.get();
			String value = loadLocalString(locale, key);
			
			if (value!=null) {
				int nExpectedParams = paramCount.getUnchecked(value);
				String[] processedParams=new String[nExpectedParams];
				
				//format parameters
				for (int i=0; i<nExpectedParams; i++) {
					// Missing parameters become empty strings, which also count as zero below.
					processedParams[i] = (i<params.length ? 
							formatting.format(params[i]) : "");
				}
				
				//support for localized zero and singular forms by checking the leading params
				outer:
				for (int i=0; i<nExpectedParams; i++) {
					String param = processedParams[i]; 
					if ((StringHelpers.isEmpty(param))||("0".equals(param))) {
						//check if some version with zero parameter is available
						key += ".0";
					} else if ("1".equals(param)) {
						//check if some version with singular parameter is available
						key += ".1";
					} else {
						//use final key
						break outer;
					}
					
					//try to load string variation
					String improvedValue = loadLocalString(locale, key);
					if (improvedValue==null) {
						//no special zero/singular variation available
						break outer;
					} else {
						//special (singular/zero) local string found, use it
						value = improvedValue;
					}					
				}
				
				//substitute placeholders in pattern		
				for (int i=0; i<nExpectedParams; i++) {					
					value = wildcards[i].replace(value, processedParams[i]);
				}
				
				return value;
			} else {
				log.error("cannot find local string '"+key+"' for locale "+locale);
				// A missing key is logged and rendered as ??? key ??? rather than failing.
				return "??? "+key+" ???";
			}
		}




	}

	/**
	 * Convert enum constant to key in @LocalStrings resource bundle.
	 * 
	 * The key is the annotation's section, a dot and the constant name in lower case convention.
	 */
	private String toKey(Enum<? extends Enum<?>> e) {
		// Only annotated enums are cached; an unannotated one falls back to its toString on every
		// call and logs again.
		String result = keyByEnum.get(LittleHelpers.safe(e));
		if (result==null) {
			LocalStrings annotation = e.getClass().getAnnotation(LocalStrings.class);
			if (annotation==null) {
				log.error("cannot find local strings annotation on "+e.getClass());
				result = e.toString();
			} else {
				// E.g. a constant in section shop becomes shop, a dot, then the constant name in
				// lower-case convention.
				result = 
						annotation.section()+"."+
						StringHelpers.changeToLowerCaseConvention(e.toString(), true);
				keyByEnum.put(e, result);
			}
		}
		return result;
	}
	
}
