// Stand-in for the UPnP stack's option switches: records the options set. This stand-in sends no
// SSDP multicast and serves on one address (see HostInterface), so no option changes its work.
package org.cybergarage.upnp;

import java.util.HashSet;
import java.util.Set;

public class UPnP {
    private static final Set<Integer> enabled = new HashSet<>();

    public static synchronized void setEnable(int option) {
        enabled.add(option);
    }

    public static synchronized boolean isEnabled(int option) {
        return enabled.contains(option);
    }
}
