/*
 * Holds a background id and a font color that may be absent.
 */
package com.ralroza.lyricmusic.data.model.bean

import com.ralroza.lyricmusic.common.Color

data class BgInfo(val bgId: Int, val fontColor: Color?)
