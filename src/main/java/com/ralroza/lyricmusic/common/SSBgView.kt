/*
 * Lists the selectable background styles; each entry ties a view id, a style-name string resource,
 * a marker view id and a message string. The message is how a style is identified: CD entries
 * append 1–6 to the SSBgType.CD prefix, dynamic entries append 1–7 to the SSBgType.DYNAMIC prefix,
 * and BG_11 carries a literal key.
 */
package com.ralroza.lyricmusic.common

import com.ralroza.lyricmusic.R

enum class SSBgView(val id: Int, val nameId: Int, val markViewId: Int, val msg: String) {

    /**
     * CD entries BG_12..BG_17 take message suffixes 1 through 6 in declaration order.
     */
    BG_12(R.id.bg_id12, R.string.string_settings_style12, R.id.sunsui_bg1112, SSBgType.CD.prefix + 1),
    BG_13(R.id.bg_id13, R.string.string_settings_style13, R.id.sunsui_bg1113, SSBgType.CD.prefix + 2),
    BG_14(R.id.bg_id14, R.string.string_settings_style14, R.id.sunsui_bg1114, SSBgType.CD.prefix + 3),
    BG_15(R.id.bg_id15, R.string.string_settings_style15, R.id.sunsui_bg1115, SSBgType.CD.prefix + 4),
    BG_16(R.id.bg_id16, R.string.string_settings_style16, R.id.sunsui_bg1116, SSBgType.CD.prefix + 5),
    BG_17(R.id.bg_id17, R.string.string_settings_style17, R.id.sunsui_bg1117, SSBgType.CD.prefix + 6),
    /**
     * Dynamic entries BG_1..BG_7 take suffixes 1 through 7.
     */
    BG_1(R.id.bg_id1, R.string.string_settings_style1, R.id.sunsui_bg11, SSBgType.DYNAMIC.prefix + 1),
    BG_2(R.id.bg_id2, R.string.string_settings_style2, R.id.sunsui_bg22, SSBgType.DYNAMIC.prefix + 2),
    BG_3(R.id.bg_id3, R.string.string_settings_style3, R.id.sunsui_bg33, SSBgType.DYNAMIC.prefix + 3),
    BG_4(R.id.bg_id4, R.string.string_settings_style4, R.id.sunsui_bg44, SSBgType.DYNAMIC.prefix + 4),
    BG_5(R.id.bg_id5, R.string.string_settings_style5, R.id.sunsui_bg55, SSBgType.DYNAMIC.prefix + 5),
    BG_6(R.id.bg_id6, R.string.string_settings_style6, R.id.sunsui_bg66, SSBgType.DYNAMIC.prefix + 6),
    BG_7(R.id.bg_id7, R.string.string_settings_style7, R.id.sunsui_bg77, SSBgType.DYNAMIC.prefix + 7),
    /**
     * BG_11 uses style name 8, and its message is a key of Constants.BG_STATIC_MAP, which maps it
     * to the black_k drawable paired with Color.WHITE.
     */
    BG_11(
        R.id.bg_id11, R.string.string_settings_style8, R.id.sunsui_bg1111, "bg:static5"
    );

}
