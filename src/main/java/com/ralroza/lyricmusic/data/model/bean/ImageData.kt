package com.ralroza.lyricmusic.data.model.bean

/**
 * A row of user_image: sort and groupId are nullable to match their columns.
 */
data class ImageData(
        val id: Int,
        val name: String,
        val imageName: String,
        val imagePath: String,
        val sort: Int?,
        val groupId: Int?
)
