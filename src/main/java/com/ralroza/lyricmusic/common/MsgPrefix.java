/*
 * Message prefixes and fixed command tokens, plus helpers that turn booleans into the "1"/"0" or
 * "on"/"off" text the messages carry. Values ending in a colon are prefixes, with a payload
 * appended after the colon. Values without a colon are complete commands. stringToBoolean reads
 * back what both helpers produce.
 */
package com.ralroza.lyricmusic.common;

/**
 * 报文前缀
 */
public class MsgPrefix {

    public static final String ASK_SHUTDOWN = "ask_shutdown";
    public static final String SYS_PLAY = "sys_play";
    public static final String SYS_PAUSE = "sys_pause";

    public static final String BT_LINKED = "bt_linked";
    public static final String BT_UNLINKED = "bt_unlinked";
    public static final String PAUSEORPLAY = "pause/play";
    public static final String BT_STATUS_PLAY = "bt_status_play";
    public static final String BT_STATUS_PAUSE = "bt_status_pause";
    public static final String STOP = "stop";
    public static final String PREVIOUS = "previous";
    public static final String NEXT = "next";
    public static final String LYRIC = "lyric:";
    public static final String LYRIC_S = "lyric_s:";
    public static final String SHUTDOWN = "shutdown";
    public static final String PLAYTIME = "playtime:";
    public static final String TIME = "time:";
    public static final String COLOR = "color:";
    public static final String BG = "bg:";
    public static final String FONT = "font:";
    public static final String STYLE = "style:";
    public static final String TEST_STYLE = "teststyle:";
    public static final String SPECTS = "spects:";
    public static final String ALBUM = "album:";
    public static final String SONG_PIC = "songpic:";

    public static final String WIFI = "wifi:";
    public static final String VOLUME1 = "volume1:";
    public static final String VOLUME_P = "volume_p:";
    public static final String DEFAULT_SLEEP = "sleep_d:";
    public static final String AUTO_SLEEP = "sleep_a:";
    public static final String SLEEP_DATA = "sleep_data";
    public static final String SLEEP_START_TIME = "sleep_e:";//prefixes are swapped relative to the names
    public static final String SLEEP_END_TIME = "sleep_s:";//prefixes are swapped relative to the names
    public static final String ENJOY = "enjoy:";
    public static final String ENJOY_ON = "enjoy_on:";
    public static final String SCREEN_SLEEP = "screen:";
    public static final String INITIAL = "initial:";

    public static final String CONTRAST_VALUE = "con_v:";
    public static final String SATURATION_VAL = "sat_v:";
    public static final String HUE_VAL = "hue_v:";

    public static final String BT_INFO = "bt_info:";
    public static final String BLIGHT = "bllight:";

    public static final String MIC_REV = "mic_rev:";
    public static final String MIC_VOL = "mic_vol:";
    public static final String MIC_VOC = "mic_voc:";
    public static final String MIC_MODEL = "mic_mode:";

    public static final String SLEEP_TIME = "sleep_t:";
    public static final String ROSTER_GET = "roster_g:";
    public static final String ROSTER_CLEAR = "roster_c:";
    public static final String ROSTER_MAC_CLEAR = "roster_m:";//mac clear
    public static final String RING_SWITCH = "em_s:";

    public static final String IMG_UPDATE = "imgupdate";

    public static final String DSP_VOLUME = "dspvolume:";


    public static final String AUDIOM = "audiom:";
    public static final String EFFECT_MODE = "effect_mode";
    public static final String HUA_TONG_YIN_LIANG = "huatong_yinliang:";
    public static final String HUA_TONG_CONTROL = "huatong_control:";
    public static final String WHITE_VOICE = "whilevoice:";
    public static final String WHITE_VOICE_STOP = "whilevoicestop";

    public static final String BT_MAC_X = "mac_x:";
    public static final String BT_ROSTER_ON = "roster_on:";
    public static final String BT_ROSTER_BLACK = "roster_b:";
    public static final String BT_ROSTER_WHITE = "roster_w:";

    public static final String BLE = "ble:";
    /**
     * Separates several values inside one payload, for example "a,b".
     */
    public static final String DATA_SEPARATOR = ",";

    public static final String TIME_ZONE_MSG = "tz:";
    public static final String TIMESTAMP_MSG = "ts:";

    public static final String DSP_CURRENT_VOL = "dsp_current_vol:";
    public static final String DSP_VERSION = "dsp_version:";

    /**
     * Derived from BG, so the value is "bg:cct". Any receiver that matches messages starting with
     * BG also matches this one.
     */
    public static final String CLOCK_CAROUSEL_TIME = BG + "cct";

    public static final String WV_TIMING = "wvtiming:";
    public static final String RESET_SCREEN = "reset_screen";

    public static final String CURRENT_EFFECT = "current_effect:";

    public static final String WIFI_CLEAR_SSID = "wifi_c:";//SSID clear
    public static final String WIFI_CLEAR_LINK_SSID = "wifi_c_cur";//Current linked SSID clear
    public static final String WIFI_CLEAR_ALL = "wifi_c_all";//All network SSID clear

    private final static String ON_STRING = "on";
    private final static String ON_INTEGER = "1";
    private final static String OFF_STRING = "off";
    private final static String OFF_INTEGER = "0";

    /**
     * A logging tag, not a message prefix.
     */
    public static final String TAG = "lyric_music";

    public static boolean stringToBoolean(String val) {
        if (val == null) return false;
        // The switch is case-sensitive. Only "1" and "on" give true; "ON", "true", "" and every
        // other value give false.
        switch (val) {
            case ON_INTEGER:
            case ON_STRING:
                return true;
        }
        return false;
    }

    /**
     * return 1/0
     */
    public static String booleanTo10(boolean val) {
        // stringToBoolean reads true back from this output.
        return val ? ON_INTEGER : OFF_INTEGER;
    }

    /**
     * return on/off
     */
    public static String booleanToOnOff(boolean val) {
        return val ? ON_STRING : OFF_STRING;
    }

    /**
     * Inside MsgPrefix this nested name hides java.lang.System, so code here must fully qualify
     * the platform class.
     */
    public static class System {
        public static final String DSP_SWITCH = "dsp_switch:";

        public static final String BT_DISCONNECT = "btdisconnect";
        public static final String DSP_VERSION_QUERY = "dsp_version";
        /**
         * Has a different value from the outer RING_SWITCH, so always qualify it as
         * MsgPrefix.System.RING_SWITCH.
         */
        public static final String RING_SWITCH = "em_switch:";
    }
}
