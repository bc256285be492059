/*
 * Drives the settings dialog of two product versions on a plain Robolectric Activity, with
 * Bluetooth marked connected to a phone named Pixel. Each test opens the dialog through open,
 * which installs a proxy callback that records every call the dialog makes. It then walks the
 * pages in a fixed order and checks the views, the recorded calls, the saved config and the
 * messages queued for UDP. Time moves only when idle advances the main looper's clock, so key and
 * click each wait long enough for the dialog's delayed work to run, and each page check must leave
 * the dialog on that page for next to step back from.
 */
package com.ralroza.lyricmusic.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.common.AudioMode;
import com.ralroza.lyricmusic.common.SSBgView;
import com.ralroza.lyricmusic.constant.Constants;
import com.ralroza.lyricmusic.manager.LyricFontManager;
import com.ralroza.lyricmusic.message.UdpMessageTool;
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager;
import com.ralroza.lyricmusic.ui.dialog.base.DialogCommon;
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings;
import com.ralroza.lyricmusic.view.bright.BrightView2;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings dialog of each vendor; every page opens and one entry of each does its job. */
@RunWith(RobolectricTestRunner.class)
public class DialogSettingsTest {
    /**
     * Each entry is the callback method's name followed by its arguments as Arrays.toString prints
     * them, for example "Message[effect:2]"; a method called with no arguments gets its bare name,
     * such as "scanWifi", because the proxy receives null for the arguments.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private DialogSettings<?> dialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The address and name string makes "Pixel" the connected phone that both Bluetooth pages
        // show; the manager is a shared singleton, so tearDown disconnects it again.
        BluetoothConnectManager.INSTANCE.updateConnectedState();
        BluetoothConnectManager.INSTANCE.updateConnectedDevice("AA:BB:CC:DD:EE:FF,Pixel");
    }

    @After
    public void tearDown() {
        BluetoothConnectManager.INSTANCE.updateDisconnectedState();
        TestDevice.forget();
    }

    /** Opens the dialog as MainActivity does, with a callback that records each call. */
    private void open(String productVersion) {
        TestDevice.use(productVersion);
        new ConstData(activity);
        // The field is static and would keep whichever entry an earlier test left selected; zero
        // puts the disc on brightness, which the Sansui test checks first.
        ReflectionHelpers.setStaticField(DialogSettings.class, "mMainSettingIdx", 0);
        DialogSettings.OnCallBack callBack = (DialogSettings.OnCallBack) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DialogSettings.OnCallBack.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    // Boolean methods answer false and the rest null; null in place of a primitive
                    // boolean result would fail on unboxing.
                    return m.getReturnType() == boolean.class ? false : null;
                });
        dialog = new DialogSettings<>(activity, 1);
        dialog.setOnCallBack(callBack);
        // Style index 2 is where the lyric style page starts, so one RIGHT there lands on index 3,
        // named by list entry 3 and sent one-based as "style:4".
        dialog.setLyricStyleIdx(2);
        dialog.show();
        idle(300);
    }

    /** A remote key as the dialog's key handler gets it (Android 15 views take ESCAPE first). */
    private void key(int code) {
        dialog.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // 700 ms of looper time covers the 200 ms delay before brightness reaches the saved
        // config.
        idle(700);
    }

    private static void idle(long ms) {
        // Advances Robolectric's clock and runs every message that falls due; nothing waits in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
        idle(100);
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The brightness in ConstData's saved config ("config1", opened once per process). */
    private static int savedBrightness() {
        SharedPreferences config = ReflectionHelpers.getStaticField(ConstData.class, "spConfigS");
        // Gives -1 when the key is absent, so an unsaved brightness cannot match before + 10.
        return config.getInt("bllight", -1);
    }

    /** Enters the page of the disc entry under the button, checks it opened, then runs check. */
    private void page(int pageViewId, Runnable check) {
        // The setting button opens the sub page of whichever entry the disc is on; the id check
        // proves it was the expected page.
        click(R.id.setting);
        assertTrue(visible(R.id.sub_settings));
        assertNotNull(dialog.findViewById(pageViewId));
        check.run();
    }

    /** Back to the disc from a page, then one step on: LEFT turns the disc to the next entry. */
    private void next() {
        key(KeyEvent.KEYCODE_ESCAPE);
        // Fails here if a page kept ESCAPE for itself instead of returning to the disc.
        assertTrue(visible(R.id.setting));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
    }

    @Test
    public void sansuiDiscOpensEveryPage() {
        // Entries 0 to 8 are visited in turn, so each page's check relies on the ones before it
        // having left the disc where next expects.
        open(TestDevice.SANSUI);
        assertNotNull(dialog.findViewById(R.id.v_disc));
        assertEquals(activity.getString(R.string.string_lightlevel), text(R.id.setting_mainid_bt));

        // 0 brightness: RIGHT raises it by 10 on screen and, 200 ms later, in the saved config.
        int before = ConstData.getBrightness();
        page(R.id.bright_id, () -> {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(before + 10, ConstData.getBrightness());
            // The bright view keeps its level in a private field, read by reflection to check the
            // screen and not only ConstData.
            assertEquals(before + 10, (int) ReflectionHelpers.getField(dialog.findViewById(R.id.bright_id), "mBrightView"));
            assertEquals(before + 10, savedBrightness());
        });
        next();
        // 1 sound effects: a card sends its effect.
        page(R.id.soundeffect_id1, () -> {
            click(R.id.soundeffect_id2);
            assertTrue(calls.contains("Message[effect:2]"));
        });
        next();
        // 2 WLAN: opening scans behind the spinner; refresh scans again.
        page(R.id.wlan, () -> {
            assertTrue(visible(R.id.img_wifi_loading));
            assertFalse(visible(R.id.id_sansui_wifi_recycler));
            click(R.id.sansui_v_wifi_refresh);
            // Two calls: one when the page opened and one from refresh.
            assertEquals(2, calls.stream().filter("scanWifi"::equals).count());
        });
        next();
        // 3 Bluetooth: the connected phone and the disconnect button.
        page(R.id.bt_dis_id, () -> {
            assertEquals("Pixel", text(R.id.bt_name_id));
            assertTrue(visible(R.id.bt_dis_id));
            click(R.id.bt_dis_id);
            // UDP is not started in tests, so the message stays in the send queue where
            // sentToCompanion finds it.
            assertTrue(sentToCompanion().contains("btdisconnect"));
        });
        next();
        // 4 app: back returns to the disc.
        page(R.id.backspace_id, () -> {
            click(R.id.backspace_id);
            assertFalse(visible(R.id.sub_settings));
            assertTrue(dialog.findViewById(R.id.setting).isFocused());
            // Back already left the page, so the page is entered again for next to step back out
            // of.
            click(R.id.setting);
        });
        next();
        // 5 version: the system version read from ro.product.version; format asks, then resets.
        page(R.id.app_format_id, () -> {
            assertTrue(text(R.id.firmware_version_id).endsWith(TestDevice.SANSUI));
            click(R.id.app_format_id);
            // The confirmation dialog is the one DialogCommon currently holds.
            Dialog ask = DialogCommon.Companion.getDialog();
            assertEquals(activity.getString(R.string.hint_format),
                    ((TextView) ask.findViewById(R.id.tv_msg)).getText().toString());
            ask.findViewById(R.id.btn_define).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(calls.contains("resetApp"));
            // Confirming closed the settings, so they are shown again and the page re-entered
            // before next.
            dialog.show();
            idle(300);
            click(R.id.setting);
        });
        next();
        // 6 white noise: a card starts its sound and gets the mark.
        page(R.id.white_noise_id, () -> {
            click(R.id.whitenoise_id3);
            assertTrue(calls.contains("Message[whilevoice:3]"));
            assertTrue(visible(R.id.whitenoise_id33));
        });
        next();
        // 7 lyric style: RIGHT goes to the next style, named and sent one-based.
        page(R.id.lyric_title, () -> {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(LyricFontManager.INSTANCE.getSANSUI_FONT_NAME_LIST().get(3), text(R.id.lyric_title));
            assertTrue(calls.contains("Message[style:4]"));
        });
        next();
        // 8 background: a card sends its background and closes the settings.
        page(R.id.bg_scroll_view, () -> {
            // The second background constant; both the view id and the expected message come from
            // it, so the check follows whatever that constant holds.
            SSBgView bg = SSBgView.values()[1];
            click(bg.getId());
            assertTrue(calls.contains("Message[" + bg.getMsg() + "]"));
            // Last page, so no next follows the closed dialog.
            assertFalse(dialog.isShowing());
        });
    }

    @Test
    public void huaxvMenuOpensEveryPage() {
        open(TestDevice.HUAXV_A6);
        // The eight menu entries in the order checked; each is opened from the menu page
        // "huaXuSet" into the sub page "huaXuSetSon" and left again by the exit button.
        int[] entries = {R.id.id_huaxv_setting_bt, R.id.id_huaxv_setting_match, R.id.id_huaxv_setting_audio,
                R.id.id_huaxv_setting_lyric, R.id.id_huaxv_setting_service, R.id.id_huaxv_setting_wifi,
                R.id.id_huaxv_setting_light, R.id.id_huaxv_setting_about};
        for (int entry : entries) {
            assertEquals("huaXuSet", dialog.getCurrentPage());
            assertTrue(visible(entry));
            click(entry);
            assertEquals("huaXuSetSon", dialog.getCurrentPage());
            if (entry == R.id.id_huaxv_setting_bt) {
                assertEquals("Pixel", text(R.id.id_huaxv_setting_bt_linked));
                click(R.id.id_huaxv_setting_fun1);
                assertTrue(sentToCompanion().contains("btdisconnect"));
            } else if (entry == R.id.id_huaxv_setting_match) {
                assertTrue(text(R.id.tv_hx_blue_match_b).contains(Constants.getHX_BT_NAME()));
            } else if (entry == R.id.id_huaxv_setting_audio) {
                // RIGHT picks the AUX mode and ENTER closes the sub page itself, so continue skips
                // the exit click the other entries need; the next iteration's page check confirms
                // it.
                key(KeyEvent.KEYCODE_DPAD_RIGHT);
                assertTrue(calls.contains("switchAudioMode[" + AudioMode.AUX + "]"));
                key(KeyEvent.KEYCODE_ENTER);
                continue;
            } else if (entry == R.id.id_huaxv_setting_lyric) {
                ImageView qr = dialog.findViewById(R.id.img_dev_lyric);
                assertEquals(Constants.getIC_QR_DEV_ID(), shadowOf(qr.getDrawable()).getCreatedFromResId());
            } else if (entry == R.id.id_huaxv_setting_service) {
                // Recorded on entering the page, with no key pressed.
                assertTrue(calls.contains("keyTimeUpdate[12]"));
            } else if (entry == R.id.id_huaxv_setting_wifi) {
                assertTrue(calls.contains("scanWifi"));
                assertTrue(visible(R.id.img_wifi_loading));
            } else if (entry == R.id.id_huaxv_setting_light) {
                int before = ConstData.getBrightness();
                key(KeyEvent.KEYCODE_DPAD_RIGHT);
                assertEquals(before + 10, ((BrightView2) dialog.findViewById(R.id.bright_id2)).getProgress());
                assertEquals(before + 10, savedBrightness());
            } else {
                // About: eleven quick clicks on the first row reset the activation.
                for (int i = 0; i < 11; i++) dialog.findViewById(R.id.id_huaxv_about_fun1).performClick();
                // No idle runs between the clicks, so the looper's clock stands still across all
                // eleven.
                assertTrue(calls.contains("resetApp"));
            }
            click(R.id.id_huaxv_exit);
        }
        assertEquals("huaXuSet", dialog.getCurrentPage());
        // From the menu page ESCAPE closes the whole dialog and reports ExitDialogBack through the
        // callback.
        key(KeyEvent.KEYCODE_ESCAPE);
        assertFalse(dialog.isShowing());
        assertTrue(calls.contains("ExitDialogBack"));
    }

    /** What the app queued for the companion process (UDP, not started in tests). */
    private static List<String> sentToCompanion() {
        // The private send queue of the UdpMessageTool singleton, decoded as UTF-8; it is read
        // without removing anything, so messages from earlier steps stay in the list.
        Collection<byte[]> queue = ReflectionHelpers.getField(UdpMessageTool.getInstance(), "mSendMsgByte");
        List<String> sent = new ArrayList<>();
        for (byte[] b : queue) sent.add(new String(b, StandardCharsets.UTF_8));
        return sent;
    }
}
