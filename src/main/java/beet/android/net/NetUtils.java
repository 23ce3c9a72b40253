/*
 * Finds the local network interface and its IPv4 address, derives the subnet mask and network
 * address, and looks up NetBIOS names. Interfaces and their addresses are reached through wrapper
 * types. Their implementations call the newer NetworkInterface and InterfaceAddress methods by
 * reflection through the shared invoke helper, and fall back to defaults or to the plain
 * InetAddress list when a method is missing. The static methods chain together: the chosen
 * interface feeds getIPv4AddressFromNetworkInterface, that address's prefix length gives the mask,
 * and the address and mask together give the network address.
 */
package beet.android.net;

import bamboo.core.util.InternalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import jcifs.netbios.NbtAddress;

/** Network related operations. */
public class NetUtils {

  /**
   * Finds the tethered network interface.
   * - Not point-to-point
   * - Not loopback
   * - Not virtual
   */
  public static NetworkInterfaceWrapper getTetheredNetworkInterface() {
    // Returns the first interface, in enumeration order, that is not point-to-point, loopback or
    // virtual; whether it is up is not checked. Any exception ends the search and yields null.
    try {
      Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
      while (netInterfaces.hasMoreElements()) {
        NetworkInterfaceWrapper interfaze = new NetworkInterfaceWrapperImp(netInterfaces.nextElement());
        if (interfaze.isPointToPoint()
            || interfaze.isLoopback()
            || interfaze.isVirtual()) {
          continue;
        }
        return interfaze;
      }
    } catch (Exception e) {
    }

    return null;
  }


  /**
   * Returns the IP v4 address from a network interface.
   * The chosen interface address has a broadcast address,
   * is site local and is not multicast.
   */
  public static InterfaceAddressWrapper getIPv4AddressFromNetworkInterface(final NetworkInterfaceWrapper networkInterface) {
    InterfaceAddressWrapper ipv4Address = null;
    List<InterfaceAddressWrapper> ifaceAddressList = networkInterface.getInterfaceAddresses();
    // The first match wins. Addresses from the InetAddress fallback carry no broadcast address, so
    // on that path the result is always null.
    for (InterfaceAddressWrapper ifaceAddress : ifaceAddressList) {
      // The correct IPv4 address is the one with a broadcast address.
      if (null == ifaceAddress.getBroadcast()) {
        continue;
      }
      InetAddress address = ifaceAddress.getAddress();
      // For IPv4, isSiteLocalAddress holds for the 10/8, 172.16/12 and 192.168/16 ranges.
      if (address.isSiteLocalAddress() && !address.isMulticastAddress()) {
        ipv4Address = ifaceAddress;
        break;
      }
    }
    return ipv4Address;
  }

  /** Calculates the subnet mask associated with this interface address. */
  public static InetAddress getSubnetMaskFromInterfaceAddress(final InterfaceAddressWrapper interfaceAddress) {
    InetAddress address = null;
    Integer[] subnetMask = {0, 0, 0, 0};

    // The prefix length must lie in 0..32. A prefix of 20 gives two full 0xFF octets, then XORs
    // the four bits 0x80, 0x40, 0x20 and 0x10 into the third octet to make 0xF0, so the mask is
    // 255.255.240.0.
    short networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
    int fullOctets = networkPrefixLength / 8;
    for (int i = 0; i < fullOctets; i++) {
      subnetMask[i] = 0xFF;
    }
    int startBit = 0x80;
    int numLastOctetBits = networkPrefixLength % 8;
    for (int i = 0; i < numLastOctetBits; i++) {
      subnetMask[fullOctets] ^= startBit;
      startBit /= 2;
    }

    // byteValue keeps the low 8 bits, so 0xFF becomes byte -1 with the same bit pattern.
    byte[] bytes = new byte[] {
        subnetMask[0].byteValue(),
        subnetMask[1].byteValue(),
        subnetMask[2].byteValue(),
        subnetMask[3].byteValue()};
    try {
      // getByAddress with four bytes builds an IPv4 address without any network lookup; null is
      // returned only if it throws.
      address = InetAddress.getByAddress(bytes);
    } catch (UnknownHostException e) {
    }
    return address;
  }

