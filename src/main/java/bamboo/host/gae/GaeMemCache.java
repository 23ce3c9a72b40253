/*
 * MemCache backed by the App Engine memcache service, which is obtained once when the singleton is
 * created.
 */
package bamboo.host.gae;

import bamboo.host.MemCache;
import bamboo.time.Timestamp;

import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.inject.Singleton;

@Singleton
public class GaeMemCache implements MemCache {
    
    private final MemcacheService memcacheService = MemcacheServiceFactory.getMemcacheService();
    
    GaeMemCache() {
    }

    @Override public Object get(String key) {
        // A null key is treated as a miss and never reaches the service.
        return (key == null) ? null : memcacheService.get(key);
    }

    @Override public void put(String key, Object object, Timestamp expiry) {
        // Putting null deletes the key, so a later get returns null, just as it does for a missing
        // entry.
        if (object == null) {
            memcacheService.delete(key);
        } else {
            // A null expiry stores the entry without an expiration; otherwise the entry expires at
            // that absolute date.
            memcacheService.put(key, object, (expiry == null) ? null : Expiration.onDate(expiry.toDate()));
        }
    }

}
