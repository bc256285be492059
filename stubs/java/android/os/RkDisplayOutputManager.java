package android.os;

import android.hardware.display.DisplayManagerGlobal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Rockchip firmware's display output manager (a framework class on the device,
 * reached by reflection from Api and DeviceConfig): it keeps the picture values set per display,
 * copies them to the saved config on saveConfig, keeps the gamma tables set, and describes one
 * connected connector for each display the system has. The display state is the device's, so it
 * is shared by every instance.
 */
public class RkDisplayOutputManager {
    private static final Map<Integer, Map<String, Integer>> current = new HashMap<>();

    /** The picture values per display as saveConfig last stored them ("brightness", "contrast", "saturation", "hue"). */
    public static final Map<Integer, Map<String, Integer>> saved = new ConcurrentHashMap<>();

    /** The gamma tables per display as setGamma last set them: {red, green, blue}. */
    public static final Map<Integer, int[][]> gamma = new ConcurrentHashMap<>();

    public RkDisplayOutputManager() {
    }

    public void setBrightness(int dpy, int value) {
        set(dpy, "brightness", value);
    }

    public void setContrast(int dpy, int value) {
        set(dpy, "contrast", value);
    }

    public void setSaturation(int dpy, int value) {
        set(dpy, "saturation", value);
    }

    public void setHue(int dpy, int value) {
        set(dpy, "hue", value);
    }

    public void saveConfig() {
        synchronized (current) {
            for (Map.Entry<Integer, Map<String, Integer>> e : current.entrySet()) {
                saved.put(e.getKey(), new HashMap<>(e.getValue()));
            }
        }
    }

    /** Reads the connectors again; this stand-in reads them on each getConnectorInfo. */
    public void updateDispHeader() {
    }

    /** One "type=...,state=1,dpy=N" entry per display the system has. */
    public String[] getConnectorInfo() {
        int[] ids = DisplayManagerGlobal.getInstance().getDisplayIds();
        String[] info = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            info[i] = "type=HDMI-A,state=1,dpy=" + ids[i];
        }
        return info;
    }

    public void setGamma(int dpy, int size, int[] red, int[] green, int[] blue) {
        gamma.put(dpy, new int[][]{red.clone(), green.clone(), blue.clone()});
    }

    private static void set(int dpy, String key, int value) {
        synchronized (current) {
            current.computeIfAbsent(dpy, d -> new HashMap<>()).put(key, value);
        }
    }
}
