package com.ralroza.lyricmusic;

import com.ralroza.lyricmusic.common.DevModel;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Makes the app read another device: sets ro.product.version and drops the cached vendor/model. */
public final class TestDevice {
    public static final String SANSUI = "X1-SANSUI-V1.0";
    public static final String HUAXV_A1 = "HX-A1-V1.0";
    public static final String HUAXV_A3 = "HX-A3-V1.0";
    public static final String HUAXV_A6 = "HX-A6-V1.0";
    public static final String HUAXV_R1 = "HX-R1-V1.0";

    private TestDevice() {
    }

    public static void use(String productVersion) {
        ShadowSystemProperties.override("ro.product.version", productVersion);
        forget();
    }

    /** Drops the cached vendor/model, so the next test reads its own (Robolectric resets the property). */
    public static void forget() {
        ReflectionHelpers.setStaticField(ConstData.class, "devVendor", null);
        ReflectionHelpers.setStaticField(DevModel.class, "devType", null);
    }
}
