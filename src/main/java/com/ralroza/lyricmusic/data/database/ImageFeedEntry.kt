/*
 * Table and column names for user images; each row refers to a group through group_id and has a
 * sort value.
 */
package com.ralroza.lyricmusic.data.database

import android.provider.BaseColumns

object ImageFeedEntry : BaseColumns {
    const val TABLE_NAME = "user_img"
    const val COLUMN_NAME = "name"
    const val COLUMN_GROUP_ID = "group_id"
    const val COLUMN_IMAGE_PATH = "img_path"
    const val COLUMN_IMAGE_NAME = "img_name"
    const val COLUMN_SORT = "sort"
}
