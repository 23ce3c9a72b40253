/*
 * A named packet store that can be pushed into, pulled from and cleared.
 */
package bamboo.audio.packet;

public interface PacketBuffer extends PacketSource, PacketSink {
    void clear();    
    String getName();
    void setName(String name);
}
