/*
 * Answers country, continent and language lookups, with names and orderings that depend on the
 * locale supplied by the injected locale provider at each call. The constructor indexes the JDK's
 * available locales by language and by country. A hard-coded country table and two JSON resources,
 * read through the injected resource manager, build the country and continent data lazily. Every
 * sorted list is computed once per locale and kept in a concurrent map. ContinentImp and
 * CountryImp are inner classes, so they reach the enclosing lookups, caches and locale provider
 * directly.
 */
package bamboo.core.i18n.imp;

import bamboo.cache.LazyRef;
import bamboo.core.BambooModules;
import bamboo.core.attr.Decomposer;
import bamboo.core.helpers.IoHelpers;
import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.i18n.Continent;
import bamboo.core.i18n.Country;
import bamboo.core.i18n.Formatting;
import bamboo.core.i18n.Geography;
import bamboo.core.i18n.LocalizedComparator;
import bamboo.core.io.ResourceManager;
import bamboo.core.util.Pair;
import bamboo.core.util.Ref;

import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice hands out one shared instance, so every cache below lives as long as the injector and is
 * shared by all callers; the locale-keyed maps keep results for different locales apart.
 */
@Singleton
public class GeographyImp implements Geography {

	private static final Logger log = LoggerFactory.getLogger(GeographyImp.class);

	/**
	 * Supplies the comparator used to order Country and Continent objects; a new one is fetched on
	 * each sort.
	 */
	@Inject
	Provider<LocalizedComparator> comparatorProvider;

	/**
	 * Read on every public lookup rather than once, so the same singleton can answer in whichever
	 * locale is current for the caller.
	 */
	@Inject
	Provider<Locale> localeProvider;

	/**
	 * Filled only in the constructor with locales that have a language but no country or variant,
	 * such as "de"; these are used to display a language name.
	 */
	private Map<String, Locale> localesByLanguage = Maps.newHashMap();
	/**
	 * Caches a display name per (language code, display locale) pair, including the "?"
	 * placeholder for unknown codes.
	 */
	private Map<Pair<String, Locale>, String> languageNames = Maps.newConcurrentMap();
	private Map<Locale, List<String>> languageCodesSortedByLocale = Maps
			.newConcurrentMap();

	/**
	 * Country code to a locale of that country, such as "CH" to some locale for Switzerland; when
	 * several locales share a country, the one met last in the constructor loop wins.
	 */
	private Map<String, Locale> localesByCountry = Maps.newHashMap();
	private Map<Locale, List<String>> countryCodesSortedByLocale = Maps
			.newConcurrentMap();
	private Map<Locale, List<Country>> countriesSortedByLocale = Maps
			.newConcurrentMap();
	private Map<Locale, List<Continent>> continentsSortedByLocale = Maps
			.newConcurrentMap();

	/**
	 * Language code to every country-specific locale of that language, for example "de" to the
	 * German locales of Germany, Austria and so on, as far as the JDK provides them.
	 */
	private Map<String, List<Locale>> countryLocalesByLanguage = new HashMap<String, List<Locale>>();

	/**
	 * Countries by ISO alpha-2 code, with their translations loaded lazily.
	 */
	private final Ref<Map<String, Country>> byIso2 = new LazyRef<Map<String, Country>>() {
		@Override
		protected Map<String, Country> resolve() {
			// Reads the countries field, which is declared further down; this works only because
			// resolve runs on first lookup, after construction has filled the table. A country
			// missing from countries.json gets null data and keeps its international name.
			Map<String, Country> result = Maps.newHashMap();
			JSONObject countriesData = loadData("countries");
			for (CountryImp country : countries) {
				String code = country.getIso2Code();
				result.put(code, country);
				country.setData(countriesData.optJSONObject(code));
			}
			return result;
		}
	};

