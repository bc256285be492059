/*
 * Creates the SQLite schema for image groups, images and clock images. On first open, onCreate
 * runs the three CREATE statements. On any version change, up or down, all three tables are
 * dropped and then recreated, so every stored row is lost.
 */
package com.ralroza.lyricmusic.data.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

// 定义一个数据库帮助器类
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * A group needs a name, but its cover path and cover name may be null.
     */
    private val CREATE_TABLE_USER_GROUP = ("CREATE TABLE " + ImageGroupFeedEntry.TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY," + ImageGroupFeedEntry.COLUMN_NAME
            + " TEXT NOT NULL," + ImageGroupFeedEntry.COLUMN_COVER_PATH + " TEXT,"
            + ImageGroupFeedEntry.COLUMN_COVER_NAME + " TEXT)")

    /**
     * Each image must have a group id, a path and a file name. The schema declares no foreign key,
     * so group_id is not checked against the group table.
     */
    private val CREATE_TABLE_USER_IMAGE = ("CREATE TABLE " + ImageFeedEntry.TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY," + ImageFeedEntry.COLUMN_NAME
            + " TEXT," + ImageFeedEntry.COLUMN_GROUP_ID + " INTEGER NOT NULL,"
            + ImageFeedEntry.COLUMN_IMAGE_PATH + " TEXT NOT NULL," + ImageFeedEntry.COLUMN_IMAGE_NAME
            + " TEXT NOT NULL," + ImageFeedEntry.COLUMN_SORT + " INTEGER)")

    /**
     * Neither the name nor the path of a clock image is required.
     */
    private val CREATE_TABLE_CLOCK_IMAGE = ("CREATE TABLE " + ClockImageFeedEntry.TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY," + ClockImageFeedEntry.COLUMN_NAME
            + " TEXT," + ClockImageFeedEntry.COLUMN_IMAGE_PATH + " TEXT)")

    /**
     * IF EXISTS lets these drops run even when a table was never created.
     */
    private val DELETE_GROUP_ENTRIES = "DROP TABLE IF EXISTS " + ImageGroupFeedEntry.TABLE_NAME

    private val DELETE_IMAGE_ENTRIES = "DROP TABLE IF EXISTS " + ImageFeedEntry.TABLE_NAME

    private val DELETE_CLOCK_IMAGE_ENTRIES = "DROP TABLE IF EXISTS " + ClockImageFeedEntry.TABLE_NAME

    // 数据库版本号
    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which wipes all tables.
         */
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "my_database.db"
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // 创建表格
        db?.execSQL(CREATE_TABLE_USER_GROUP)
        db?.execSQL(CREATE_TABLE_USER_IMAGE)
        db?.execSQL(CREATE_TABLE_CLOCK_IMAGE)
    }

    /**
     * The old tables are dropped before onCreate runs; without the drops, the CREATE statements
     * would fail because the tables already exist.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // 数据库版本升级
        db?.execSQL(DELETE_GROUP_ENTRIES)
        db?.execSQL(DELETE_IMAGE_ENTRIES)
        db?.execSQL(DELETE_CLOCK_IMAGE_ENTRIES)
        onCreate(db)
    }

    /**
     * Without this override, SQLiteOpenHelper throws on a lower version, so a downgrade also drops
     * and recreates the tables.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion) // 执行升级操作，进行降级
    }
}
