package bamboo.host.local;

import bamboo.host.MemCache;
import bamboo.time.Timestamp;

import com.google.common.collect.Maps;
import com.google.inject.Singleton;

import java.util.Map;

@Singleton
public class LocalMemCache implements MemCache {
  private Map<String, Object> map = Maps.newConcurrentMap();

  /**
   * Null keys return null without reaching the map.
   */
  @Override
  public Object get(String key) {
    return key == null ? null : map.get(key);
  }

  @Override
  public void put(String key, Object object, Timestamp expiry) {
    // A null object removes the entry, because a concurrent map cannot hold null values.
    if (object == null) {
      map.remove(key);
    } else {
      map.put(key, object);
    }
  }
}
