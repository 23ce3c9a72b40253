/*
 * An active packet-handling stage with a name, string metadata and a list of filters that its
 * packets pass through.
 */
package bamboo.audio.packet;

import bamboo.active.Active;

import java.util.List;
import java.util.Map;

public interface PacketProcessor extends Active {
    void attachFilter(PacketFilter filter);
    void detachFilter(PacketFilter filter);
    List<PacketFilter> getFilters();
    String getName();
    void setName(String name);
    Map<String, String> getMetaData();    
}
