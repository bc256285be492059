package com.ralroza.lyricmusic;

import android.content.res.AssetManager;

import timber.log.Timber;

/**
 * Stand-in for the device's native library (libjnilibs), which can't be had here. It loads no
 * native code: each call only logs, so the callers' paths run as on a device whose library grants
 * every request.
 */
public class Jnilibs {

    public static void systemInit(AssetManager assets) {
        Timber.v("Jnilibs stand-in: systemInit");
    }

    public static void authPlayPath(String path, int type) {
        Timber.v("Jnilibs stand-in: authPlayPath %s %d", path, type);
    }
}
