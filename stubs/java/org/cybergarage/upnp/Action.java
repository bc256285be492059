// Stand-in for the UPnP stack's action: one received SOAP call, its arguments as the SCPD declares
// them, and the status an error answer carries.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class Action {
    public static final int INVALID_ACTION = 401;
    public static final int INVALID_ARGS = 402;
    public static final int ACTION_FAILED = 501;

    private final String name;
    private final Service service;
    private final List<Argument> arguments = new ArrayList<>();
    private int statusCode = 0;
    private String statusDescription = "";

    Action(String name, Service service) {
        this.name = name;
        this.service = service;
    }

    public String getName() {
        return name;
    }

    public Service getService() {
        return service;
    }

    void addArgument(Argument argument) {
        arguments.add(argument);
    }

    List<Argument> getArgumentList() {
        return arguments;
    }

    public Argument getArgument(String name) {
        for (Argument a : arguments) {
            if (a.getName().equals(name)) return a;
        }
        return null;
    }

    /** Value of the argument, or "" when the action has no such argument. */
    public String getArgumentValue(String name) {
        Argument a = getArgument(name);
        return a == null ? "" : a.getValue();
    }

    /** Value as an integer, or 0 when it is missing or not a number. */
    public int getArgumentIntegerValue(String name) {
        try {
            return Integer.parseInt(getArgumentValue(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setArgumentValue(String name, String value) {
        Argument a = getArgument(name);
        if (a != null) a.setValue(value);
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, Integer.toString(value));
    }

    public void setStatus(int code, String description) {
        statusCode = code;
        statusDescription = description == null ? "" : description;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }
}
