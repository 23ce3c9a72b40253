/*
 * A mutable record of one question: the name asked about and its numeric type and class, set by
 * whoever parses or builds the message.
 */
package beet.android.net;

/**
 * Question section entry of an mDNS message.
 */
public class MdnsQuery {

  private String name;
  private int type;
  private int qClass;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public int getType() {
    return type;
  }

  public void setType(final int type) {
    this.type = type;
  }

  public int getQClass() {
    return qClass;
  }

  public void setQClass(final int qClass) {
    this.qClass = qClass;
  }
}
