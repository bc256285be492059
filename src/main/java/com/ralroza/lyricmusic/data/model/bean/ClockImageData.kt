/*
 * In-memory clock image record whose visible flag starts false.
 */
package com.ralroza.lyricmusic.data.model.bean

data class ClockImageData(val id: Int, val name: String, val path: String, var visible: Boolean = false)
