/*
 * Creates a JCache Cache from the platform's CacheManager, with GCacheFactory.EXPIRATION_DELTA set
 * so that stored entries expire timeoutSecs seconds after they are put.
 */
package bamboo.host.gae;

import bamboo.core.util.InternalException;

import com.google.appengine.api.memcache.stdimpl.GCacheFactory;

import java.util.Collections;

import javax.cache.Cache;
import javax.cache.CacheException;
import javax.cache.CacheFactory;
import javax.cache.CacheManager;

public class CacheProvider {
    
    public Cache create(int timeoutSecs) {
        try {
            CacheFactory cacheFactory = CacheManager.getInstance().getCacheFactory();
            return cacheFactory.createCache(Collections.singletonMap(
                    GCacheFactory.EXPIRATION_DELTA, timeoutSecs));
        } catch (CacheException exc) {
            // The checked CacheException is wrapped in the unchecked InternalException, so callers
            // need not declare it.
            throw new InternalException("cannot create cache", exc);
        } 
    }

}
