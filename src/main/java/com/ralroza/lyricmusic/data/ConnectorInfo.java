package com.ralroza.lyricmusic.data;

/**
 * One display connector as RkDisplayOutputManager.getConnectorInfo describes it: comma separated
 * key=value pairs, e.g. "type=HDMI-A,state=1,dpy=0". A missing dpy falls back to the connector's
 * position in the list.
 */
public class ConnectorInfo {
    private final int state;
    private final int dpy;

    public ConnectorInfo(String entry, int index) {
        int state = 0;
        int dpy = index;
        for (String pair : entry.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length != 2) continue;
            String key = kv[0].trim();
            try {
                if ("state".equals(key)) state = Integer.parseInt(kv[1].trim());
                else if ("dpy".equals(key)) dpy = Integer.parseInt(kv[1].trim());
            } catch (NumberFormatException ignored) {
                // 非数字的值按未设置处理
            }
        }
        this.state = state;
        this.dpy = dpy;
    }

    /** 1 = connected */
    public int getState() {
        return state;
    }

    public int getDpy() {
        return dpy;
    }
}
