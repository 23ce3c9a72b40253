/*
 * Provides the shared base for packet stages, keeping the filter chain in a copy-on-write list and
 * the name in a concurrent metadata map. filter runs a packet through the chain in attach order
 * and stops at the first filter that returns null. Every instance detaches all its filters when it
 * is closed, through one shared listener. It also logs each state change if debug logging was on
 * for the concrete class at construction. Data packets must be little-endian; filter rejects any
 * other order with an InternalException.
 */
package bamboo.audio.packet;

import bamboo.active.Active;
import bamboo.active.ActiveObject;
import bamboo.active.StateChangeEvent;
import bamboo.active.StateChangeListener;
import bamboo.active.StateChangeListenerAdapter;
import bamboo.core.helpers.Safe;
import bamboo.core.util.InternalException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PacketProcessorAdapter extends ActiveObject implements PacketProcessor {
    public static final String METADATA_KEY_NAME = "name";
    /**
     * While this is true, filter checks the byte order of every data packet.
     */
    private static final boolean TEST_FOR_LITTLE_ENDIAN = true;
    
    /**
     * One listener serves all instances. It casts its argument to PacketProcessorAdapter, so it
     * suits only instances of this class, as added by the constructor; each filter gets its
     * detached callback.
     */
    private static final StateChangeListenerAdapter clearFiltersOnClose = new StateChangeListenerAdapter() {
        public void closed(Active object) {
            PacketProcessorAdapter processor = (PacketProcessorAdapter) object;
            for (PacketFilter filter : Safe.clone(processor.getFilters()))
                processor.detachFilter(filter);
        }        
    };
    
    /**
     * Copy-on-write, so filter can iterate while other threads attach or detach filters; each
     * change copies the list.
     */
    private final List<PacketFilter> filters = new CopyOnWriteArrayList<PacketFilter>();
    private final Map<String, String> metaData = new ConcurrentHashMap<String, String>(); 

    protected PacketProcessorAdapter() {
        addPostStateChangeListener(clearFiltersOnClose);
        initLogging();
    }

    private void initLogging() {
        final Logger log = LoggerFactory.getLogger(getClass());
        // Checked once at construction: if debug logging is off then, no listener is added, and
        // enabling it later logs nothing for this instance.
        if (log.isDebugEnabled())
            addPreStateChangeListener(new StateChangeListener() {
                public void notify(StateChangeEvent event) {
                    // Checked again on each event, so turning debug logging off later silences the
                    // messages.
                    if (log.isDebugEnabled())
                        log.debug("'" + PacketProcessorAdapter.this.getName() + "': " + 
                                event.getOldState() + "->" + event.getNewState());
                }                
            });
    }

    public String getName() {
        // Returns null until setName has been called.
        return getMetaData().get(METADATA_KEY_NAME);
    }

    public void setName(String name) {
        // ConcurrentHashMap rejects a null name with a NullPointerException.
        getMetaData().put(METADATA_KEY_NAME, name);
    }    

    public final Map<String, String> getMetaData() {
        return metaData;
    }

    public void attachFilter(PacketFilter filter) {
        if (filter != null) {
            // The filter is told before it joins the list, so this processor does not pass it a
            // packet before attached has run. Attaching the same filter twice adds it twice.
            filter.attached(this);
            filters.add(filter);
        }
    }

    public void detachFilter(PacketFilter filter) {
        if (filter != null) {
            // Removed first, so later calls to filter do not reach it; remove takes out only one
            // occurrence of a filter attached twice.
            filters.remove(filter);
            filter.detached(this);
        }
    }

    public List<PacketFilter> getFilters() {
        // A read-only view over the live list, not a snapshot.
        return Collections.unmodifiableList(filters);
    }

    /**
     * Pass packet through filters.
     * 
     * @param packet the packet to process.
     * 
     * @return a valid packet, or null if packet shall not be transmitted.
     * 
     * @throws InterruptedException if a filter is interrupted.
     */
    protected ByteBuffer filter(ByteBuffer packet) throws InterruptedException {
        // data packets must be little-endian
        if (TEST_FOR_LITTLE_ENDIAN && PacketUtilities.isData(packet) && packet.order() != ByteOrder.LITTLE_ENDIAN)
            throw new InternalException("invalid byte order");

        // perform filtering
        if (filters.size() > 0)
            for (PacketFilter filter : filters) {
                // Each filter receives the previous filter's output; with filters A then B, if A
                // returns null, B is not called and null is returned.
                packet = filter.process(packet);
                if (packet == null)
                    break;
            }
        return packet;
    }

    @Override
    public String toString() {
        // Gives, for example, "PacketTransporterAdapter[line] " with a trailing space, or only the
        // class name when no name is set.
        StringBuilder result = new StringBuilder();
        result.append(getClass().getSimpleName());
        String name = getName();
        if (name != null) {
            result.append('[');
            result.append(name);
            result.append("] ");
        }
        return result.toString();
    }
}
