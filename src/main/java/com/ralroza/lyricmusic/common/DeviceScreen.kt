/*
 * Pixel width and height for each screen model. A6 and A6_S share the same dimensions.
 */
package com.ralroza.lyricmusic.common

enum class DeviceScreen(
    val width: Int,
    val height: Int
) {

    A1(768, 768),
    A2(1024, 768),
    A3(1280, 720),
    A5(1280, 720),
    A6(1280, 1024),
    A6_S(1280, 1024),
    A7(1200, 1600),
    A8(1024, 1280),
    R1(1080, 1080),

    M1(1920, 1200),

    // Sansui
    SS(1280, 800)
}
