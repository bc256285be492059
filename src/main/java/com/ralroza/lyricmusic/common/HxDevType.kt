/*
 * Enumerates the device models and groups them into families through predicates that compare this
 * against fixed constants.
 */
package com.ralroza.lyricmusic.common

enum class HxDevType {
    HX_A1,
    HX_A2,
    HX_A3,
    HX_A5,
    HX_A6,
    HX_A6_PRO,
    HX_A6_S, // 6S
    HX_A6_S_PRO, // 6S Pro
    Hx_A7,
    HX_A8,
    HX_A8_PRO,
    HX_R1,
    HX_M1;


    fun isR1Config(): Boolean {
        return HX_R1 == this
    }


    /**
     * True for six constants: A6, A6 Pro, A6 S, A6 S Pro, A8 and A8 Pro. A7 is not included.
     */
    fun isA6OrA8Config(): Boolean {
        return (HX_A6_PRO == this) or (HX_A6 == this) or (HX_A6_S == this) or
                (HX_A6_S_PRO == this) or (HX_A8 == this) or (HX_A8_PRO == this)
    }

    fun isA1OrA2Config(): Boolean {
        return isA1Config() or (HX_A2 == this)
    }

    fun isA3OrA5Config(): Boolean {
        return (HX_A3 == this) or (HX_A5 == this)
    }

    fun isA1Config(): Boolean {
        return (HX_A1 == this)
    }

    fun isA8Config(): Boolean {
        return (HX_A8 == this) or (HX_A8_PRO == this)
    }

    fun isA6SConfig(): Boolean {
        return (HX_A6_S == this) or (HX_A6_S_PRO == this)
    }

    /**
     * A3, A5 and M1 get this style, and the A3/A5 check is reused instead of being repeated.
     */
    fun isWhiteWindowStyle(): Boolean = isA3OrA5Config() or (HX_M1 == this)
}
