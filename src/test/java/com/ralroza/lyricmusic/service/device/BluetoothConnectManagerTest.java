package com.ralroza.lyricmusic.service.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralroza.lyricmusic.testutil.Companion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectManagerTest {
    private final BluetoothConnectManager bt = BluetoothConnectManager.INSTANCE;
    private final Context app = RuntimeEnvironment.getApplication();

    private void connect(String info) {
        bt.updateConnectedState();
        bt.updateConnectedDevice(info);
        bt.handleConnectionStateChange(app);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void rosterDisconnectsBlacklistedWhitelistsUnknownAndPersists() throws Exception {
        Companion.startAppSide();
        try (Companion companion = new Companion()) {
            bt.setRosterEnabled(true, app);
            bt.addToBlackList(new BluetoothConnectManager.BluetoothDeviceInfo("AA:AA:AA:AA:AA:01", "Bad"));
            waitFor(() -> bt.isInBlacklist("AA:AA:AA:AA:AA:01"));

            connect("AA:AA:AA:AA:AA:01,Bad");
            assertNotNull(companion.await("btdisconnect", 3000));

            connect("AA:AA:AA:AA:AA:02,Phone");
            waitFor(() -> bt.isInWhitelist("AA:AA:AA:AA:AA:02"));
            assertTrue(bt.isInWhitelist("AA:AA:AA:AA:AA:02"));
            assertFalse(bt.isInWhitelist("AA:AA:AA:AA:AA:01"));

            String saved = app.getSharedPreferences("BluetoothManager", Context.MODE_PRIVATE)
                    .getString("bt_white_list", "");
            assertTrue(saved, saved.contains("AA:AA:AA:AA:AA:02"));
            assertTrue(app.getSharedPreferences("BluetoothManager", Context.MODE_PRIVATE)
                    .getString("bt_black_list", "").contains("AA:AA:AA:AA:AA:01"));
        }
    }
}
