/*
 * Fans each pushed packet out to every connected sink, giving each sink its own copy from
 * PacketUtilities.duplicate. A RuntimeException from one output is logged, and the remaining
 * outputs still receive the packet.
 */
package bamboo.audio.packet;

import bamboo.core.util.ConcurrentHashSet;

import java.nio.ByteBuffer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneToManySink implements PacketSink, PacketMultiplexer {
    private static final Logger log = LoggerFactory.getLogger(OneToManySink.class);
    /**
     * Used only in log messages and toString, and null until setName is called.
     */
    private String name;
    private final Set<PacketSink> outputs = new ConcurrentHashSet<PacketSink>();

    public void push(ByteBuffer packet) throws InterruptedException {
        for (PacketSink output : outputs) {
            try {
                // An InterruptedException from an output is not caught: it ends the loop, so
                // outputs not yet reached miss this packet.
                output.push(PacketUtilities.duplicate(packet));
            } catch (RuntimeException exc) {
                log.error(name + ": push to " + output + " failed", exc);
            }
        }
    }

    public void connect(PacketSink sink) {
        // Adding a sink that is already present has no effect, since outputs is a Set.
        outputs.add(sink);
        if (log.isDebugEnabled())
            log.debug(name + ": added " + sink + " (total " + outputs.size() + ")");
    }

    public void disconnect(PacketSink sink) {
        outputs.remove(sink);
        if (log.isDebugEnabled())
            log.debug(name + ": removed " + sink + " (total " + outputs.size() + ")");
    }

    public void clear() {
        outputs.clear();                
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