  /** Calculates the IPv4 network address for this address and subnet mask. */
  public static InetAddress getIPv4NetworkAddress(final InetAddress ipv4Address, final InetAddress ipv4SubnetMask) {
    InetAddress subnetAddress = null;
    if ((null != ipv4Address) && (null != ipv4SubnetMask)) {
      byte[] currentAddressOctets = ipv4Address.getAddress();
      byte[] subnetMaskOctets = ipv4SubnetMask.getAddress();
      byte[] networkAddressOctets = new byte[4];
      for (int i = 0; i < 4; i++) {
        networkAddressOctets[i] = (byte)(currentAddressOctets[i] & subnetMaskOctets[i]);
      }
      try {
        subnetAddress = InetAddress.getByAddress(networkAddressOctets);
      } catch (UnknownHostException e) {
      }
    }
    return subnetAddress;
  }

  /** Resolves the netbios name of the given address. */
  public static String getNetBIOSName(final String address) {
    String hostname = null;
    try {
      // Asks jcifs for every NetBIOS name registered at the address. The first name that is
      // neither a group name nor starts with "*" is returned in lowercase; otherwise null is
      // returned, including when the lookup fails.
      NbtAddress[] addresses = NbtAddress.getAllByAddress(address);
      for (int i = 0; i < addresses.length; i++) {
        if (!addresses[i].isGroupAddress() && !addresses[i].getHostName().startsWith("*")) {
          hostname = addresses[i].getHostName().toLowerCase();
          break;
        }
      }
    } catch (UnknownHostException e) {
    }
    return hostname;
  }


  private static Object invoke(final Object obj, final String methodName) throws NoSuchMethodException {
    try {
      // getMethod finds only public no-argument methods. A NoSuchMethodException passes to the
      // caller, which is how the wrappers detect an API the platform lacks.
      Method method = obj.getClass().getMethod(methodName);
      return method.invoke(obj);
    } catch (IllegalAccessException exc) {
      throw new InternalException("cannot invoke method", exc);
    } catch (InvocationTargetException exc) {
      // Exceptions thrown by the called method are unwrapped: runtime exceptions are rethrown as
      // they are, while checked ones, such as SocketException, are wrapped in InternalException.
      Throwable reason = exc.getTargetException();
      if (reason instanceof RuntimeException) {
        throw (RuntimeException)reason;
      }
      throw new InternalException("cannot invoke method", reason);
    }
  }

  /** Wrapper around {@link NetworkInterface} whose newer APIs are called by reflection when available. */
  public interface NetworkInterfaceWrapper {
    String getDisplayName();
    String getName();
    boolean isPointToPoint() throws SocketException;
    boolean isLoopback();
    boolean isUp();
    boolean supportsMulticast();
    boolean isVirtual() throws SocketException;
    List<InterfaceAddressWrapper> getInterfaceAddresses();
    List<NetworkInterfaceWrapper> getSubInterfaces();
  }

  /**
   * Forwards to a real NetworkInterface: the two name methods are called directly and the rest by
   * reflection.
   */
  static class NetworkInterfaceWrapperImp implements NetworkInterfaceWrapper {

    private final NetworkInterface networkInterface;

    public NetworkInterfaceWrapperImp(final NetworkInterface interfaze) {
      this.networkInterface = interfaze;
    }

    public String getDisplayName() {
      return networkInterface.getDisplayName();
    }

    public String getName() {
      return networkInterface.getName();
    }

    public List<InterfaceAddressWrapper> getInterfaceAddresses() {
      List<InterfaceAddressWrapper> result = new ArrayList<InterfaceAddressWrapper>();

      // getInterfaceAddresses() returns valuable IP v4 information like broadcast addresses.
      try {
        // Each element is wrapped without checking its type; the cast to List holds because the
        // reflected method returns a List.
        List<?> interfaceAddresses = (List<?>)invoke(networkInterface, "getInterfaceAddresses");
        for (Object interfaceAddress : interfaceAddresses) {
          result.add(new InterfaceAddressWrappedInterface(interfaceAddress));
        }
        return result;
      } catch (NoSuchMethodException e) {
        // No enhanced version available.
      }

      // Fallback to the traditional inet address API.
      for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            addresses.hasMoreElements();) {
        // Fallback entries carry only the address, with no broadcast address and a fixed prefix of
        // 24.
        result.add(new InterfaceAddressWrappedInetAddress(addresses.nextElement()));
      }
      return result;
    }

