/*
 * Resolves IPv4 addresses to host names by sending multicast DNS reverse-lookup queries and
 * caching the replies. getHostEntry answers from the cache; on a miss it sends a query and returns
 * null. checkForNames must then be polled to read waiting replies without blocking and fill the
 * cache, so that a later getHostEntry for the same address can succeed. If socket setup fails in
 * the constructor, both calls do nothing.
 */
package beet.android.net;

import bamboo.core.helpers.Safe;

import beet.android.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdnsNameResolver {

  private static final Logger log = LoggerFactory.getLogger(MdnsNameResolver.class);

  private DatagramChannel channel;
  private Selector selector;
  private InetAddress localAddress;
  /**
   * Maps a dotted IPv4 string to its resolved name; entries are only ever added, never removed.
   */
  private ConcurrentHashMap<String, String> ipToName;

  public MdnsNameResolver(final InetAddress localAddress) {
    this.ipToName = new ConcurrentHashMap<String, String>();
    setLocalAddress(localAddress);
    createSockets(localAddress);
  }

  public InetAddress getLocalAddress() {
    return localAddress;
  }

  public void setLocalAddress(final InetAddress localAddress) {
    this.localAddress = localAddress;
  }

  public String getHostEntry(final String ip) {
    String hostname = ipToName.get(ip);

    if ((null == hostname) && (null != channel)) {
      MdnsMessage msg = new MdnsMessage();
      // Every miss sends a fresh query, and the random id is not kept, so replies are matched by
      // name rather than by id.
      msg.setTransactionId(new Random().nextInt(0xFFFF));
      msg.setFlags(0x100);

      MdnsQuery query = new MdnsQuery();
      query.setName(reverseStringItems(ip, ".") + ".in-addr.arpa");
      query.setType(12);
      query.setQClass(0x8001);

      msg.getQueries().add(query);
      byte[] bytes = msg.toByteArray();
      ByteBuffer buf = ByteBuffer.wrap(bytes);
      try {
        // Sent to the mDNS multicast group and port; a failed send is dropped and the call still
        // returns null.
        channel.send(buf, new InetSocketAddress("224.0.0.251", 5353));
      } catch (IOException e) {
      }
    }

    return hostname;
  }

  public void checkForNames() {

    if (null == channel) {
      return;
    }
    try {
      // selectNow never blocks, so each call handles only the datagrams already waiting.
      selector.selectNow();
      Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
      while (selectedKeys.hasNext()) {
        SelectionKey key = selectedKeys.next();
        // Removing the key from the selected set lets the next select report it again when more
        // data arrives.
        selectedKeys.remove();

        if (!key.isValid()) {
          continue;
        }
        if (key.isReadable()) {
          readMdnsMessage((DatagramChannel)key.channel());
          key.interestOps(SelectionKey.OP_READ);
        }
        if (key.isWritable()) {
          key.interestOps(SelectionKey.OP_READ);
        }
      }
    } catch (IOException e) {
    }
  }

  private void readMdnsMessage(final DatagramChannel channel) {
    // receive cuts a datagram longer than 1024 bytes to that size. The whole array is then parsed,
    // and the trailing zeros are ignored because parsing follows the header counts.
    ByteBuffer buffer = ByteBuffer.allocate(1024);
    ((Buffer) buffer).clear();
    try {
      if (null != channel.receive(buffer)) {
        MdnsMessage msg = MdnsMessage.fromByteArray(buffer.array());
        // Only untruncated standard responses with no error code, whose queries pair one-to-one by
        // position with answers, are used.
        if (msg.isResponse() && !msg.isTruncated() && (0 == msg.getResponseCode())
            && (0 == msg.getOpcode()) && (msg.getQueries().size() == msg.getAnswers().size())) {
          for (int i = 0; i < msg.getQueries().size(); i++) {
            MdnsQuery query = msg.getQueries().get(i);
            MdnsAnswer answer = msg.getAnswers().get(i);
            // The low class bit checks for IN while ignoring the top bit. The address is rebuilt
            // by stripping the arpa suffix and reversing the labels back.
            if (query.getName().equals(answer.getName()) && (12 == answer.getType())
                && (1 == (answer.getAClass() & 1))) {
              String ip =
                  reverseStringItems(answer.getName().replaceAll("\\.in-addr\\.arpa", ""), ".");
              ipToName.put(ip, answer.getDomainName());
            }
          }
        }
      }
    } catch (IOException e) {
    } catch (IndexOutOfBoundsException e) {
      // Malformed message, ignore it.
    } catch (IllegalArgumentException e) {
      // Malformed message, ignore it.
    }
  }

  private void createSockets(final InetAddress localAddress) {
    try {
      channel = DatagramChannel.open();
      channel.configureBlocking(false);
      // Port 0 lets the system pick any free port on the given local address.
      channel.socket().bind(new InetSocketAddress(localAddress, 0));
      selector = Selector.open();
      channel.register(selector, SelectionKey.OP_READ);
    } catch (IOException e) {
      // Without both the resolver stays off, as when the channel cannot be opened.
      Safe.close(channel);
      Safe.close(selector);
      channel = null;
    }
  }

  private String reverseStringItems(final String address, final String sep) {
    // split takes a regex, so "." must be escaped or it would match every character. Arrays.asList
    // gives a fixed-size list that can still be reversed in place.
    List<String> strList = Arrays.asList(address.split(".".equals(sep) ? "\\." : sep));
    Collections.reverse(strList);
    return StringUtils.join(sep, strList);
  }
}
