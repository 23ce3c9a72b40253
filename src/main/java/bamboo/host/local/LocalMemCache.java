/*
 * Keeps string-keyed values in one shared concurrent map, each paired with an optional expiry that
 * is only checked when the key is read.
 */
package bamboo.host.local;

import bamboo.core.util.Pair;
import bamboo.host.MemCache;
import bamboo.time.Timestamp;

import com.google.common.collect.Maps;
import com.google.inject.Singleton;

import java.util.Date;
import java.util.Map;

@Singleton
public class LocalMemCache implements MemCache {
  private Map<String, Pair<Object, Timestamp>> map = Maps.newConcurrentMap();

  /**
   * Null keys return null without reaching the map. An entry whose expiry has passed is dropped.
   */
  @Override
  public Object get(String key) {
    Pair<Object, Timestamp> entry = key == null ? null : map.get(key);
    // A null expiry never lapses; an expiry equal to the current time already counts as passed,
    // because after() is false for equal dates.
    if (entry != null && entry.getRightHand() != null && !entry.getRightHand().toDate().after(new Date())) {
      map.remove(key);
      entry = null;
    }
    return entry == null ? null : entry.getLeftHand();
  }

  @Override
  public void put(String key, Object object, Timestamp expiry) {
    if (object == null) {
      map.remove(key);
    } else {
      map.put(key, Pair.<Object, Timestamp>create(object, expiry));
    }
  }
}
