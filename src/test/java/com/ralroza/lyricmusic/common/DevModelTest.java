/*
 * Sets product version strings through TestDevice.use and checks what DevModel derives from them:
 * device type, A6/A8 config family, QPlay, vendor and screen. It also checks how
 * StyleHandoffManage steps through background and clock styles, forward and backward.
 */
package com.ralroza.lyricmusic.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.manager.StyleHandoffManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevModelTest {

    @Test
    public void deviceTypeComesFromTheProductVersion() throws Exception {
        // Pairs of product version and expected type name; the empty version gives HX_A1, and a
        // "+" maps to S, as in "XX-A6+_Pro" giving HX_A6_S_PRO.
        String[][] cases = {
                {"", "HX_A1"}, {"XX-A3-1", "HX_A3"}, {"XX-A6+_Pro", "HX_A6_S_PRO"},
                {"XX-A6+", "HX_A6_S"}, {"XX-A8_Pro", "HX_A8_PRO"}, {"XX-A8", "HX_A8"}, {"XX-R1", "HX_R1"}};
        for (String[] c : cases) {
            TestDevice.use(c[0]);
            // The version string is the failure message, so a failing case names its input.
            assertEquals(c[0], c[1], DevModel.Companion.getDevHxType().name());
        }
        // The whole A6/A8 family, S Pro and A8 Pro included, shares the A6/A8 config.
        for (String version : new String[] {"XX-A6+_Pro", "XX-A8", "XX-A8_Pro", "XX-A6"}) {
            TestDevice.use(version);
            assertTrue(version, DevModel.Companion.isA6OrA8Config());
        }
        // A7 is outside the A6/A8 family, but QPlay is enabled for it.
        TestDevice.use("XX-A7");
        assertFalse(DevModel.Companion.isA6OrA8Config());
        assertTrue(DevModel.Companion.isQPlayEnable());

        // A version containing SANSUI selects the SANSUI vendor and the SS screen.
        TestDevice.use("XX-SANSUI-1");
        assertEquals(ConstData.Vendor.SANSUI, ConstData.getVendor());
        assertEquals(DeviceScreen.SS, DevModel.Companion.getDevScreen());
    }

    @Test
    public void styleHandoffCyclesAndWrapsAround() {
        // Steps are not plus one: forward from album6 wraps to album1 and from album3 goes to
        // album6, backward from album6 goes to album3, forward from salbum20 wraps to salbum0, and
        // the clock goes 5 to 7 and back.
        assertEquals("bg:album1", StyleHandoffManage.INSTANCE.getBgStyle("bg:album6", true));
        assertEquals("bg:album6", StyleHandoffManage.INSTANCE.getBgStyle("bg:album3", true));
        assertEquals("bg:album3", StyleHandoffManage.INSTANCE.getBgStyle("bg:album6", false));
        assertEquals("bg:salbum0", StyleHandoffManage.INSTANCE.getBgStyle("bg:salbum20", true));
        assertEquals(7, StyleHandoffManage.INSTANCE.getClockStyle(5, true));
        assertEquals(5, StyleHandoffManage.INSTANCE.getClockStyle(7, false));
        // A background outside these cycles comes back unchanged.
        assertEquals("bg:cd1", StyleHandoffManage.INSTANCE.getBgStyle("bg:cd1", true));
    }
}
