/*
 * Defines control marks carried in audio packet streams. toByte maps each mark to a fixed byte
 * code, and fromByte maps it back through a 256-entry table filled once when the class loads. The
 * twelve key-press marks also map to a dial-pad character through toKey.
 */
package bamboo.audio.packet;

import bamboo.core.util.InternalException;

import java.util.EnumSet;

public enum Mark {
    END_OF_STREAM,
    KEEP_ALIVE,
    KEY_PRESS_0,
    KEY_PRESS_1,
    KEY_PRESS_2,
    KEY_PRESS_3,
    KEY_PRESS_4,
    KEY_PRESS_5,
    KEY_PRESS_6,
    KEY_PRESS_7,
    KEY_PRESS_8,
    KEY_PRESS_9,
    KEY_PRESS_STAR,
    KEY_PRESS_HASH,
    PICK_UP,
    RINGING,
    BUSY,
    HANG_UP,
    LIVE,
    MUTE,
    KNOCKING,
    MUSIC_ON,
    MUSIC_OFF,
    RECONNECT,
    ABORT,
    KNOCKING_OFF;
    
    /**
     * Same code that toByte returns for END_OF_STREAM.
     */
    public static final byte END_OF_STREAM_AS_BYTE = (byte) 127;
    /**
     * Indexed by the unsigned byte value 0..255; codes that belong to no mark stay null.
     */
    private static final Mark[] marksByByte = new Mark[256];
    static {
        // Masking with 0xff maps the signed byte to 0..255; KEEP_ALIVE, for example, lands in slot
        // 99. The codes are distinct, so each slot holds at most one mark.
        for (Mark mark : EnumSet.allOf(Mark.class))
            marksByByte[mark.toByte() & 0xff] = mark;
    }
    
    public static Mark fromByte(byte b) {
        // Returns null for a byte with no mark, such as 10 or 24; a negative byte such as -1 reads
        // slot 255.
        return marksByByte[b & 0xff];
    }
    
    public byte toByte() {
        int i;
        // The codes do not follow declaration order (PICK_UP is 22 but RINGING is 20), so
        // ordinal() cannot stand in for them.
        switch (this) {
        case END_OF_STREAM: i = END_OF_STREAM_AS_BYTE; break;
        case KEEP_ALIVE: i = 99; break;
        case KEY_PRESS_0: i = 0; break;
        case KEY_PRESS_1: i = 1; break;
        case KEY_PRESS_2: i = 2; break;
        case KEY_PRESS_3: i = 3; break;
        case KEY_PRESS_4: i = 4; break;
        case KEY_PRESS_5: i = 5; break;
        case KEY_PRESS_6: i = 6; break;
        case KEY_PRESS_7: i = 7; break;
        case KEY_PRESS_8: i = 8; break;
        case KEY_PRESS_9: i = 9; break;
        case KEY_PRESS_STAR: i = 11; break;
        case KEY_PRESS_HASH: i = 12; break;
        case PICK_UP: i = 22; break;
        case RINGING: i = 20; break;
        case BUSY: i = 21; break;
        case HANG_UP: i = 23; break;
        case LIVE: i = 25; break;
        case MUTE: i = 26; break;
        case KNOCKING: i = 27; break;
        case MUSIC_ON: i = 28; break;
        case MUSIC_OFF: i = 29; break;
        case RECONNECT: i = 30; break;
        case ABORT: i = 31; break;
        case KNOCKING_OFF: i = 32; break;
        // This line is unreachable while every constant has a case, but it lets the compiler treat
        // i as assigned. A constant added without a case would throw here, already during class
        // initialization, since the static block calls toByte for each mark.
        default: throw new InternalException("unknown mark " + this);
        }
        return (byte) i;
    }

    /**
     * Returns null for every non-key mark, hence the boxed Character.
     */
    public Character toKey() {
        Character character;
        switch (this) {
        case KEY_PRESS_0: character = '0'; break;
        case KEY_PRESS_1: character = '1'; break;
        case KEY_PRESS_2: character = '2'; break;
        case KEY_PRESS_3: character = '3'; break;
        case KEY_PRESS_4: character = '4'; break;
        case KEY_PRESS_5: character = '5'; break;
        case KEY_PRESS_6: character = '6'; break;
        case KEY_PRESS_7: character = '7'; break;
        case KEY_PRESS_8: character = '8'; break;
        case KEY_PRESS_9: character = '9'; break;
        case KEY_PRESS_STAR: character = '*'; break;
        case KEY_PRESS_HASH: character = '#'; break;
        default: character = null;
        }
        return character;
    }    
}
