/*
 * Contract for a key-value cache whose entries are stored with an expiry timestamp.
 */
package bamboo.host;

import bamboo.time.Timestamp;

public interface MemCache {
    
    Object get(String key);

    void put(String key, Object value, Timestamp expiry);
    
}