	/**
	 * One ContinentImp is made for each "continent" entry of continents.json; if the resource
	 * cannot be read, loadData returns an empty object and the set comes out empty.
	 */
	private final Ref<Set<Continent>> continentsRef = new LazyRef<Set<Continent>>() {
		@Override
		protected Set<Continent> resolve() {
			Set<Continent> result = Sets.newHashSet();

			JSONObject continentsData = loadData("continents");
			for (JSONObject data : Decomposer.attributes(continentsData)
					.iterate("continent", JSONObject.class)) {
				Continent continent = new ContinentImp(data);
				result.add(continent);
			}
			return result;
		}
	};

	/**
	 * Reverse index from country code to continent, built from the continent set on first use. A
	 * country listed under no continent maps to nothing, and one listed under two ends up under
	 * whichever the unordered set yields last.
	 */
	private final Ref<Map<String, Continent>> continentByCountryCodeRef = new LazyRef<Map<String, Continent>>() {
		@Override
		protected Map<String, Continent> resolve() {
			Map<String, Continent> result = Maps.newHashMap();
			for (Continent continent : continentsRef.getValue()) {
				for (Country country : continent.getCountries()) {
					result.put(country.getIso2Code(), continent);
				}
			}
			return result;
		}
	};

	/**
	 * Sorts each available locale into the three indexes by which of its language, country and
	 * variant parts are set. Locales with a variant are skipped entirely. For example, "de" goes
	 * only to localesByLanguage, while "de_CH" goes to localesByCountry under "CH" and to the "de"
	 * list of countryLocalesByLanguage.
	 */
	public GeographyImp() {
		for (Locale locale : Locale.getAvailableLocales()) {
			String languageCode = locale.getLanguage();
			String countryCode = locale.getCountry();
			String variantCode = locale.getVariant();
			if (languageCode != "" && countryCode == "" && variantCode == "") {
				localesByLanguage.put(languageCode, locale);
			}
			// A locale with a country but no language still passes this test and is filed under an
			// empty language key.
			if (countryCode != "" && variantCode == "") {
				localesByCountry.put(countryCode, locale);

				List<Locale> countryLocales = countryLocalesByLanguage
						.get(locale.getLanguage());
				if (countryLocales == null) {
					countryLocales = new ArrayList<Locale>();
					countryLocalesByLanguage.put(languageCode, countryLocales);
				}
				countryLocales.add(locale);
			}
		}
	}

	public Locale getLocaleByLanguage(String code) {
		return localesByLanguage.get(code);
	}

	/**
	 * Orders codes by their display names in the current locale, not by the codes themselves; in
	 * an English locale "fr" (French) comes before "de" (German). Names are looked up through the
	 * cache on each comparison.
	 */
	public void sortLanguageCodes(List<String> languageCodes) {
		final Comparator<String> comparator = StringHelpers
				.getComparator(localeProvider.get());
		Collections.sort(languageCodes, new Comparator<String>() {
			public int compare(String code1, String code2) {
				return Safe.compare(Safe.toString(getLanguageName(code1)),
						Safe.toString(getLanguageName(code2)), comparator);
			}
		});
	}

	/**
	 * The list is built and sorted on the first call for a locale and then returned from the
	 * cache, so callers receive the same list object each time.
	 */
	public List<String> getLanguageCodes() {
		Locale locale = localeProvider.get();
		List<String> result = languageCodesSortedByLocale.get(locale);
		if (result == null) {
			result = new ArrayList<String>();
			result.addAll(localesByLanguage.keySet());
			sortLanguageCodes(result);
			languageCodesSortedByLocale.put(locale, result);
		}
		return result;
	}

