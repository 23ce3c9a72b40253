/*
 * Returns entity counts per Datastore kind, read from the built-in kind statistics entities. The
 * map is kept in the shared memory cache for three hours, so most calls skip the query.
 */
package bamboo.store.gae;

import bamboo.core.helpers.Safe;
import bamboo.host.MemCache;
import bamboo.time.Clock;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Query;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DatastoreStats {
  private static final String CACHE_KEY = "datastoreStats";
  private static final Logger log = LoggerFactory.getLogger(DatastoreStats.class);

  @Inject
  private Clock clock;
  @Inject
  private DatastoreService datastoreService;
  @Inject
  private MemCache memCache;

  @SuppressWarnings({ "unchecked" })
  public Map<String, Long> getEntityCount() {
    Map<String, Long> result = null;
    try {
      // A cache read that throws is treated as a miss, so the statistics are queried again instead
      // of failing.
      result = (Map<String, Long>) memCache.get(CACHE_KEY);
    } catch (RuntimeException exc) {
      // ok
    }
    if (result == null) {
      result = Maps.newHashMap();
      Query query = new Query("__Stat_Kind__");
      Iterable<Entity> entities = datastoreService.prepare(query).asIterable();
      for (Entity entity : entities) {
        String name = Safe.toString(entity.getProperty("kind_name"));
        // A missing or unreadable count becomes 0, and statistics rows without a kind name are
        // left out.
        long count = Safe.toLong(entity.getProperty("count"), 0);
        if (name != null) {
          result.put(name, count);
        }
      }
      // The expiry is three hours after the injected clock's current time.
      memCache.put(CACHE_KEY, result, clock.getTime().addHours(3));
    }
    return result;
  }
}
