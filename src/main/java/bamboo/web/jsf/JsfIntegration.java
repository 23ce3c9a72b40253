/*
 * Connects Guice-managed pages and components to a Mojarra JSF/Facelets runtime.
 * installTagLibraries registers one CustomTagLib per injected descriptor. Each library resolves EL
 * functions from registered classes and loads tag templates lazily from template directories.
 * Three servlet filters act on each request: one fixes the content type, one forwards to a page's
 * template under "/faces", and one replaces the servlet session with a throwaway in-memory one.
 * PageState and StandardComponentHandler give views and components access to the request's Page
 * attributes and Guice-injected members. The static helpers depend on Guice static injection
 * having filled the static fields first.
 */
package bamboo.web.jsf;

import bamboo.cache.Cache;
import bamboo.core.attr.Decomposer;
import bamboo.core.io.ResourceManager;
import bamboo.web.filter.AbstractFilter;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.servlet.RequestScoped;
import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.config.WebConfiguration;
import com.sun.faces.facelets.tag.AbstractTagLibrary;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.view.facelets.ComponentConfig;
import javax.faces.view.facelets.ComponentHandler;
import javax.faces.view.facelets.FaceletContext;
import javax.faces.view.facelets.TagAttribute;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an utility class used internally in bamboo.web.jsf package.
 */
class JsfIntegration {

	/**
	 * Guice sets these static fields only when static injection is requested for this class. Until
	 * then they are null, and every static helper and nested class that reads them fails.
	 */
	@Inject
	private static Injector injector;
	@Inject
	private static Provider<PageState> pageStateProvider;
	@Inject
	private static Provider<ServletContext> servletContextProvider;
	@Inject
	private static Map<String, TagLibDescriptor> tagLibraryDescriptors;

	private static final Logger log = LoggerFactory.getLogger(JsfIntegration.class);

