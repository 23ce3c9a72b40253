/*
 * Delegates every Storage call to the GaeObjectManager of the current request. The manager comes
 * from the provider on each call, so this singleton can be shared while each request keeps its own
 * object cache, pending deletes and allocated keys.
 */
package bamboo.store.gae;

import bamboo.store.Persistent;
import bamboo.store.Query;
import bamboo.store.Storage;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/** A singleton wrapper that exposes {@link GaeObjectManager} as a {@link Storage}. */
@Singleton
public class GaeStorage implements Storage {
    // simple wrapper around GaeObjectManager which is an instance scoped to HttpServletRequest
    @Inject
    private Provider<GaeObjectManager> objectManagerProvider;

    private GaeObjectManager getObjectManager() {
        // The manager is request-scoped, so it is looked up on each call rather than kept in a
        // field. This needs an active request scope.
        return objectManagerProvider.get();
    }

    @Override
    public <T extends Persistent> T create(Class<T> clazz) {
        return getObjectManager().create(clazz);
    }

    @Override
    public void delete(Persistent object) {
        getObjectManager().delete(object);
    }

    @Override
    public <T extends Persistent> T get(Class<T> clazz, long id) {
        return getObjectManager().get(clazz, id);
    }

    @Override
    public <T extends Persistent> Query<T> select(Class<T> clazz) {
        return getObjectManager().select(clazz);
    }

    @Override
    public void rollback() {
        getObjectManager().rollback();
    }

    /**
     * Writes dirty cached objects and deletes queued keys. GaeStorageFilter also calls this after
     * each request.
     */
    public void commit() {
        getObjectManager().commit();
    }
}
