/*
 * Forwards picture and device calls to the Api class. It reads the eth0 hardware address from
 * sysfs, applies preset picture values for each ColorTemperature, and passes single brightness,
 * contrast, saturation or hue values straight through.
 */
package utils

import com.ralroza.sdk.Api
import timber.log.Timber

class ApiUtils {

    companion object {

        @JvmStatic
        fun getMac():String{
            // Returns whatever Api.readLine yields for the file, with no trimming or format check.
            val address=Api.readLine("/sys/class/net/eth0/address")
            return address
        }


        @JvmStatic
        fun setColorTemperature(colorTemperature: ColorTemperature) {
            // COLD and WARM each set all four values: brightness 50 or 60, contrast 50 or 40,
            // saturation 100 or 70, hue 45 or 225. NEUTRAL sets none of them and calls
            // Api.setResetScreen instead.
            when (colorTemperature) {
                ColorTemperature.COLD -> {
                    Timber.d("设置冷色调")
                    Api.setBrightness(50)
                    Api.setContrast(50)
                    Api.setSaturation(100)
                    Api.setHue(45)
                }
                ColorTemperature.WARM -> {
                    Timber.d("设置暖色调")
                    Api.setBrightness(60)
                    Api.setContrast(40)
                    Api.setSaturation(70)
                    Api.setHue(225)
                }
                ColorTemperature.NEUTRAL -> {
                    Timber.d("设置中性")
                    Api.setResetScreen()
                }
            }
        }
        /**
         * These single-value setters pass value to Api unchecked, with no clamping or range test
         * here.
         */
        @JvmStatic
        fun setContrast(value: Int) {
            Api.setContrast(value)
        }
        @JvmStatic
        fun setSaturation(value: Int) {
            Api.setSaturation(value)
        }
        @JvmStatic
        fun setHue(value: Int) {
            Api.setHue(value)
        }
        @JvmStatic
        fun setBrightness(value: Int) {
            Api.setBrightness(value)
        }

    }
}
