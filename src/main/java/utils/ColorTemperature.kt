package utils

/**
 * Presets for ApiUtils.setColorTemperature; NEUTRAL resets the screen instead of setting values.
 */
enum class ColorTemperature {
    /**
     * 冷色调
     */
    COLD,
    /**
     * 中性（默认设置）
     */
    NEUTRAL,

    /**
     * 暖色调
     */
    WARM
}
