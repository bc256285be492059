// Stand-in for the UPnP stack's state variable: a named value; setting a new value of an evented
// variable sends it to the service's subscribers.
package org.cybergarage.upnp;

public class StateVariable {
    private final String name;
    private final boolean sendEvents;
    private final Service service;
    private String value;

    StateVariable(String name, boolean sendEvents, String defaultValue, Service service) {
        this.name = name;
        this.sendEvents = sendEvents;
        this.value = defaultValue == null ? "" : defaultValue;
        this.service = service;
    }

    public String getName() {
        return name;
    }

    public boolean isSendEvents() {
        return sendEvents;
    }

    public synchronized String getValue() {
        return value;
    }

    public void setValue(String value) {
        String v = value == null ? "" : value;
        synchronized (this) {
            if (v.equals(this.value)) return;
            this.value = v;
        }
        if (sendEvents) service.notify(this);
    }
}
