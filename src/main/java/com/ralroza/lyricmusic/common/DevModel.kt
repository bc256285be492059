/*
 * Picks per-device feature flags, theme styles and screen sizes. The vendor from ConstData is
 * checked first. For Huaxv, the device model is parsed once from a system property and cached,
 * then getHuaxvDeviceValue walks that model's fallback chain through a DeviceValueMap. Sansui uses
 * its own slot, and any other vendor gets the map's default. Most feature checks are thin wrappers
 * that build a map naming only the devices that differ from the default.
 */
package com.ralroza.lyricmusic.common

import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.R
import com.ralroza.sdk.Api

/**
 * Holds no instance state: everything lives in the companion object, and getDevHxType is also
 * exposed as a Java static.
 */
class DevModel {

    companion object {
        // 显示底部长按重置按钮
        fun isResetAppBoot(): Boolean {
            return getDeviceValue(
                DeviceValueMap(
                    default = false
                )
            )
        }

        // 是否需要在全局中重置桌面主题
        fun isOpenLyricReset(): Boolean {

            // Returns true on every vendor and device without consulting a device map.
            return true
        }

        // 是否显示出厂色调
        fun isShowFactoryHue(): Boolean {
            return getDeviceValue(
                DeviceValueMap(
                    a6 = true,
                    a8 = true,
                    a8Pro = true,
                    default = false
                )
            )
        }

        // 是否显示蓝牙MAC地址
        fun isShowBluetoothMac(): Boolean {
            return getDeviceValue(
                DeviceValueMap(
                    a6 = true,
                    a8 = true,
                    r1 = true,
                    default = false
                )
            )
        }

        // A3 or A5 是否设置了 麦克风 打开，关闭的控制。
        fun isHaveMic(): Boolean {
            // Reads the cached device type even when the vendor is not Huaxv, so on other vendors
            // the answer follows whatever the product version property parses to.
            return getDevHxType().isA3OrA5Config()
        }

        // A3 or A5 是否有音乐专辑封面图的显示。
        fun isHaveSpectrumAlbum(): Boolean {
            return getDevHxType().isA3OrA5Config()
        }

        // 用来判断窗口的背景颜色
        fun isWhiteWindowStyle(): Boolean {
            return getDevHxType().isWhiteWindowStyle()
        }

        // 是否存在亮屏切换按钮的事件
        fun haveBrightHandoffBtn(): Boolean {
            return getDevHxType().isA3OrA5Config() || getDevHxType().isR1Config()
        }

        // 用来判断是否是圆形屏幕
        fun isCircleScreen(): Boolean {
            // a2 = false only repeats the default. Through the fallback chains, A6 variants reach
            // a6 and A7 and A8 Pro reach a8, so on Huaxv those models also count as circular.
            return getDeviceValue(
                DeviceValueMap(
                    a1 = true,
                    a2 = false,
                    a6 = true,
                    a8 = true,
                    default = false
                )
            )
        }

        // 用来判断是否是A6 or A8的产品
        fun isA6OrA8Config(): Boolean {
            return getDevHxType().isA6OrA8Config()
        }

        // A6, A8 系列是否有音频模式的显示。
        fun isHaveAudioMode(): Boolean {
            return getDevHxType().isA6OrA8Config()
        }

        // 判断是否默认显示本机专辑的路由
        fun isDefLocalAlbum(): Boolean {
            return ConstData.isHuaxv() && getDevHxType() == HxDevType.HX_A2
        }

        // 是否存在 环境 改变影子的动画
        fun isHaveMeditateShadow(): Boolean {
            return getDeviceValue(
                DeviceValueMap(
                    a3 = true,
                    a5 = true,
                    a6 = true,
                    a8 = true,
                    r1 = true,
                    default = false
                )
            )
        }

        // 开放选中方形专辑，系统返回给底层
        fun openSquareAlbumCallback(): Boolean {
            return getDeviceValue(
                DeviceValueMap(
                    a1 = false,
                    a2 = true,
                    a6 = true,
                    a8 = true,
                    r1 = true,
                    default = false
                )
            )
        }

        /**
         * Companion-level, so one value is shared by every caller for the life of the process; it
         * is assigned only inside getDevHxType.
         */
        private var devType: HxDevType? = null // 缓存设备类型，只读取一次系统属性

        @JvmStatic
        fun getDevHxType(): HxDevType {
            if (devType === null) {
                var dev: HxDevType = HxDevType.HX_A1
                // The !! makes a missing property throw NullPointerException on the first call
                // instead of falling back to A1.
                val version = Api.getProperties("ro.product.version")!!
                // Branches are tried top to bottom and the first substring match wins, so longer
                // tags must come before the tags they contain. A version with "A6+_Pro" also
                // contains "A6+" and "A6", "A6_Pro" contains "A6", and "A8_Pro" contains "A8";
                // reordering would misclassify them. A version containing none of the tags keeps
                // HX_A1.
                when {
                    version.contains("A1") -> dev = HxDevType.HX_A1
                    version.contains("A2") -> dev = HxDevType.HX_A2
                    version.contains("A3") -> dev = HxDevType.HX_A3
                    version.contains("M1") -> dev = HxDevType.HX_M1
                    version.contains("A5") -> dev = HxDevType.HX_A5
                    version.contains("A6+_Pro") -> dev = HxDevType.HX_A6_S_PRO
                    version.contains("A6+") -> dev = HxDevType.HX_A6_S
                    version.contains("A6_Pro") -> dev = HxDevType.HX_A6_PRO
                    version.contains("A6") -> dev = HxDevType.HX_A6
                    version.contains("A7") -> dev = HxDevType.Hx_A7
                    version.contains("A8_Pro") -> dev = HxDevType.HX_A8_PRO
                    version.contains("A8") -> dev = HxDevType.HX_A8
                    version.contains("R1") -> dev = HxDevType.HX_R1
                }
                devType = dev
            }
            return devType!!
        }

        fun getDevScreen(): DeviceScreen {
            // On Huaxv, the four A6 variants share DeviceScreen.A6 and both A8 models share
            // DeviceScreen.A8. Any vendor other than Huaxv or Sansui gets the A1 screen.
            return when (ConstData.getVendor()) {
                ConstData.Vendor.HUAXV -> {
                    val hxType: HxDevType = getDevHxType()
                    when(hxType) {
                        HxDevType.HX_A1 -> DeviceScreen.A1
                        HxDevType.HX_A2 -> DeviceScreen.A2
                        HxDevType.HX_A3 -> DeviceScreen.A3
                        HxDevType.HX_M1 -> DeviceScreen.M1
                        HxDevType.HX_A5 -> DeviceScreen.A5
                        HxDevType.HX_A6, HxDevType.HX_A6_S,
                        HxDevType.HX_A6_PRO, HxDevType.HX_A6_S_PRO -> DeviceScreen.A6
                        HxDevType.Hx_A7 -> DeviceScreen.A7
                        HxDevType.HX_A8, HxDevType.HX_A8_PRO -> DeviceScreen.A8
                        HxDevType.HX_R1 -> DeviceScreen.R1
                    }
                }
                ConstData.Vendor.SANSUI -> DeviceScreen.SS
                else -> DeviceScreen.A1
            }
        }

        fun getDevThemeVal(): Int {
            // Returns a style resource id, and A5 reuses the A3 theme. Every Huaxv model has its
            // own entry, so default applies only to vendors other than Huaxv and Sansui.
            return getDeviceValue(
                DeviceValueMap(
                    a1 = R.style.HxTheme,
                    a2 = R.style.HxA2Theme,
                    a3 = R.style.HxA3Theme,
                    a5 = R.style.HxA3Theme,
                    a6 = R.style.HxA6Theme,
                    a6Pro = R.style.HxA6ProTheme,
                    a6S = R.style.HxA6STheme,
                    a6SPro = R.style.HxA6SProTheme,
                    a8 = R.style.HxA8Theme,
                    a8Pro = R.style.HxA8ProTheme,
                    m1 = R.style.HxM1Theme,
                    r1 = R.style.HxR1Theme,
                    a7 = R.style.HxA7Theme,
                    sansui = R.style.SSTheme,
                    default = R.style.HxTheme
                )
            )
        }

        // 华星晓不同机型取不同的值，A1的值同时作为默认值
        fun <T> getDevVal(
            mA1Val: T,
            mA2Val: T,
            mA3Val: T,
            mA5Val: T,
            mA6Val: T,
            mA8Val: T,
            mR1Val: T,
            mM1Val: T,
            mSSVal: T,
        ): T {
            // One value per screen, in this order: A1, A2, A3, A5, A6, A8, R1, M1, Sansui. The A1
            // value (mA1Val) doubles as the default. It is returned for vendors other than Huaxv and
            // Sansui, and whenever the chosen value is null. A6 variants reuse mA6Val, and A7 and
            // A8 Pro reuse mA8Val.
            return getDeviceValue(
                DeviceValueMap(
                    a1 = mA1Val,
                    a2 = mA2Val,
                    a3 = mA3Val,
                    m1 = mM1Val,
                    a5 = mA5Val,
                    a6 = mA6Val,
                    a8 = mA8Val,
                    r1 = mR1Val,
                    sansui = mSSVal,
                    default = mA1Val
                )
            )
        }

        /**
         * Checks only the vendor, not the model: Sansui gets mSSVal, while Huaxv and any other
         * vendor get mHxVal.
         */
        fun <T> getDevVal(
            mHxVal: T, // 1.华星晓使用
            mSSVal: T, // 2.山水使用

        ): T {
            return if (ConstData.getVendor() == ConstData.Vendor.SANSUI) mSSVal else mHxVal
        }

        fun isQPlayEnable(): Boolean {
            // Only a8 is set. On Huaxv, A8, A8 Pro (a8Pro then a8) and A7 (a7 then a8) return
            // true; every other model and vendor gets false.
            return getDeviceValue(
                DeviceValueMap(
                    a8 = true,
                    default = false
                )
            )
        }
        // 旋转后偏移
        fun isAlbumOffsetDev(): Boolean {
            // Example: on an A6+_Pro device the chain a6SPro, a6S, a6 reaches a6 = true. On M1 it
            // tries m1, then a3, finds both unset and returns false.
            return getDeviceValue(
                DeviceValueMap(
                    a1 = false,
                    a2 = true,
                    a6 = true,
                    a8 = true,
                    default = false
                )
            )
        }



        // 按厂商取对应设备的值，未设置时使用默认值
        fun <T> getDeviceValue(map: DeviceValueMap<T>): T {
            // Sansui ignores every model field and reads only sansui, then default. Any other
            // vendor always gets default.
            return when (ConstData.getVendor()) {
                ConstData.Vendor.HUAXV -> {
                    return getHuaxvDeviceValue(map)
                }
                ConstData.Vendor.SANSUI -> {
                    map.sansui ?: map.default
                }
                else -> map.default
            }
        }

        // 域属于华星晓的设备_基于设备类型取来对应设备的值
        private fun <T> getHuaxvDeviceValue(map: DeviceValueMap<T>): T {
            // Each branch returns the first non-null value along its chain, and default ends every
            // chain, so a map with a non-null default never yields null here.
            val hxType: HxDevType = getDevHxType()

            return when (hxType) {
                HxDevType.HX_A1 -> {
                    return map.a1 ?: map.default // A1未设置时使用默认值
                }
                HxDevType.HX_A2 -> map.a2 ?: map.default
                HxDevType.HX_A3 -> map.a3 ?: map.default

                // m1未设置时使用A3的值
                HxDevType.HX_M1 -> {
                    // Example: isHaveMeditateShadow sets a3 but not m1, so an M1 device reads a3
                    // and returns true.
                    return map.m1 ?: map.a3 ?: map.default
                }
                HxDevType.HX_A5 -> map.a5 ?: map.default
                HxDevType.HX_A6 -> map.a6 ?: map.default

                // A6系列按 Pro/S -> A6 -> 默认值 逐级回退
                HxDevType.HX_A6_S -> {
                    return map.a6S ?: map.a6 ?: map.default
                }
                HxDevType.HX_A6_PRO -> {
                    return map.a6Pro ?: map.a6 ?: map.default
                }

                HxDevType.HX_A6_S_PRO -> {
                    // The S Pro chain passes through a6S before a6, so a setting made only for the
                    // S model also applies to S Pro; A6 Pro settings do not.
                    return map.a6SPro ?: map.a6S ?: map.a6 ?: map.default
                }

                // A7用8的逻辑
                HxDevType.Hx_A7 -> map.a7 ?: map.a8 ?: map.default

                HxDevType.HX_A8 -> map.a8 ?: map.default
                // A8 Pro falls back to a8, so A8 settings cover it unless a8Pro is given, as in
                // isShowFactoryHue where both are set.
                HxDevType.HX_A8_PRO -> map.a8Pro ?: map.a8 ?: map.default
                HxDevType.HX_R1 -> {
                    return map.r1 ?: map.default
                }
            }
        }
    }
}
