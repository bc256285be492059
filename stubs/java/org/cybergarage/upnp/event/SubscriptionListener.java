// Stand-in for the UPnP stack's event side: tells the device's owner when a controller subscribes
// to a service's events or cancels its subscription.
package org.cybergarage.upnp.event;

import org.cybergarage.upnp.Service;

public interface SubscriptionListener {
    void subscribed(Service service, String sid, int subscriberCount);

    void unsubscribed(Service service, String sid, int subscriberCount);
}
