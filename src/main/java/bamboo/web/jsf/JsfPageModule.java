/*
 * Guice module that maps URI wildcard patterns to page settings and provides a request-scoped
 * Page. Subclasses declare mappings in configurePages through uri(...) and a fluent builder that
 * writes into PageInfo entries. For a request, PageMapping collects the entries whose patterns
 * match, merges them and caches the result per URI. PageProvider then applies the caching headers,
 * runs the actions, and builds a Page from the template and the merged context attributes.
 */
package bamboo.web.jsf;

import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;
import bamboo.web.OverridableHttpServletRequestProvider;
import bamboo.web.util.HttpCaching;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.servlet.RequestScoped;
import com.google.inject.servlet.ServletScopes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class JsfPageModule extends AbstractModule {

	/**
	 * Created fresh in configure, so uri() can only be called during or after configure, in
	 * practice from configurePages.
	 */
	private PageMapping pageMapping;

	@Override
	protected final void configure() {
		pageMapping = new PageMapping();
		bind(PageMapping.class).toInstance(pageMapping);
		// Page is request scoped, so PageProvider runs its headers, actions and context lookups at
		// most once per request.
		bind(Page.class).toProvider(PageProvider.class).in(ServletScopes.REQUEST);
		configurePages();
	}

	/**
	 * Hook for subclasses; it runs after the mapping has been bound.
	 */
	protected void configurePages() {
	}

	/**
	 * The builder applies every setting to the entries of all given patterns. A pattern used in
	 * several uri() calls reuses its entry, so settings accumulate or overwrite.
	 */
	protected PageBinderBuilder uri(String... uriPatterns) {
		return new PageBinderBuilderImp(pageMapping.getOrCreatePageInfosByUriPattern(uriPatterns));
	}

	static Pattern toPattern(String wildCardExpression) {
		wildCardExpression = wildCardExpression.replace(".", "\\x" + Integer.toHexString('.'));
		return Pattern.compile(wildCardExpression.replace("*", ".*"));
	}

	/**
	 * Prints true, false, false: the pattern needs a leading '/' and the ".xhtml" suffix, and the
	 * match covers the whole string.
	 */
	public static void main(String[] args) {
		Pattern p = toPattern("/*.xhtml");
		System.out.println(p.matcher("/test.xhtml").matches());
		System.out.println(p.matcher("/test.html").matches());
		System.out.println(p.matcher("test.xhtml").matches());
	}

	public interface PageBinderBuilder {

		PageBinderBuilder attach(Class<? extends Context> context);

		PageBinderBuilder cacheControl(String string);

		PageBinderBuilder execute(Class<? extends Runnable> action);

		PageBinderBuilder expiresAfter(long duration, TimeUnit timeUnit);

		PageBinderBuilder noExpires();

		PageBinderBuilder render(TemplateLocator templateLocator);

		PageBinderBuilder render(String templateFile);
	}

	private class PageBinderBuilderImp implements PageBinderBuilder {

		private final List<PageInfo> pageInfos;

		private PageBinderBuilderImp(List<PageInfo> pageInfos) {
			this.pageInfos = pageInfos;
		}

		@Override
		public PageBinderBuilder cacheControl(String string) {
			for (PageInfo pageInfo : pageInfos) {
				pageInfo.setCacheControl(string);
			}
			return this;
		}

		@Override
		public PageBinderBuilder expiresAfter(long duration, TimeUnit timeUnit) {
			for (PageInfo pageInfo : pageInfos) {
				pageInfo.setExpiresAfterDuration(duration);
				pageInfo.setExpiresAfterTimeUnit(timeUnit);
			}
			return this;
		}

		@Override
		public PageBinderBuilder noExpires() {
			for (PageInfo pageInfo : pageInfos) {
				pageInfo.setExpiresAfterDuration(PageInfo.NO_EXPIRES);
				pageInfo.setExpiresAfterTimeUnit(null);
			}
			return this;
		}

		/**
		 * Wraps the fixed file name in a TemplateLocator that ignores the URI.
		 */
		@Override
		public PageBinderBuilder render(String templateFile) {
			render(new TemplateLocator() {

				@Override
				public String getTemplateFile(String uri) {
					return templateFile;
				}
			});
			return this;
		}

		@Override
		public PageBinderBuilder render(TemplateLocator templateLocator) {
			for (PageInfo pageInfo : pageInfos) {
				pageInfo.setTemplateLocator(templateLocator);
			}
			return this;
		}

		/**
		 * Contexts and actions are appended, so repeated calls add entries instead of replacing
		 * them.
		 */
		@Override
		public PageBinderBuilder attach(Class<? extends Context> context) {
			for (PageInfo pageInfo : pageInfos) {
				pageInfo.getContextList().add(context);
			}
			return this;
		}

		@Override
		public PageBinderBuilder execute(Class<? extends Runnable> action) {
			for (PageInfo pageInfo : pageInfos) {
				pageInfo.getActionList().add(action);
			}
			return this;
		}
	}

	/**
	 * Settings for one URI pattern, or the merged settings for one URI. Unset fields stay null, or
	 * 0 for the duration.
	 */
	private static class PageInfo {

		/**
		 * Sentinel that separates an explicit noExpires() from "not set", which is a duration of 0
		 * with a null unit.
		 */
		static final long NO_EXPIRES = Long.MIN_VALUE;
		private String cacheControl;
		private long expiresAfterDuration;
		private TimeUnit expiresAfterTimeUnit;
		private TemplateLocator templateLocator;
		private final List<Class<? extends Context>> contextList = Lists.newArrayList();
		private final List<Class<? extends Runnable>> actionList = Lists.newArrayList();

		public List<Class<? extends Context>> getContextList() {
			return contextList;
		}

		public List<Class<? extends Runnable>> getActionList() {
			return actionList;
		}

		public TemplateLocator getTemplateLocator() {
			return templateLocator;
		}

		public void setTemplateLocator(TemplateLocator templateLocator) {
			this.templateLocator = templateLocator;
		}

		public String getCacheControl() {
			return cacheControl;
		}

		public void setCacheControl(String cacheControl) {
			this.cacheControl = cacheControl;
		}

		public long getExpiresAfterDuration() {
			return expiresAfterDuration;
		}

		public void setExpiresAfterDuration(long expiresAfterDuration) {
			this.expiresAfterDuration = expiresAfterDuration;
		}

		public TimeUnit getExpiresAfterTimeUnit() {
			return expiresAfterTimeUnit;
		}

		public void setExpiresAfterTimeUnit(TimeUnit expiresAfterTimeUnit) {
			this.expiresAfterTimeUnit = expiresAfterTimeUnit;
		}
	}

	static class PageMapping {

		/**
		 * Linked map, so patterns are matched and merged in the order they were first declared.
		 */
		private final Map<String, PageInfo> uriPatternMappings = Maps.newLinkedHashMap();
		/**
		 * Soft values let the memory manager drop cached per-URI results, which are then rebuilt
		 * on the next lookup.
		 */
		private final Cache<String, PageInfo> cachedUriMappings = CacheBuilder.newBuilder().softValues().build();
		/**
		 * Each wildcard pattern is compiled once and reused.
		 */
		private final LoadingCache<String, Pattern> regexCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Pattern>() {

			@Override
			public Pattern load(String uriPattern) {
				return toPattern(uriPattern);
			}
		});

		private List<PageInfo> getOrCreatePageInfosByUriPattern(String[] uriPatterns) {
			List<PageInfo> pageInfos = Lists.newArrayList();
			for (String uriPattern : uriPatterns) {
				PageInfo pageInfo = uriPatternMappings.get(uriPattern);
				if (pageInfo == null) {
					pageInfo = new PageInfo();
					uriPatternMappings.put(uriPattern, pageInfo);
				}
				pageInfos.add(pageInfo);
			}
			return pageInfos;
		}

		private boolean matches(String uri, String uriPattern) {
			return regexCache.getUnchecked(uriPattern).matcher(uri).matches();
		}

		/**
		 * With exactly one match, the shared entry itself is returned. With zero matches, the
		 * result is an empty PageInfo whose duration 0 and null unit add no expiry header.
		 */
		private PageInfo merge(List<PageInfo> pageInfos) {
			PageInfo result;
			// Later matches override the template, Cache-Control and expiry of earlier ones;
			// contexts and actions are concatenated in match order.
			if (pageInfos.size() != 1) {
				result = new PageInfo();
				for (PageInfo pageInfo : pageInfos) {
					TemplateLocator templateLocator = pageInfo.getTemplateLocator();
					if (templateLocator != null) {
						result.setTemplateLocator(templateLocator);
					}
					result.getContextList().addAll(pageInfo.getContextList());
					result.getActionList().addAll(pageInfo.getActionList());
					if (pageInfo.getCacheControl() != null) {
						result.setCacheControl(pageInfo.getCacheControl());
					}
					// Expiry is copied only when an entry set it, either through noExpires or
					// through expiresAfter, which leaves a non-null unit.
					if (pageInfo.getExpiresAfterDuration() == PageInfo.NO_EXPIRES || pageInfo.getExpiresAfterTimeUnit() != null) {
						result.setExpiresAfterDuration(pageInfo.getExpiresAfterDuration());
						result.setExpiresAfterTimeUnit(pageInfo.getExpiresAfterTimeUnit());
					}
				}
			} else {
				result = pageInfos.get(0);
			}
			return result;
		}

		/**
		 * Tests every declared pattern against the full URI; one URI may match several patterns.
		 */
		private PageInfo matchPageInfo(String uri) {
			List<PageInfo> pageInfos = Lists.newArrayList();
			for (Map.Entry<String, PageInfo> uriPatternMapping : uriPatternMappings.entrySet()) {
				if (matches(uri, uriPatternMapping.getKey())) {
					pageInfos.add(uriPatternMapping.getValue());
				}
			}
			return merge(pageInfos);
		}

		/**
		 * Results are stored per URI, so mappings changed after a URI's first lookup may not be
		 * seen for that URI until its cached value is dropped.
		 */
		public PageInfo getPageInfo(String uri) {
			PageInfo result = cachedUriMappings.getIfPresent(uri);
			if (result == null) {
				result = matchPageInfo(uri);
				cachedUriMappings.put(uri, result);
			}
			return result;
		}
	}

	@RequestScoped
	static class PageProvider implements Provider<Page> {

		@Inject
		private HttpCaching httpCaching;
		@Inject
		private Injector injector;
		@Inject
		private PageMapping pageMapping;
		@Inject
		private OverridableHttpServletRequestProvider requestProvider;

		/**
		 * Each step runs once per request. Headers are set first, then the actions run in order,
		 * then the contexts are created and their attributes combined.
		 */
		@Override
		public Page get() {
			final String uri = requestProvider.get().getRequestURI();
			final PageInfo pageInfo = pageMapping.getPageInfo(uri);
			if (pageInfo.getCacheControl() != null) {
				httpCaching.cacheControl(pageInfo.getCacheControl());
			}
			// An expiry header is sent only for an expiresAfter setting; NO_EXPIRES and the unset
			// state both skip it.
			if (pageInfo.getExpiresAfterDuration() != PageInfo.NO_EXPIRES && pageInfo.getExpiresAfterTimeUnit() != null) {
				httpCaching.expiresAfter(pageInfo.getExpiresAfterDuration(), pageInfo.getExpiresAfterTimeUnit());
			}
			// Each action is created by the injector and runs before any context is created.
			for (Class<? extends Runnable> action : pageInfo.getActionList()) {
				injector.getInstance(action).run();
			}
			TemplateLocator templateLocator = pageInfo == null ? null : pageInfo.getTemplateLocator();
			final String template = templateLocator == null ? null : templateLocator.getTemplateFile(uri);
			// Attributes of every attached context are added in list order; contexts that return
			// null attributes are skipped.
			final Composer.Composable<Decomposer.Attributes> allAttributes = Composer.attributes();
			List<Class<? extends Context>> contextList = pageInfo == null ? null : pageInfo.getContextList();
			if (contextList != null) {
				for (Class<? extends Context> contextClass : contextList) {
					Context context = injector.getInstance(contextClass);
					Decomposer.Attributes attributes = context.getAttributes();
					if (attributes != null) {
						allAttributes.putAll(attributes);
					}
				}
			}
			// The merged context is built once, and every Page call returns this same object.
			final Context mergedContext = new Context() {

				@Override
				public Decomposer.Attributes getAttributes() {
					return allAttributes.get();
				}
			};
			return new Page() {

				@Override
				public String getTemplateFile() {
					return template;
				}

				@Override
				public Context getContext() {
					return mergedContext;
				}
			};
		}
	}
}
