/*
 * Represents audio packets as ByteBuffers and tells data packets apart from control markers. The
 * static block builds one shared one-byte buffer per Mark, and isData recognises markers only by
 * identity lookup in markByBuffer, not by content. Data packets are created little-endian over a
 * byte array. clone, duplicate and getLength return markers unchanged or treat them as empty, so a
 * marker keeps its identity as it is passed along.
 */
package bamboo.audio.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;

public class PacketUtilities
{
    /**
     * One shared buffer per Mark; createMarker always hands back this same instance, never a new
     * one.
     */
    private static final EnumMap<Mark, ByteBuffer> bufferByMark;
    /**
     * Keyed by identity because ByteBuffer.equals compares remaining content, so a data packet
     * holding the same single byte would otherwise be taken for a marker.
     */
    private static final Map<ByteBuffer, Mark> markByBuffer;
    
    static
    {
        bufferByMark = new EnumMap<Mark, ByteBuffer>(Mark.class);
        markByBuffer = new IdentityHashMap<ByteBuffer, Mark>();
        
        for (Mark mark : EnumSet.allOf(Mark.class))
        {
            byte[] bytes = new byte[] {mark.toByte()};
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            bufferByMark.put(mark, buffer);
            markByBuffer.put(buffer, mark);
        }
    }
            
    public static ByteBuffer clone(ByteBuffer packet)
    {
        // Markers are returned as they are, so isData still recognises the result.
        if (isData(packet))
        {
            // De-allocate the potentially larger array.
            int length = packet.remaining();
            // Copies only the remaining bytes, so a 4096-byte array with 100 bytes remaining
            // becomes a 100-byte array; get also moves the source's position to its limit, and the
            // new packet is little-endian whatever the source order was.
            byte[] bytes = new byte[length];
            packet.get(bytes);
            packet = createPacket(bytes);
        }
        
        return packet;
    }

    public static ByteBuffer duplicate(ByteBuffer packet)
    {
        // duplicate shares the content but has its own position and limit, and its order is reset
        // to big-endian, so the source order is copied back.
        return isData(packet)
            ? packet.duplicate().order(packet.order())
            : packet;
    }
    
    public static int getLength(ByteBuffer packet)
    {
        // Markers count as zero length even though their buffer holds one byte.
        return isData(packet)
            ? packet.remaining()
            : 0;
    }
    
    public static int getOffset(ByteBuffer packet)
    {
        // The offset into the array returned by getData; it only applies to array-backed buffers.
        return packet.arrayOffset() + packet.position();
    }
    
    public static byte[] getData(ByteBuffer packet)
    {
        return packet.array();
    }
   
    public static ByteBuffer createMarker(Mark mark)
    {
        return bufferByMark.get(mark);
    }
    
    public static ByteBuffer createPacket(byte[] bytes, int offset, int length)
    {
        return bytes == null
            ? null
            : ByteBuffer
                .wrap(bytes, offset, length)
                .order(ByteOrder.LITTLE_ENDIAN);
    }
    
    public static ByteBuffer createPacket(byte[] bytes)
    {
        return createPacket(bytes, 0, bytes == null ? 0 : bytes.length);
    }
    
    public static ByteBuffer createPacket(int nBytes)
    {
        return ByteBuffer.allocate(nBytes).order(ByteOrder.LITTLE_ENDIAN);
    }
    
    public static ByteBuffer createPacket(short[] shorts, int offset, int length)
    {
        // Two bytes per short, so length 3 gives a 6-byte packet; the short view takes the
        // little-endian order and its own position, so the packet's position stays 0.
        ByteBuffer packet = createPacket(2 * length);
        packet.asShortBuffer().put(shorts, offset, length);
        return packet;
    }
    
    public static ByteBuffer endOfStream()
    {
        return createMarker(Mark.END_OF_STREAM);
    }
    
    public static boolean isEndOfStream(ByteBuffer packet)
    {
        // Matches by content, not identity: any capacity-1 array-backed buffer whose byte equals
        // the end-of-stream byte counts, unlike isData.
        return packet.capacity() == 1 && packet.array()[0] == Mark.END_OF_STREAM_AS_BYTE; 
    }
    
    public static Mark toMark(ByteBuffer packet)
    {
        // Only a capacity-1 buffer is passed to Mark.fromByte; any larger buffer gives null.
        return 1 == packet.capacity() ? Mark.fromByte(packet.array()[0]) : null;
    }
    
    public static boolean isData(ByteBuffer packet)
    {
        return !markByBuffer.containsKey(packet);
    }
}
