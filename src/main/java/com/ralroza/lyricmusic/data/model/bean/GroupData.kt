/*
 * Image group record with a mutable, nullable cover path and cover name.
 */
package com.ralroza.lyricmusic.data.model.bean

data class GroupData(
        val id: Int,
        val name: String,
        var coverPath: String?,
        var coverName: String?
)
