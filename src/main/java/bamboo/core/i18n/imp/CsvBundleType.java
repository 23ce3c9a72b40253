/*
 * Reads resource bundles from a CSV resource, one bundle per language column. createLoader reads
 * the descriptor's properties, resolves the resource to a URL and wraps parsing in a LazyRef, so
 * the file is read only when a loader is first asked for locales or a bundle. Parser turns the
 * text into a (key, language) table, and CsvResourceBundleSet turns that table into one
 * AppendableResourceBundle per language.
 */
package bamboo.core.i18n.imp;

import bamboo.cache.LazyRef;
import bamboo.cache.ValidationStrategy;
import bamboo.cache.strategies.ExplicitInvalidation;
import bamboo.cache.strategies.FileNotModified;
import bamboo.core.attr.Decomposer;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.io.ResourceManager;
import bamboo.core.io.UrlResolver;
import bamboo.core.util.InternalException;
import bamboo.core.util.Ref;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV resource bundles
 * 
 * <P>
 * The first line holds the languages, starting at the third column; each further
 * line holds a key in the first column and its local strings from the third column on.
 * Cells in the CSV file may be enclosed by " or '.
 * The separator between cells has to be configured.  
 * </P>
 *
 */
public class CsvBundleType implements BundleType {
	private static final Logger log = LoggerFactory.getLogger(CsvBundleType.class);	
	
	@Inject private ResourceManager resourceManager;
	@Inject private UrlResolver urlResolver; 
	
	public static final String RESOURCE_NAME = "resourceName";
	public static final String REFRESH_PERIOD = "refreshPeriod";
	public static final String ENCODING = "encoding";
	public static final String SEPARATOR = "separator";
	
	@Override public BundleLoader createLoader(final BundleDescriptor descriptor) {
		Decomposer.Attributes attrs = Decomposer.attributes(descriptor.getProperties());
		final String resourceName = attrs.getString(RESOURCE_NAME);
		final long refreshPeriod = attrs.getLong(REFRESH_PERIOD, 0);
		final String encoding = attrs.getString(ENCODING, "UTF-8");
		final String separator = attrs.getString(SEPARATOR, ";");
		
		try {
			final URL url = resourceManager.retrieve(resourceName);
			ValidationStrategy strategy;
			// A positive refresh period watches the file through FileNotModified at that period;
			// zero, the default, or a negative value uses ExplicitInvalidation.
			if (refreshPeriod>0) {
				strategy = new FileNotModified(url.getFile(), refreshPeriod);
			} else {
				strategy = new ExplicitInvalidation();
			}
			// Parsing happens inside resolve, so a read error surfaces as an InternalException on
			// the first getValue, not from createLoader; only the URL lookup can fail here.
			final Ref<CsvResourceBundleSet> resourceBundleSet = new LazyRef<CsvResourceBundleSet>(
					"resource bundle", strategy) {
				@Override protected CsvResourceBundleSet resolve() {
					try {
						log.info("loading resource bundle '"+resourceName+"'");
						return new CsvResourceBundleSet(new BufferedReader(new InputStreamReader(
								urlResolver.openStream(url), encoding)),
							separator.charAt(0));
					} catch (IOException exc) {
						throw new InternalException("cannot load resource bundle '"+
								resourceName, exc);
					}
				}
			};
			
			// Both methods read the same lazily loaded set, so locales and bundles come from one
			// parse of the file.
			return new ExtendedBundleLoader() {
				@Override public Set<Locale> getSupportedLocales() {
					return resourceBundleSet.getValue().getLocales();  
				}
				@Override public ResourceBundle load(Locale locale) {
					return resourceBundleSet.getValue().getBundle(locale);  
				}
			};

		} catch (IOException exc) {
			throw new InternalException("cannot load resource bundle '"+resourceName+"'", 
					exc);
		}
	}
	
	/**
	 * A set of resource bundles, one per locale 
	 *
	 */
	private class CsvResourceBundleSet {
		/**
		 * Keyed by language-only locales built from the header cells.
		 */
		private final Map<Locale, AppendableResourceBundle> bundles = Maps.newHashMap();

