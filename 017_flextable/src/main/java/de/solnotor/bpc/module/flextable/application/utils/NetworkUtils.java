package de.solnotor.bpc.module.flextable.application.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes the host's network interfaces as plain maps and lists, ready for JSON serialization.
 */
public class NetworkUtils {

  /**
   * Collects details for all network interfaces.
   *
   * @return list of all network interfaces
   * @throws IOException if an I/O error occurs
   */
  public List<Map<String, Object>> getInterfaces() throws IOException {
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    List<Map<String, Object>> interfacesList = new ArrayList<>();
    // One map per interface, in the order the platform enumerates them.
    while (interfaces.hasMoreElements()) {
      NetworkInterface nif = interfaces.nextElement();
      interfacesList.add(getInterfaceInfo(nif));
    }

    return interfacesList;
  }

  /**
   * Get details for interface
   *
   * @param nif the network interface
   * @return map with interface details
   * @throws IOException if an I/O error occurs
   */
  private Map<String, Object> getInterfaceInfo(NetworkInterface nif) throws IOException {
    Map<String, Object> info = new HashMap<>();
    info.put("displayName", nif.getDisplayName());
    info.put("name", nif.getName());

    info.put("mtu", nif.getMTU());
    info.put("isUp", nif.isUp());
    info.put("isLoopback", nif.isLoopback());
    info.put("isPointToPoint", nif.isPointToPoint());
    info.put("isVirtual", nif.isVirtual());
    info.put("supportsMulticast", nif.supportsMulticast());
    // Raw bytes, not a formatted string. Null when the interface has no hardware address or it
    // cannot be read.
    info.put("macAddress", nif.getHardwareAddress());
    info.put("ipAddresses", getIpAddresses(nif));

    return info;
  }

  /**
   * Retrieves a list of IP addresses for a given network interface.
   *
   * @param nif the network interface whose IP addresses are to be retrieved
   * @return a list of maps containing details about each IP address associated with the network
   * interface
   */
  private List<Map<String, Object>> getIpAddresses(NetworkInterface nif) {
    List<Map<String, Object>> ipAddresses = new ArrayList<>();
    Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
    while (inetAddresses.hasMoreElements()) {
      InetAddress inetAddr = inetAddresses.nextElement();
      Map<String, Object> ipInfo = new HashMap<>();
      // If the address is neither IPv4 nor IPv6, ipVersion is left out of the map rather than set.
      if (inetAddr instanceof Inet4Address) {
        ipInfo.put("ipVersion", "v4");
      } else if (inetAddr instanceof Inet6Address) {
        ipInfo.put("ipVersion", "v6");
      }
      ipInfo.put("ipAddress", inetAddr.getHostAddress());
      // Host name and canonical host name may each need a reverse DNS lookup, so this can be slow
      // for hosts with many addresses.
      ipInfo.put("hostName", inetAddr.getHostName());
      ipInfo.put("canonicalHostName", inetAddr.getCanonicalHostName());

      ipInfo.put("isAnyLocal", inetAddr.isAnyLocalAddress());
      ipInfo.put("isLinkLocal", inetAddr.isLinkLocalAddress());
      ipInfo.put("isSiteLocal", inetAddr.isSiteLocalAddress());
      ipInfo.put("isLoopback", inetAddr.isLoopbackAddress());
      ipInfo.put("isMulticast", inetAddr.isMulticastAddress());

      ipAddresses.add(ipInfo);
    }

    return ipAddresses;
  }
}
