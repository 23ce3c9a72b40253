/*
 * Binds a single Datastore service instance and maps Storage to GaeStorage and Identity to
 * GaeIdentity. It also routes every request path through the task filter and the storage filter.
 */
package bamboo.store.gae;

import bamboo.host.gae.GaeTaskFilter;
import bamboo.store.Identity;
import bamboo.store.Storage;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceConfig;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.inject.servlet.ServletModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The module configures Google AppEngine storage implementation. */
public class GaeStorageModule extends ServletModule {
    private static final Logger log = LoggerFactory.getLogger(GaeStorageModule.class);

    @Override
    protected void configureServlets() {
        log.info("GAE data module binding");
        // Google AppEngine Datastore
        DatastoreService datastoreService = DatastoreServiceFactory.getDatastoreService(DatastoreServiceConfig.Builder.withDefaults());
        bind(DatastoreService.class).toInstance(datastoreService);
        // Storage resolves to the singleton wrapper rather than the request-scoped manager, so it
        // can be injected into singletons.
        bind(Storage.class).to(GaeStorage.class);
        bind(Identity.class).to(GaeIdentity.class);
        // GaeTaskFilter is registered first, so it wraps GaeStorageFilter, and the commit finishes
        // before control returns to it.
        filter("/*").through(GaeTaskFilter.class);
        filter("/*").through(GaeStorageFilter.class);
    }
}
