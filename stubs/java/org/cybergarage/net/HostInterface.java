// Stand-in for the UPnP stack's HostInterface: gives the address the device serves on. It is
// 127.0.0.1 unless the Java system property "qplay.host" names another.
package org.cybergarage.net;

public class HostInterface {
    public static final String HOST_PROPERTY = "qplay.host";

    private static String boundAddress = null;

    /** Address number n of this machine; the stand-in knows one, so only n == 0 gives one. */
    public static String getHostAddress(int n) {
        if (n != 0) return "";
        String host = System.getProperty(HOST_PROPERTY);
        return host == null || host.isEmpty() ? "127.0.0.1" : host;
    }

    /** Limits the stack to this one address. */
    public static synchronized void setInterface(String address) {
        boundAddress = address;
    }

    /** The address set with setInterface, or address 0 when none was set. */
    public static synchronized String getInterface() {
        return boundAddress == null || boundAddress.isEmpty() ? getHostAddress(0) : boundAddress;
    }
}
