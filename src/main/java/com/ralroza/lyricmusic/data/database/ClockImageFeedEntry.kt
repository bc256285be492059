/*
 * Table and column names for stored clock images, used by DatabaseHelper.
 */
package com.ralroza.lyricmusic.data.database

import android.provider.BaseColumns

object ClockImageFeedEntry : BaseColumns {
    const val TABLE_NAME = "clock_img"
    const val COLUMN_NAME = "name"
    const val COLUMN_IMAGE_PATH = "img_path"
}
