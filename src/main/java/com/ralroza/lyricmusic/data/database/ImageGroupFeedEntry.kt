/*
 * Table and column names for image groups, whose ids image rows store.
 */
package com.ralroza.lyricmusic.data.database

import android.provider.BaseColumns

object ImageGroupFeedEntry : BaseColumns {
    const val TABLE_NAME = "user_group"
    const val COLUMN_NAME = "name"
    const val COLUMN_COVER_PATH = "cover_path"
    const val COLUMN_COVER_NAME = "cover_name"
}
