/*
 * MemCache that puts a process-local LocalMemCache in front of the shared App Engine memcache.
 */
package bamboo.host.gae;

import bamboo.host.MemCache;
import bamboo.host.local.LocalMemCache;
import bamboo.time.Timestamp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class GaeTwoLevelMemCache implements MemCache {

    @Inject private GaeMemCache gaeMemCache;
    @Inject private LocalMemCache localMemCache;

    @Override public Object get(String key) {
        // The local cache is read first, and the shared cache only on a miss; a value found in the
        // shared cache is not copied into the local one.
        Object result = localMemCache.get(key);
        if (result == null) {
            result = gaeMemCache.get(key);
        }
        return result;
    }

    @Override public void put(String key, Object object, Timestamp expiry) {
        // Writes go to both levels, the shared cache first, with the same value and expiry.
        gaeMemCache.put(key, object, expiry);
        localMemCache.put(key, object, expiry);
    }

}
