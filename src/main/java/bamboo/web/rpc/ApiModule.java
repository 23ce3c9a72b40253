/*
 * Guice module base that registers API descriptors and error handlers in two string-keyed map
 * bindings. Each key is a path prefix that always starts with a slash. Subclasses call bindApi and
 * bindErrorHandler from configureApis. Those methods need the binders that configure creates
 * first, so they work only from within configureApis.
 */
package bamboo.web.rpc;

import bamboo.core.MapBinder;

import com.google.inject.AbstractModule;
import com.google.inject.servlet.ServletScopes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApiModule extends AbstractModule {
	private static final Logger log = LoggerFactory.getLogger(ApiModule.class);

	private MapBinder<String, ApiDescriptor> descBinder;
	private MapBinder<String, RpcErrorHandler> errorBinder;

	protected void bindApi(String apiPrefix, Class<?> apiClass) {
		// For example "users" becomes "/users", while "/users" is kept as is.
		if (!apiPrefix.startsWith("/")) {
			apiPrefix = "/" + apiPrefix;
		}
		descBinder.addBinding(apiPrefix).toInstance(new ApiDescriptor(apiClass));
	}

	protected void bindErrorHandler(String apiPrefix, Class<? extends RpcErrorHandler> handlerClass){
		if(!apiPrefix.startsWith("/")){
			apiPrefix = "/" + apiPrefix;
		}
		errorBinder.addBinding(apiPrefix).to(handlerClass);
	}
	
	@Override
	protected final void configure() {
		log.info("api module binding");

		descBinder = MapBinder.newMapBinder(binder(), String.class, ApiDescriptor.class);
		errorBinder = MapBinder.newMapBinder(binder(), String.class, RpcErrorHandler.class);

		// RpcContext gets one instance per servlet request.
		bind(RpcContext.class).in(ServletScopes.REQUEST);
		
		configureApis();
	}

	protected abstract void configureApis();

	static class ApiDescriptor {
		private final Class<?> apiClass;

		public ApiDescriptor(Class<?> clazz) {
			this.apiClass = clazz;
		}

		public Class<?> getApiClass() {
			return apiClass;
		}
	}

}
