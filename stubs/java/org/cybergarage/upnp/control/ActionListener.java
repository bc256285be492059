// Stand-in for the UPnP stack's action listener: the device hands it each SOAP action it receives.
package org.cybergarage.upnp.control;

import org.cybergarage.upnp.Action;

public interface ActionListener {
    /**
     * The in arguments are set; the listener sets the out arguments and returns true, or sets a
     * status (Action.setStatus) and returns false for an error answer.
     */
    boolean actionControlReceived(Action action);
}