    public boolean isPointToPoint() throws SocketException {
      boolean pointToPoint = false;
      try {
        // The reflected Boolean is unboxed. When the method is missing, the interface counts as
        // not point-to-point, and likewise below as not virtual and not loopback, so it is never
        // filtered out on those grounds.
        pointToPoint = (Boolean)invoke(networkInterface, "isPointToPoint");
      } catch (NoSuchMethodException e) {
        // Method not available on this platform.
      }
      return pointToPoint;
    }

    public boolean isVirtual() throws SocketException {
      boolean virtual = false;
      try {
        virtual = (Boolean)invoke(networkInterface, "isVirtual");
      } catch (NoSuchMethodException e) {
        // Method not available on this platform.
      }
      return virtual;
    }

    public boolean isLoopback() {
      boolean loopback = false;
      try {
        loopback = (Boolean)invoke(networkInterface, "isLoopback");
      } catch (NoSuchMethodException e) {
        // Method not available on this platform.
      }
      return loopback;
    }

    public boolean isUp() {
      boolean up = true; // without the method we assume every interface is up
      try {
        up = (Boolean)invoke(networkInterface, "isUp");
      } catch (NoSuchMethodException e) {
        // Method not available on this platform.
      }
      return up;
    }

    public boolean supportsMulticast() {
      boolean supported = true; // without the method we assume every interface supports multicast
      try {
        supported = (Boolean)invoke(networkInterface, "supportsMulticast");
      } catch (NoSuchMethodException e) {
        // Method not available on this platform.
      }
      return supported;
    }

    public List<NetworkInterfaceWrapper> getSubInterfaces() {
      // Sub-interfaces are never listed; the result is always empty.
      return Collections.emptyList();
    }

  }

  /** Wrapper around the "library" java.net.InterfaceAddress, accessed by reflection. */
  public interface InterfaceAddressWrapper {
    InetAddress getAddress();
    short getNetworkPrefixLength();
    InetAddress getBroadcast();
  }

  /**
   * Holds an object returned by getInterfaceAddresses, so a missing method here is unexpected and
   * becomes an InternalException instead of a fallback.
   */
  static class InterfaceAddressWrappedInterface implements InterfaceAddressWrapper {

    private final Object interfaceAddress;

    public InterfaceAddressWrappedInterface(final Object interfaceAddress) {
      this.interfaceAddress = interfaceAddress;
    }

    public InetAddress getAddress() {
      try {
        return (InetAddress)invoke(interfaceAddress, "getAddress");
      } catch (NoSuchMethodException e) {
        throw new InternalException("cannot invoke method", e);
      }
    }

    public InetAddress getBroadcast() {
      try {
        return (InetAddress)invoke(interfaceAddress, "getBroadcast");
      } catch (NoSuchMethodException e) {
        throw new InternalException("cannot invoke method", e);
      }
    }

    public short getNetworkPrefixLength() {
      try {
        // The short result arrives boxed as a Short and is unboxed here.
        return (Short)invoke(interfaceAddress, "getNetworkPrefixLength");
      } catch (NoSuchMethodException e) {
        throw new InternalException("cannot invoke method", e);
      }
    }

  }

  static class InterfaceAddressWrappedInetAddress implements InterfaceAddressWrapper {

    private final InetAddress address;

    public InterfaceAddressWrappedInetAddress(final InetAddress address) {
      this.address = address;
    }

    public InetAddress getAddress() {
      return address;
    }

    public InetAddress getBroadcast() {
      // Always null, since a bare InetAddress carries no broadcast address.
      return null;
    }

    public short getNetworkPrefixLength() {
      return 24;
    }
  }

}
