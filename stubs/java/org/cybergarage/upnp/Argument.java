// Stand-in for the UPnP stack's action argument: a name, a direction (in/out) and a value.
package org.cybergarage.upnp;

public class Argument {
    private final String name;
    private final String direction;
    private String value = "";

    public Argument(String name, String direction) {
        this.name = name;
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public boolean isInDirection() {
        return "in".equalsIgnoreCase(direction);
    }

    public boolean isOutDirection() {
        return "out".equalsIgnoreCase(direction);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }
}