	/**
	 * Always returns a new set, which is empty when the language has no country-specific locale.
	 */
	public Set<String> getCountriesByLanguage(String language) {
		Set<String> result = new HashSet<String>();
		List<Locale> countryLocales = countryLocalesByLanguage.get(language);
		if (countryLocales != null) {
			for (Locale locale : countryLocalesByLanguage.get(language)) {
				result.add(locale.getCountry());
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Returns the language name, translated in its own language. Falls back
	 * to the current locale when no locale exists for that language.
	 */
	public String getNativeLanguageName(String code) {
		Locale nativeLocale = getLocaleByLanguage(code);
		if (nativeLocale == null) {
			nativeLocale = localeProvider.get();
		}
		return getLanguageName(code, nativeLocale);
	}

	public String getLanguageName(String code) {
		return getLanguageName(code, localeProvider.get());
	}

	/**
	 * The name is taken from the locale registered for the code, rendered in the requested display
	 * locale. For example, code "de" with Locale.FRENCH gives "allemand". Codes without a
	 * language-only locale yield "?", and that placeholder is cached too.
	 */
	private String getLanguageName(String code, Locale locale) {
		Pair<String, Locale> key = Pair.create(code, locale);
		String result = languageNames.get(key);
		if (result == null) {
			Locale languageLocale = localesByLanguage.get(code);
			if (languageLocale == null) {
				result = "?";
			} else {
				result = languageLocale.getDisplayLanguage(locale);
				// use the common Italian name for Dutch
				if ("neerlandese".equals(result)) {
					result = "olandese";
				}
			}
			languageNames.put(key, result);
		}
		return result;
	}

	/**
	 * Holds every ISO alpha-2 code from the country table, sorted by the country names of the
	 * current locale and cached per locale like the language codes.
	 */
	public List<String> getCountryCodes() {
		Locale locale = localeProvider.get();
		List<String> result = countryCodesSortedByLocale.get(locale);
		if (result == null) {
			result = new ArrayList<String>();
			result.addAll(byIso2.getValue().keySet());
			sortCountryCodes(result);
			countryCodesSortedByLocale.put(locale, result);
		}
		return result;
	}

	/**
	 * Returns null for an unknown or null code; otherwise the name comes from CountryImp.toString,
	 * translated where data exists.
	 */
	public String getCountryName(String code) {
		Country country = getCountry(code);
		String name;
		if (country == null) {
			name = null;
		} else {
			Locale locale = localeProvider.get();
			name = country.toString(locale);
		}
		return name;
	}

	/**
	 * Sorts by localized country names, so in an English locale "DE" (Germany) sorts after "FR"
	 * (France).
	 */
	public void sortCountryCodes(List<String> countryCodes) {
		final Comparator<String> comparator = StringHelpers
				.getComparator(localeProvider.get());
		Collections.sort(countryCodes, new Comparator<String>() {
			public int compare(String code1, String code2) {
				return Safe.compare(Safe.toString(getCountryName(code1)),
						Safe.toString(getCountryName(code2)), comparator);
			}
		});
	}

	private void sortCountries(List<Country> countries) {
		Collections.sort(countries, comparatorProvider.get());
	}

	private void sortContinents(List<Continent> continents) {
		Collections.sort(continents, comparatorProvider.get());
	}

	/**
	 * Resolves "geo/<name>.json" through the resource manager. JSON and I/O failures are logged
	 * and replaced by an empty object, so callers fall back to untranslated names and empty
	 * continents instead of failing. This needs the injected resourceManager, which Guice sets
	 * only after construction, so it must not be called from the constructor.
	 */
	private JSONObject loadData(String name) {
		JSONObject data;
		try {
			String resourceName = "geo/" + name + ".json";
			URL url = resourceManager.retrieve(resourceName);
			String content = IoHelpers.read(url.openStream());
			data = new JSONObject(content);
		} catch (JSONException exc) {
			log.warn("damaged resource", exc);
			data = new JSONObject();
		} catch (IOException exc) {
			log.warn("cannot find resource", exc);
			data = new JSONObject();
		}
		return data;
	}

	@Inject
	private ResourceManager resourceManager;

	/**
	 * The first call loads the country table and its translations; a null code returns null
	 * without touching the map.
	 */
	public Country getCountry(String countryCode) {
		return countryCode == null ? null : byIso2.getValue().get(countryCode);
	}

	/**
	 * Continents are sorted with the injected comparator and cached per locale; as with the other
	 * caches, the returned list is the cached one.
	 */
	public List<Continent> getContinents() {
		Locale locale = localeProvider.get();
		List<Continent> result = continentsSortedByLocale.get(locale);
		if (result == null) {
			result = new ArrayList<Continent>();
			result.addAll(continentsRef.getValue());
			sortContinents(result);
			continentsSortedByLocale.put(locale, result);
		}
		return result;
	}

	public List<Country> getCountries() {
		Locale locale = localeProvider.get();
		List<Country> result = countriesSortedByLocale.get(locale);
		if (result == null) {
			result = new ArrayList<Country>();
			result.addAll(byIso2.getValue().values());
			sortCountries(result);
			countriesSortedByLocale.put(locale, result);
		}
		return result;
	}

	/**
	 * Wraps one continent's JSON entry; countries are resolved through the enclosing getCountry,
	 * so codes absent from the country table are silently dropped.
	 */
	public class ContinentImp implements Continent {
		/**
		 * A per-continent cache, separate from the enclosing field of the same name, which holds
		 * all countries.
		 */
		private Map<Locale, List<Country>> countriesSortedByLocale = Maps
				.newConcurrentMap();
		private final JSONObject data;

		public ContinentImp(JSONObject data) {
			this.data = data;
		}

		/**
		 * On the first call for a locale, collects the "country" codes of this continent's data,
		 * keeps those known to the table, sorts them with the comparator for that locale and
		 * caches the list.
		 */
		public List<Country> getCountries() {
			Locale locale = localeProvider.get();
			List<Country> result = countriesSortedByLocale.get(locale);
			if (result == null) {
				result = Lists.newArrayList();
				for (String countryCode : Decomposer.attributes(data)
						.iterate("country", String.class)) {
					Country country = getCountry(countryCode);
					if (country != null) {
						result.add(country);
					}
				}
				sortCountries(result);
				countriesSortedByLocale.put(locale, result);
				return result;
			}
			return result;
		}

		/**
		 * Looks up the locale's language in the "name" object of the entry, for example "fr" when
		 * called with Locale.FRENCH. When that key is missing it retries with English, and if
		 * English is also missing the result is null.
		 */
		public String toString(Locale locale) {
			String translated;
			if (data == null) {
				translated = null;
			} else {
				translated = data.optJSONObject("name").optString(
						locale.getLanguage(), null);
			}
			// fall back to English, but never recurse on English itself
			return translated == null
					&& !Locale.ENGLISH.getLanguage().equals(locale.getLanguage())
					? toString(Locale.ENGLISH) : translated;
		}
	}

	/**
	 * One row of the country table; codes are fixed at construction, while the translation object
	 * is attached later by the byIso2 loader.
	 */
	public class CountryImp implements Country {

		/**
		 * Language code to translated name, taken from countries.json; null until the table is
		 * loaded or when the country has no entry there.
		 */
		private JSONObject data;

		private final String iso2;
		private final String iso3;
		private final int isoNum;
		private final String internationalName;

		public CountryImp(String internationalName, String iso2, String iso3,
				int isoNum) {
			this.internationalName = internationalName;
			this.iso2 = iso2;
			this.iso3 = iso3;
			this.isoNum = isoNum;
		}

		/**
		 * Keys the translation by language only, so Locale.GERMAN and a German locale for
		 * Switzerland give the same result. If data held {"de":"Deutschland"}, German would give
		 * "Deutschland" and French would fall back to the international name, "Germany".
		 */
		public String toString(Locale locale) {
			String translated;
			if (data == null) {
				translated = null;
			} else {
				translated = data.optString(locale.getLanguage(), null);
			}
			return translated == null ? internationalName : translated;
		}

		public String getInternationalName() {
			return internationalName;
		}

		public String getIso2Code() {
			return iso2;
		}

		public String getIso3Code() {
			return iso3;
		}

		public int getIsoNumCode() {
			return isoNum;
		}

		public JSONObject getData() {
			return data;
		}

		public void setData(JSONObject translations) {
			this.data = translations;
		}

		/**
		 * Null when the constructor found no country-specific locale for this code.
		 */
		public Locale getLocale() {
			return localesByCountry.get(iso2);
		}

		/**
		 * Goes through the lazily built reverse index, so the first call loads the continent data;
		 * a country that no continent lists returns null.
		 */
		public Continent getContinent() {
			return continentByCountryCodeRef.getValue().get(getIso2Code());
		}

	}

	// country table: international name, ISO alpha-2, ISO alpha-3, ISO numeric

	private CountryImp[] countries = new CountryImp[] {
			c("Afghanistan", "AF", "AFG", 4), c("Aland Islands", "AX", "ALA", 248),
			c("Albania", "AL", "ALB", 8), c("Algeria", "DZ", "DZA", 12),
			c("American Samoa", "AS", "ASM", 16), c("Andorra", "AD", "AND", 20),
			c("Angola", "AO", "AGO", 24), c("Anguilla", "AI", "AIA", 660),
			c("Antarctica", "AQ", "ATA", 10), c("Antigua and Barbuda", "AG", "ATG", 28),
			c("Argentina", "AR", "ARG", 32), c("Armenia", "AM", "ARM", 51),
			c("Aruba", "AW", "ABW", 533), c("Australia", "AU", "AUS", 36), c("Austria", "AT", "AUT", 40),
			c("Azerbaijan", "AZ", "AZE", 31), c("Bahamas", "BS", "BHS", 44),
			c("Bahrain", "BH", "BHR", 48), c("Bangladesh", "BD", "BGD", 50), c("Barbados", "BB", "BRB", 52),
			c("Belarus", "BY", "BLR", 112), c("Belgium", "BE", "BEL", 56), c("Belize", "BZ", "BLZ", 84),
			c("Benin", "BJ", "BEN", 204), c("Bermuda", "BM", "BMU", 60), c("Bhutan", "BT", "BTN", 64),
			c("Bolivia", "BO", "BOL", 68), c("Bosnia and Herzegovina", "BA", "BIH", 70),
			c("Botswana", "BW", "BWA", 72), c("Bouvet Island", "BV", "BVT", 74),
			c("Brazil", "BR", "BRA", 76), c("British Virgin Islands", "VG", "VGB", 92),
			c("British Indian Ocean Territory", "IO", "IOT", 86), c("Brunei Darussalam", "BN", "BRN", 96),
			c("Bulgaria", "BG", "BGR", 100), c("Burkina Faso", "BF", "BFA", 854), c("Burundi", "BI", "BDI", 108),
			c("Cambodia", "KH", "KHM", 116), c("Cameroon", "CM", "CMR", 120), c("Canada", "CA", "CAN", 124),
			c("Cape Verde", "CV", "CPV", 132), c("Cayman Islands", "KY", "CYM", 136),
			c("Central African Republic", "CF", "CAF", 140), c("Chad", "TD", "TCD", 148),
			c("Chile", "CL", "CHL", 152), c("China", "CN", "CHN", 156),
			c("Hong Kong Special Administrative Region of China", "HK", "HKG", 344),
			c("Macao Special Administrative Region of China", "MO", "MAC", 446),
			c("Christmas Island", "CX", "CXR", 162), c("Cocos (Keeling) Islands", "CC", "CCK", 166),
			c("Colombia", "CO", "COL", 170), c("Comoros", "KM", "COM", 174),
			c("Congo\u00a0(Brazzaville)", "CG", "COG", 178), c("Democratic Republic of the Congo", "CD", "COD", 180),
			c("Cook Islands", "CK", "COK", 184), c("Costa Rica", "CR", "CRI", 188),
			c("C\u00f4te d'Ivoire", "CI", "CIV", 384), c("Croatia", "HR", "HRV", 191), c("Cuba", "CU", "CUB", 192),
			c("Cyprus", "CY", "CYP", 196), c("Czech Republic", "CZ", "CZE", 203), c("Denmark", "DK", "DNK", 208),
			c("Djibouti", "DJ", "DJI", 262), c("Dominica", "DM", "DMA", 212),
			c("Dominican Republic", "DO", "DOM", 214), c("Ecuador", "EC", "ECU", 218), c("Egypt", "EG", "EGY", 818),
			c("El Salvador", "SV", "SLV", 222), c("Equatorial Guinea", "GQ", "GNQ", 226),
			c("Eritrea", "ER", "ERI", 232), c("Estonia", "EE", "EST", 233), c("Ethiopia", "ET", "ETH", 231),
			c("Falkland Islands (Malvinas)", "FK", "FLK", 238), c("Faroe Islands", "FO", "FRO", 234),
			c("Fiji", "FJ", "FJI", 242), c("Finland", "FI", "FIN", 246), c("France", "FR", "FRA", 250),
			c("French Guiana", "GF", "GUF", 254), c("French Polynesia", "PF", "PYF", 258),
			c("French Southern Territories", "TF", "ATF", 260), c("Gabon", "GA", "GAB", 266),
			c("Gambia", "GM", "GMB", 270), c("Georgia", "GE", "GEO", 268), c("Germany", "DE", "DEU", 276),
			c("Ghana", "GH", "GHA", 288), c("Gibraltar", "GI", "GIB", 292), c("Greece", "GR", "GRC", 300),
			c("Greenland", "GL", "GRL", 304), c("Grenada", "GD", "GRD", 308), c("Guadeloupe", "GP", "GLP", 312),
			c("Guam", "GU", "GUM", 316), c("Guatemala", "GT", "GTM", 320), c("Guernsey", "GG", "GGY", 831),
			c("Guinea", "GN", "GIN", 324), c("Guinea-Bissau", "GW", "GNB", 624),
			c("Guyana", "GY", "GUY", 328), c("Haiti", "HT", "HTI", 332),
			c("Heard Island and Mcdonald Islands", "HM", "HMD", 334),
			c("Holy See\u00a0(Vatican City State)", "VA", "VAT", 336), c("Honduras", "HN", "HND", 340),
			c("Hungary", "HU", "HUN", 348), c("Iceland", "IS", "ISL", 352), c("India", "IN", "IND", 356),
			c("Indonesia", "ID", "IDN", 360), c("Iran, Islamic Republic of", "IR", "IRN", 364),
			c("Iraq", "IQ", "IRQ", 368), c("Ireland", "IE", "IRL", 372), c("Isle of Man", "IM", "IMN", 833),
			c("Israel", "IL", "ISR", 376), c("Italy", "IT", "ITA", 380), c("Jamaica", "JM", "JAM", 388),
			c("Japan", "JP", "JPN", 392), c("Jersey", "JE", "JEY", 832), c("Jordan", "JO", "JOR", 400),
			c("Kazakhstan", "KZ", "KAZ", 398), c("Kenya", "KE", "KEN", 404), c("Kiribati", "KI", "KIR", 296),
			c("Democratic People's Republic of Korea", "KP", "PRK", 408), c("Republic of Korea", "KR", "KOR", 410),
			c("Kuwait", "KW", "KWT", 414), c("Kyrgyzstan", "KG", "KGZ", 417), c("Lao PDR", "LA", "LAO", 418),
			c("Latvia", "LV", "LVA", 428), c("Lebanon", "LB", "LBN", 422), c("Lesotho", "LS", "LSO", 426),
			c("Liberia", "LR", "LBR", 430), c("Libyan Arab Jamahiriya", "LY", "LBY", 434),
			c("Liechtenstein", "LI", "LIE", 438), c("Lithuania", "LT", "LTU", 440), c("Luxembourg", "LU", "LUX", 442),
			c("Macedonia, Republic of", "MK", "MKD", 807), c("Madagascar", "MG", "MDG", 450),
			c("Malawi", "MW", "MWI", 454), c("Malaysia", "MY", "MYS", 458), c("Maldives", "MV", "MDV", 462),
			c("Mali", "ML", "MLI", 466), c("Malta", "MT", "MLT", 470), c("Marshall Islands", "MH", "MHL", 584),
			c("Martinique", "MQ", "MTQ", 474), c("Mauritania", "MR", "MRT", 478), c("Mauritius", "MU", "MUS", 480),
			c("Mayotte", "YT", "MYT", 175), c("Mexico", "MX", "MEX", 484),
			c("Federated States of Micronesia", "FM", "FSM", 583), c("Moldova", "MD", "MDA", 498),
			c("Monaco", "MC", "MCO", 492), c("Mongolia", "MN", "MNG", 496), c("Montenegro", "ME", "MNE", 499),
			c("Montserrat", "MS", "MSR", 500), c("Morocco", "MA", "MAR", 504), c("Mozambique", "MZ", "MOZ", 508),
			c("Myanmar", "MM", "MMR", 104), c("Namibia", "NA", "NAM", 516), c("Nauru", "NR", "NRU", 520),
			c("Nepal", "NP", "NPL", 524), c("Netherlands", "NL", "NLD", 528),
			c("Netherlands Antilles", "AN", "ANT", 530), c("New Caledonia", "NC", "NCL", 540),
			c("New Zealand", "NZ", "NZL", 554), c("Nicaragua", "NI", "NIC", 558), c("Niger", "NE", "NER", 562),
			c("Nigeria", "NG", "NGA", 566), c("Niue", "NU", "NIU", 570), c("Norfolk Island", "NF", "NFK", 574),
			c("Northern Mariana Islands", "MP", "MNP", 580), c("Norway", "NO", "NOR", 578),
			c("Oman", "OM", "OMN", 512), c("Pakistan", "PK", "PAK", 586), c("Palau", "PW", "PLW", 585),
			c("Palestinian Territory, Occupied", "PS", "PSE", 275), c("Panama", "PA", "PAN", 591),
			c("Papua New Guinea", "PG", "PNG", 598), c("Paraguay", "PY", "PRY", 600), c("Peru", "PE", "PER", 604),
			c("Philippines", "PH", "PHL", 608), c("Pitcairn", "PN", "PCN", 612), c("Poland", "PL", "POL", 616),
			c("Portugal", "PT", "PRT", 620), c("Puerto Rico", "PR", "PRI", 630), c("Qatar", "QA", "QAT", 634),
			c("R\u00e9union", "RE", "REU", 638), c("Romania", "RO", "ROU", 642), c("Russia", "RU", "RUS", 643),
			c("Rwanda", "RW", "RWA", 646), c("Saint-Barth\u00e9lemy", "BL", "BLM", 652),
			c("Saint Helena", "SH", "SHN", 654), c("Saint Kitts and Nevis", "KN", "KNA", 659),
			c("Saint Lucia", "LC", "LCA", 662), c("Saint-Martin (French part)", "MF", "MAF", 663),
			c("Saint Pierre and Miquelon", "PM", "SPM", 666), c("Saint Vincent and Grenadines", "VC", "VCT", 670),
			c("Samoa", "WS", "WSM", 882), c("San Marino", "SM", "SMR", 674),
			c("Sao Tome and Principe", "ST", "STP", 678), c("Saudi Arabia", "SA", "SAU", 682),
			c("Senegal", "SN", "SEN", 686), c("Serbia", "RS", "SRB", 688), c("Seychelles", "SC", "SYC", 690),
			c("Sierra Leone", "SL", "SLE", 694), c("Singapore", "SG", "SGP", 702), c("Slovakia", "SK", "SVK", 703),
			c("Slovenia", "SI", "SVN", 705), c("Solomon Islands", "SB", "SLB", 90), c("Somalia", "SO", "SOM", 706),
			c("South Africa", "ZA", "ZAF", 710), c("South Georgia and the South Sandwich Islands", "GS", "SGS", 239),
			c("Spain", "ES", "ESP", 724), c("Sri Lanka", "LK", "LKA", 144), c("Sudan", "SD", "SDN", 736),
			c("Suriname\u00a0*", "SR", "SUR", 740), c("Svalbard and Jan Mayen Islands", "SJ", "SJM", 744),
			c("Swaziland", "SZ", "SWZ", 748), c("Sweden", "SE", "SWE", 752), c("Switzerland", "CH", "CHE", 756),
			c("Syrian Arab Republic", "SY", "SYR", 760), c("Taiwan", "TW", "TWN", 158),
			c("Tajikistan", "TJ", "TJK", 762), c("United Republic of Tanzania", "TZ", "TZA", 834),
			c("Thailand", "TH", "THA", 764), c("Timor-Leste", "TL", "TLS", 626), c("Togo", "TG", "TGO", 768),
			c("Tokelau", "TK", "TKL", 772), c("Tonga", "TO", "TON", 776), c("Trinidad and Tobago", "TT", "TTO", 780),
			c("Tunisia", "TN", "TUN", 788), c("Turkey", "TR", "TUR", 792), c("Turkmenistan", "TM", "TKM", 795),
			c("Turks and Caicos Islands", "TC", "TCA", 796), c("Tuvalu", "TV", "TUV", 798),
			c("Uganda", "UG", "UGA", 800), c("Ukraine", "UA", "UKR", 804), c("United Arab Emirates", "AE", "ARE", 784),
			c("United Kingdom", "GB", "GBR", 826), c("United States", "US", "USA", 840),
			c("United States Minor Outlying Islands", "UM", "UMI", 581), c("Uruguay", "UY", "URY", 858),
			c("Uzbekistan", "UZ", "UZB", 860), c("Vanuatu", "VU", "VUT", 548), c("Venezuela", "VE", "VEN", 862),
			c("Viet Nam", "VN", "VNM", 704), c("Virgin Islands, US", "VI", "VIR", 850),
			c("Wallis and Futuna Islands", "WF", "WLF", 876), c("Western Sahara", "EH", "ESH", 732),
			c("Yemen", "YE", "YEM", 887), c("Zambia", "ZM", "ZMB", 894), c("Zimbabwe", "ZW", "ZWE", 716) };

	/**
	 * A short factory so the table above stays compact; as an inner class, CountryImp needs this
	 * enclosing instance.
	 */
	private CountryImp c(String name, String iso2, String iso3, int isoNum) {
		return new CountryImp(name, iso2, iso3, isoNum);
	}

	/**
	 * A manual check that builds an injector from the command-line and German modules and prints
	 * every continent with its countries in the current locale.
	 */
	public static void main(String[] args) {
		Injector injector = Guice.createInjector(BambooModules.COMMAND_LINE, BambooModules.GERMAN);
		Geography geography = injector.getInstance(Geography.class);
		Formatting formatting = injector.getInstance(Formatting.class);
		for (Continent continent : geography.getContinents()) {
			System.out.println(formatting.format(continent));
			for (Country country : continent.getCountries()) {
				System.out.println("   " + formatting.format(country));
			}
		}
		// Exercises the path from a country code to its continent, and the continent's name lookup
		// in a locale other than the injected one.
		System.out.println(geography.getCountry("DE").getContinent().toString(Locale.FRENCH));
	}

}