		public CsvResourceBundleSet(BufferedReader reader,
				char separator) throws IOException  {
			super();
			Table<String, String, String> data = new Parser().parse(reader, separator);
			for (String language : data.columnKeySet()) {
				// Columns whose header cell is empty are skipped.
				if (!StringHelpers.isEmpty(language)) {
					Locale locale = new Locale(language);
					AppendableResourceBundle bundle = new AppendableResourceBundle();
					bundles.put(locale, bundle);
					for (String key : data.rowKeySet()) {
						// A row lacking this language's cell yields null, which
						// AppendableResourceBundle logs and skips, so that key is absent from this
						// bundle.
						String value = data.get(key, language);
						bundle.put(key, value);
					}				
				}
			}			
		}

		public Set<Locale> getLocales() {
			return bundles.keySet();
		}

		public ResourceBundle getBundle(Locale locale) {
			// Country and variant are dropped, so de_CH finds the de bundle; a language with no
			// column throws MissingResourceException, which MessageFormattingImp catches before
			// trying the next loader.
			Locale localeLanguageOnly = new Locale(locale.getLanguage());
			ResourceBundle resourceBundle = bundles.get(localeLanguageOnly);
			if (resourceBundle==null) {
				throw new MissingResourceException("no resource bundle for language '"+
						locale.getLanguage()+"'", "", "");
			} else {
				return resourceBundle;
			}
		}
	}

	/**
	 * Parses a CSV file and produces a Table with dimensions (key, language) for locales
	 */
	public static class Parser {
		public Table<String, String, String> parse(BufferedReader reader, 
				char separator) throws IOException {
			Table<String, String, String> result = HashBasedTable.create();
			try {			
				// Header cells 0 and 1 hold no language; languages start at index 2, and the
				// second cell of data rows is likewise ignored. An empty file gives an empty
				// table.
				List<String> header = readLine(reader, separator);
				while (true) {
					List<String> line = readLine(reader, separator);
					if (line==null) {
						//end-of file
						break;
					}
					// Every line read has at least one cell; a blank line has only an empty key
					// and so adds nothing to the table.
					if (line.size()>0) {
						String key = line.get(0);
						
						int k = 2;
						try {
							for (String language : header.subList(2, header.size())) {
								// Cells missing at the end of a short row are skipped, e.g. a row
								// of 3 cells against 4 header columns stores only the first
								// language.
								if (line.size()>=k+1) {
									String value = line.get(k);
									// Doubled quotes inside a cell become single quotes, the CSV
									// escape for a literal quote.
									value = StringHelpers.replace(value, "\"\"", "\"");
									result.put(key, language, value);
									k++;
								}
							}
						} catch (ArrayIndexOutOfBoundsException exc) {
							throw new InternalException("failed to read resources for "+
									"key '"+key+"'");
						}					
					}
				}
				return result;
			} finally {
				reader.close();
			}
		}
		public String unquote(String string) {
			// Single quotes are stripped first, then double, so a cell written as '"x"' ends up as
			// x.
			return unquote(unquote(string, '\''), '"');
		}
		
		public String unquote(String string, char quote) {
			// Strips one pair of quotes only when both ends hold it; null, shorter strings and
			// unbalanced quotes pass through unchanged.
			if ((string!=null) && (string.length()>=2)&&(string.charAt(0)==quote)
					&&(string.charAt(string.length()-1)==quote)) {
				return string.substring(1, string.length()-1);
			} else {
				return string;
			}
		}
		
		public List<String> readLine(BufferedReader reader, char separator) 
				throws IOException {
			String line = reader.readLine();
			if (line!=null) {
				List<String> result = new ArrayList<String>();
				int from = 0;
				while (true) {
					// Splits at each separator, e.g. a;'b';c gives a, b and c, and a trailing
					// separator gives a final empty cell.
					int index = line.indexOf(separator, from);
					if (index<0) {
						result.add(unquote(line.substring(from)));
						break;
					} else {
						result.add(unquote(line.substring(from, index)));
						from = index+1;
					}
				}				
				return result;
			} else {
				return null;
			}
		}
		
	}
}
