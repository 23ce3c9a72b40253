/*
 * A mutable record of one parsed answer: owner name, numeric type and class, time to live, data
 * length and, for pointer records, the name pointed to, all filled in through setters.
 */
package beet.android.net;

/**
 * Answer section resource record of an mDNS message; domainName holds the data of a PTR record.
 */
public class MdnsAnswer {

  private String name;
  private int type;
  private int aClass;
  /**
   * Time to live in seconds, as DNS records carry it.
   */
  private int ttl;
  private int length;
  private String domainName;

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

  public int getAClass() {
    return aClass;
  }

  public void setAClass(final int aClass) {
    this.aClass = aClass;
  }

  public void setTtl(final int ttl) {
    this.ttl = ttl;
  }

  public void setLength(final int length) {
    this.length = length;
  }

  public String getDomainName() {
    return domainName;
  }

  public void setDomainName(final String domainName) {
    this.domainName = domainName;
  }
}
