/*
 * Pairs a device's fixed MAC and IP with a name that resolve may fill in and that toString shows.
 */
package beet.android.service;

import beet.android.net.MdnsNameResolver;

/**
 * A device connected to the hotspot, from the ARP table, with its name once one is resolved.
 */
public class Client {

    private final String mac;
    private final String ip;
    private String name;

    public Client(String mac, String ip) {
        this.mac = mac;
        this.ip = ip;
    }

    /**
     * Looks the IP's name up and keeps it; a null resolver leaves the name as it is.
     */
    public String resolve(MdnsNameResolver resolver) {
        if (resolver != null) {
            String resolved = resolver.getHostEntry(ip);
            // A null lookup result keeps any earlier name.
            if (resolved != null) {
                name = resolved;
            }
        }
        return name;
    }

    @Override
    public String toString() {
        // Shows the IP alone until a name is known, then the name with the IP in brackets, then
        // two spaces and the MAC.
        return (name == null ? ip : name + " (" + ip + ")") + "  " + mac;
    }
}
