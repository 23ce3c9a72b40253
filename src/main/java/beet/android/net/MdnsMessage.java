/*
 * Converts between raw DNS-format datagram bytes and a message object that holds a header and
 * lists of query and answer records. fromByteArray walks the bytes with one shared OffsetHolder,
 * and getUShort, getInt and getString each advance it, so the header must be read in wire order
 * before any record. toByteArray goes the other way: it writes the header with counts taken from
 * the list sizes, then each query name as length-prefixed labels. Only PTR answers have their data
 * decoded; the data of other answer types is skipped by its length.
 */
package beet.android.net;

import beet.android.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MdnsMessage {

  public int transactionId;
  public int flags;
  /**
   * The authority and additional counts are kept as read and written back, but the records they
   * count are never parsed or written.
   */
  public int authorityRrs;
  public int additionalRrs;
  public List<MdnsQuery> queries;
  public List<MdnsAnswer> answers;

  public int getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(final int transactionId) {
    this.transactionId = transactionId;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(final int flags) {
    this.flags = flags;
  }

  public int getAuthorityRrs() {
    return authorityRrs;
  }

  public void setAuthorityRrs(final int authorityRrs) {
    this.authorityRrs = authorityRrs;
  }

  public int getAdditionalRrs() {
    return additionalRrs;
  }

  public void setAdditionalRrs(final int additionalRrs) {
    this.additionalRrs = additionalRrs;
  }

  public List<MdnsQuery> getQueries() {
    return queries;
  }

  public void setQueries(final List<MdnsQuery> questions) {
    this.queries = questions;
  }

  public List<MdnsAnswer> getAnswers() {
    return answers;
  }

  public void setAnswers(final List<MdnsAnswer> answers) {
    this.answers = answers;
  }

  public MdnsMessage() {
    setQueries(new ArrayList<MdnsQuery>());
    setAnswers(new ArrayList<MdnsAnswer>());
  }

  public boolean isResponse() {
    // Bit 0x8000 of the flags is the query/response bit, and it is set on responses.
    return (0x8000 == (getFlags() & 0x8000));
  }

  public boolean isTruncated() {
    // 0x200 is the truncation bit.
    return (0x200 == (getFlags() & 0x200));
  }

  public int getOpcode() {
    // The opcode bits are masked but not shifted down, so a nonzero opcode comes back as a
    // multiple of 0x800.
    return getFlags() & 0x7800;
  }

  public int getResponseCode() {
    return getFlags() & 0xF;
  }

  public static MdnsMessage fromByteArray(final byte[] bytes) {
    MdnsMessage msg = new MdnsMessage();
    OffsetHolder offset = new OffsetHolder();

    offset.setOffset(0);

    // The 12-byte header holds six big-endian 16-bit fields in fixed order: id, flags, query
    // count, answer count, authority count and additional count.
    msg.setTransactionId(getUShort(bytes, offset));
    msg.setFlags(getUShort(bytes, offset));

    final int QUERIES_COUNT = getUShort(bytes, offset);
    final int ANSWERS_COUNT = getUShort(bytes, offset);
    msg.setAuthorityRrs(getUShort(bytes, offset));
    msg.setAdditionalRrs(getUShort(bytes, offset));

    for (int i = 0; i < QUERIES_COUNT; i++) {
      MdnsQuery query = new MdnsQuery();
      query.setName(getString(bytes, offset));
      query.setType(getUShort(bytes, offset));
      query.setQClass(getUShort(bytes, offset));
      msg.getQueries().add(query);
    }

    for (int i = 0; i < ANSWERS_COUNT; i++) {
      MdnsAnswer answer = new MdnsAnswer();
      answer.setName(getString(bytes, offset));
      answer.setType(getUShort(bytes, offset));
      answer.setAClass(getUShort(bytes, offset));
      answer.setTtl(getInt(bytes, offset));
      final int DATA_LENGTH = getUShort(bytes, offset);
      answer.setLength(DATA_LENGTH);
      // DATA_END is checked against the array before any data is read, so a length that runs past
      // the message throws IndexOutOfBoundsException.
      final int DATA_END = offset.getOffset() + DATA_LENGTH;
      if (DATA_END > bytes.length) {
        throw new IndexOutOfBoundsException("Answer data exceeds message length");
      }
      // Type 12 is PTR, whose data is a domain name that may be compressed; getString may jump
      // anywhere in the message, which is why it gets the whole array.
      if (12 == answer.getType()) {
        // We expect only domain names.
        answer.setDomainName(getString(bytes, offset));
      }
      // Resetting to DATA_END skips whatever getString did not consume, and skips the data
      // entirely for other types, so the next record starts in the right place.
      offset.setOffset(DATA_END);
      msg.getAnswers().add(answer);
    }

    return msg;
  }

  public byte[] toByteArray() {
    ByteArrayOutputStream writer = new ByteArrayOutputStream();
    try {
      writer.write(getBytes(getTransactionId()));
      writer.write(getBytes(getFlags()));
      writer.write(getBytes(getQueries().size()));
      writer.write(getBytes(getAnswers().size()));
      writer.write(getBytes(getAuthorityRrs()));
      writer.write(getBytes(getAdditionalRrs()));

      for (MdnsQuery query : getQueries()) {
        // Each dot-separated label is written as one length byte followed by its ASCII bytes, and
        // a zero byte ends the name; "5.1.168.192.in-addr.arpa" becomes 1 '5' 1 '1' 3 '168' ... 4
        // 'arpa' 0. No compression is used on output.
        String[] queryStrings = query.getName().split("\\.");
        for (String s : queryStrings) {
          byte[] queryItemBytes = s.getBytes("ASCII");
          writer.write((byte)queryItemBytes.length);
          writer.write(queryItemBytes, 0, queryItemBytes.length);
        }
        writer.write(0);
        writer.write(getBytes(query.getType()));
        writer.write(getBytes(query.getQClass()));
      }

      // There are no answers in a query MDNS message,
      // only queries.
      for (MdnsAnswer answer : getAnswers()) {

      }

    } catch(IOException e) { }

    return writer.toByteArray();
  }

  public static byte[] getBytes(int value) {
    // Keeps only the low 16 bits, high byte first, so 0x8001 becomes {0x80, 0x01}.
    return new byte[] {(byte)(value >> 8) , (byte)value };
  }

  public static int getUShort(final byte[] networkBytes, final OffsetHolder offset) {
    // Reads two bytes big-endian at the current offset and leaves the offset two further on; bytes
    // 0x12 0x34 give 0x1234. Reading past the end throws ArrayIndexOutOfBoundsException.
    int ushortValue = networkBytes[offset.getOffset()] & 0xFF;
    ushortValue = ushortValue << 8 ^ (networkBytes[offset.increase()] & 0xFF);
    offset.increase();
    return ushortValue;
  }

  public static int getInt(final byte[] networkBytes, final OffsetHolder offset) {
    int intValue = 0;
    for (int i = 0; i < 4; i++) {
      // Builds a 32-bit big-endian value, so a TTL with the top bit set comes back negative.
      intValue = intValue << 8 ^ (networkBytes[offset.getOffset()] & 0xFF);
      offset.increase();
    }

    return intValue;
  }

  public static String getString(final byte[] bytes, final OffsetHolder offset) {
    int stringOffset = offset.getOffset();
    List<String> queryStrings = new ArrayList<String>();

    // Once a compression pointer has been followed, the caller's offset stays just after that
    // first two-byte pointer, and later jumps move only the local read position.
    boolean isPointer = false;
    int pointerCount = 0;

    int len = bytes[stringOffset++] & 0xFF;
    while (len > 0) {
      // A length byte with both top bits set is a pointer: its low 6 bits and the next byte form a
      // 14-bit offset into the message, so 0xC0 0x0C jumps to offset 12, just past the header.
      if (0xC0 == (len & 0xC0)) {
        // The next byte completes the offset pointer
        int pointerOffset = ((len & 0x3F) << 8) | (bytes[stringOffset++] & 0xFF);
        if (!isPointer) {
          offset.setOffset(stringOffset);
        }
        // Every jump is counted, and more jumps than there are bytes in the message can only come
        // from a cycle, so the loop is cut off with an exception.
        if (++pointerCount > bytes.length) {
          throw new IllegalArgumentException("Name compression pointers form a loop");
        }
        isPointer = true;
        stringOffset = pointerOffset;
      } else if (0 != (len & 0xC0)) {
        throw new IllegalArgumentException("Invalid label length");
      } else {
        byte[] buff = new byte[len];
        System.arraycopy(bytes, stringOffset, buff, 0, len);
        String s = "";
        try {
          s = new String(buff, "ASCII");
        } catch (UnsupportedEncodingException e) {}
        queryStrings.add(s);
        stringOffset += len;
      }
      // A zero length byte ends the name, so a name made of only a zero byte yields the empty
      // string.
      len = bytes[stringOffset++] & 0xFF;
    }

    if (!isPointer) {
      // Without a pointer, the caller's offset moves just past the terminating zero byte.
      offset.setOffset(stringOffset);
    }

    return StringUtils.join(".", queryStrings);
  }

  /**
   * A mutable cursor shared by the static readers, so each one can advance the position it was
   * handed.
   */
  public static class OffsetHolder {
    private int offset;

    public void setOffset(final int offset) {
      this.offset = offset;
    }

    public int getOffset() {
      return this.offset;
    }

    /**
     * Returns the new offset, which getUShort uses to read its second byte.
     */
    public int increase() {
      this.offset += 1;
      return offset;
    }
  }
}