	/**
	 * Needs an active FacesContext, so it must run inside JSF request processing. Tag libraries
	 * are added to the Facelets compiler held by the ApplicationAssociate.
	 */
	static void installTagLibraries() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ApplicationAssociate associate = ApplicationAssociate.getInstance(facesContext.getExternalContext());
		// The refresh override goes to the web configuration before any library is added. A period
		// of -1 turns off the periodic check for changed facelet files.
		if (JsfFaceletsModule.faceletsRefreshDisabled) {
			WebConfiguration.getInstance(facesContext.getExternalContext()).overrideContextInitParameter(
					WebConfiguration.WebContextInitParameter.FaceletsDefaultRefreshPeriod, "-1");
		}
		// If no ApplicationAssociate exists for this context, no custom libraries are installed
		// and no message is logged.
		if (associate != null) {
			log.info("installing custom tag libraries");
			for(String namespace : tagLibraryDescriptors.keySet()) {
				associate.getCompiler().addTagLibrary(new CustomTagLib(tagLibraryDescriptors.get(namespace)));
			}
		}
	}

	/**
	 * Returns the memoized attributes of the current request's PageState, so repeated calls within
	 * one request reuse one attribute set.
	 */
	static Decomposer.Attributes getCurrentPageAttributes() {
		return pageStateProvider.get().getAttributes();
	}

	static ServletContext getServletContext() {
		return servletContextProvider.get();
	}

	interface ComponentDescriptor {

		String getComponentType();

		String getTagName();
	}

	/**
	 * Singleton filter that forces every response through it to be HTML encoded as UTF-8.
	 */
	@Singleton
	static class ContentTypeFilter extends AbstractFilter {

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			// The type and encoding are set before the chain runs, so writers obtained downstream
			// already use UTF-8.
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			chain.doFilter(request, response);
		}
	}

	/**
	 * Facelets tag library for one descriptor's namespace. Components are registered eagerly, EL
	 * functions are looked up on demand, and template tags are added the first time Facelets asks
	 * for them.
	 */
	static class CustomTagLib extends AbstractTagLibrary {

		private static final Logger log = LoggerFactory.getLogger(CustomTagLib.class);
		/**
		 * EL function classes searched by findMethod. Because this is a HashSet, the order in
		 * which classes are searched is unspecified.
		 */
		private final Set<Class<?>> classes = new HashSet<Class<?>>();
		/**
		 * Caches successful function lookups by name only, which is enough because createFunction
		 * rejects other namespaces first.
		 */
		private final Cache<String, Method> methods = new Cache<String, Method>();
		private final TagLibDescriptor descriptor;

		CustomTagLib(TagLibDescriptor descriptor) {
			super(descriptor.getNamespace());
			this.descriptor = descriptor;
			for (Class<?> elMethodClass : descriptor.getElMethodClasses()) {
				registerElMethods(elMethodClass);
			}
			for (ComponentDescriptor component : descriptor.getComponents()) {
				// Every descriptor component uses StandardComponentHandler and passes a null
				// renderer type to addComponent.
				addComponent(component.getTagName(), component.getComponentType(), null, StandardComponentHandler.class);
			}
		}

		/**
		 * When the base library lacks the tag and the namespace is ours, the code looks for
		 * "<name>.xhtml" in the template directories. If found, it registers the file as a user
		 * tag, so later lookups succeed through the superclass.
		 */
		@Override
		public boolean containsTagHandler(String ns, String localName) {
			boolean exists = super.containsTagHandler(ns, localName);
			if (!exists && descriptor.getNamespace().equals(ns)) {
				URL tagResourceUrl = findTagResource(localName);
				if (tagResourceUrl != null) {
					registerTag(tagResourceUrl);
					exists = true;
				}
			}
			return exists;
		}

		/**
		 * The first template directory whose retrieve call does not throw IOException decides the
		 * result; later directories are tried only after an IOException.
		 */
		private URL findTagResource(String name) {
			for (String templateDir : descriptor.getTemplateDirs()) {
				try {
					return injector.getInstance(ResourceManager.class).retrieve(templateDir + "/" + name + ".xhtml");
				} catch (IOException e) {
					// not found in this directory, try the next one
				}
			}
			return null;
		}

		private void registerTag(URL url) {
			String path = url.getPath();
			// Takes the text between the last '/' and the last '.', so ".../tags/button.xhtml"
			// registers the tag "button". A path with no '.' after the last '/' makes substring
			// throw.
			String tagName = path.substring(path.lastIndexOf('/')+1, path.lastIndexOf('.'));
			addUserTag(tagName, url);
			log.debug("registering tag '" + tagName + "' from " + url);
		}

		private void registerElMethods(Class<?> clazz) {
			classes.add(clazz);
		}

		/**
		 * Answers by doing a full lookup, so the first containsFunction call also fills the method
		 * cache.
		 */
		@Override
		public boolean containsFunction(String ns, String name) {
			return createFunction(ns, name) != null;
		}

		@Override
		public Method createFunction(String ns, String name) {
			Method method = null;
			// Names in foreign namespaces always yield null without touching the cache.
			if (containsNamespace(ns, null)) {
				method = methods.get(name);
				// Only hits are cached; an unknown name rescans every class on each call.
				if (method == null) {
					method = findMethod(name);
					if (method != null) {
						methods.put(name, method);
					}
				}
			}
			return method;
		}

		/**
		 * Returns the first declared method with a matching name, ignoring parameters and
		 * modifiers. With overloads or the same name in several classes, which one wins depends on
		 * the iteration order.
		 */
		private Method findMethod(String name) {
			for (Class<?> clazz : classes) {
				for (Method method : clazz.getDeclaredMethods()) {
					if (method.getName().equals(name)) {
						return method;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Sends requests whose Page has a template to the JSF servlet; otherwise passes them along.
	 */
	@Singleton
	static class PageFilter extends AbstractFilter {

		@Inject
		private Provider<Page> pageProvider;

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			Page page = pageProvider.get();
			String template = page.getTemplateFile();
			// With no template, the request continues down the filter chain unchanged.
			if (template == null) {
				chain.doFilter(httpRequest, httpResponse);
			} else {
				// Forwards rather than chaining, so later filters are skipped. For example,
				// template "/home.xhtml" goes to "/faces/home.xhtml".
				request.getRequestDispatcher("/faces" + template).forward(request, response);
			}
		}
	}

	/**
	 * Request scoped, so each request gets its own memoized view of its Page's context attributes.
	 */
	@RequestScoped
	static class PageState {

		@Inject
		Page page;
		/**
		 * Suppliers.memoize calls page.getContext().getAttributes() at most once for this
		 * instance; later calls return that same result.
		 */
		private final Supplier<Decomposer.Attributes> attributes = Suppliers.memoize(new Supplier<Decomposer.Attributes>() {

			@Override
			public Decomposer.Attributes get() {
				return page.getContext().getAttributes();
			}
		});

		public Decomposer.Attributes getAttributes() {
			return attributes.get();
		}
	}

	@Singleton
	static class SessionFakeFilter extends AbstractFilter {

		@Inject
		Provider<ServletContext> servletContextProvider;

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			chain.doFilter(new FakeSessionHttpServletRequest((HttpServletRequest) request), response);
		}

		class FakeSessionHttpServletRequest extends HttpServletRequestWrapper {

			public FakeSessionHttpServletRequest(HttpServletRequest request) {
				super(request);
			}

			@Override
			public HttpSession getSession() {
				return getSession(true);
			}

			/**
			 * getSession(false) always returns null. Each getSession(true) call builds a fresh
			 * session, so attributes set through one call are not visible through the next.
			 */
			@Override
			public HttpSession getSession(boolean create) {
				// The anonymous session keeps the legacy value API and the attribute API in two
				// separate maps; invalidate empties both.
				return (create ? new HttpSession() {
					private Map<String, Object> values = new HashMap<String, Object>();
					private Map<String, Object> attributes = new HashMap<String, Object>();

					@Override
					public void setMaxInactiveInterval(int interval) {
					}

					@Override
					public void setAttribute(String key, Object value) {
						attributes.put(key, value);
					}

					@Override
					public void removeValue(String key) {
						values.remove(key);
					}

					@Override
					public void removeAttribute(String key) {
						attributes.remove(key);
					}

					@Override
					public void putValue(String key, Object value) {
						values.put(key, value);
					}

					@Override
					public boolean isNew() {
						// Reports itself as new, with zero times, an empty id and a zero max
						// inactive interval; setMaxInactiveInterval has no effect.
						return true;
					}

					@Override
					public void invalidate() {
						values.clear();
						attributes.clear();
					}

					@Override
					public String[] getValueNames() {
						// Returns a snapshot array; later putValue calls do not change it.
						return values.keySet().toArray(new String[values.size()]);
					}

					@Override
					public Object getValue(String key) {
						return values.get(key);
					}

					@Override
					public HttpSessionContext getSessionContext() {
						return null;
					}

					@Override
					public ServletContext getServletContext() {
						return servletContextProvider.get();
					}

					@Override
					public int getMaxInactiveInterval() {
						return 0;
					}

					@Override
					public long getLastAccessedTime() {
						return 0;
					}

					@Override
					public String getId() {
						return "";
					}

					@Override
					public long getCreationTime() {
						return 0;
					}

					@Override
					public Enumeration<?> getAttributeNames() {
						return new Vector<String>(attributes.keySet()).elements();
					}

					@Override
					public Object getAttribute(String key) {
						return attributes.get(key);
					}
				} : null);
			}
		}
	}

	/**
	 * Component whose handler copies its tag attributes into a map of its own, next to the
	 * standard UIComponent attribute map.
	 */
	public static class StandardComponent extends UIComponentBase {

		/**
		 * Filled by StandardComponentHandler when the component is created, keyed by the
		 * attribute's local name.
		 */
		private final Map<String, Object> attributes = Maps.newHashMap();

		@Override
		public String getFamily() {
			return "facelets";
		}

		public Map<String, Object> getActualAttributes() {
			return attributes;
		}
	}

	public static class StandardComponentHandler extends ComponentHandler {

		public StandardComponentHandler(ComponentConfig config) {
			super(config);
		}

		/**
		 * The superclass callback runs first, then Guice injects the component's members.
		 * Attribute copying happens only for StandardComponent instances.
		 */
		@Override
		public void onComponentCreated(FaceletContext ctx, UIComponent c, UIComponent parent) {
			super.onComponentCreated(ctx, c, parent);
			injector.injectMembers(c);
			if (c instanceof StandardComponent) {
				StandardComponent comp = (StandardComponent) c;
				// Each attribute is evaluated once, with the creation-time FaceletContext, and the
				// result is stored rather than the expression. Duplicate local names keep the last
				// value.
				for (TagAttribute tagAttr : getTag().getAttributes().getAll()) {
					comp.getActualAttributes().put(tagAttr.getLocalName(), tagAttr.getObject(ctx));
				}
			}
		}
	}

	/**
	 * Describes one tag library: its namespace, its components, the classes searched for EL
	 * functions, and the directories searched for tag templates.
	 */
	interface TagLibDescriptor {

		Collection<ComponentDescriptor> getComponents();

		Collection<Class<? extends Object>> getElMethodClasses();

		String getNamespace();

		Collection<String> getTemplateDirs();
	}
}
