/*
 * Maps rows of three SQLite tables (user_group, user_img and clock_img) to GroupData, ImageData
 * and ClockImageData, and writes, updates and deletes those rows. The connection comes from
 * DatabaseHelper, and open() must run before anything else: db starts as null, and every method
 * reaches it through a null check. Before open, calls therefore return null, false, 0 or an empty
 * list instead of throwing. Images link to groups through their group_id column. Each read closes
 * its cursor through use, and the two bulk image writes (sort change and multi-delete) each run
 * inside a single transaction.
 */
package com.ralroza.lyricmusic.data.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.ralroza.lyricmusic.data.model.bean.ClockImageData
import com.ralroza.lyricmusic.data.model.bean.GroupData
import com.ralroza.lyricmusic.data.model.bean.ImageData
import timber.log.Timber

/**
 * Owns one DatabaseHelper per instance and keeps the opened connection in db until close().
 */
class DatabaseManager(context: Context) {
    /**
     * Stays null until open(), so every method here falls back to null, false, 0 or an empty list
     * when called too early.
     */
    private var db: SQLiteDatabase? = null
    private val dbHelper: DatabaseHelper

    init {
        dbHelper = DatabaseHelper(context)
    }

    fun open() {
        // Calling open again replaces the held reference with whatever the helper returns.
        db = dbHelper.writableDatabase
    }

    fun close() {
        db?.close()
    }

    //region - Group Functions

    fun insertUserGroup(groupName: String): Long? {
        val values = ContentValues()
        values.put("name", groupName)
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails; the result is
        // null when db is not open.
        return db?.insert("user_group", null, values)
    }

    fun updateUserGroupImage(id: Int, groupImageName: String?, groupImagePath: String?): Boolean {
        val values = ContentValues()
        values.put("cover_name", groupImageName)
        values.put("cover_path", groupImagePath)
        // The -1 fallback for a missing connection makes the result false, just as an id that
        // matches no row does.
        val rowsAffected = db?.update("user_group", values, ID_WHERE_CLAUSE, arrayOf(id.toString())) ?: -1
        return rowsAffected > 0
    }

    fun deleteUserGroup(id: Int): Boolean {
        val rowsDeleted = db?.delete("user_group", ID_WHERE_CLAUSE, arrayOf(id.toString())) ?: 0
        return rowsDeleted > 0
    }

    fun getUserGroupList(): MutableList<GroupData> {
        // A null selection returns every group, ordered by _id ascending.
        return queryUserGroups(null, null)
    }

    fun getUserGroup(id: Int): GroupData? {
        val groups = queryUserGroups(ID_WHERE_CLAUSE, arrayOf(id.toString()))
        return groups.firstOrNull()
    }

    /**
     * Shared by the list and single-id lookups so that both build GroupData in the same way;
     * results always come back in _id ascending order.
     */
    private fun queryUserGroups(selection: String?, selectionArgs: Array<String>?): MutableList<GroupData> {
        val groupList = mutableListOf<GroupData>()
        val columns = arrayOf(
            "_id",
            "name",
            "cover_name",
            "cover_path"
        )
        val orderBy = "_id ASC"

        db?.query(
            "user_group",
            columns,
            selection,
            selectionArgs,
            null, null,
            orderBy
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val coverPath = cursor.getString(cursor.getColumnIndexOrThrow("cover_path"))
                val coverName = cursor.getString(cursor.getColumnIndexOrThrow("cover_name"))
                // name!! throws if a row holds a NULL name, but both cover fields may be null;
                // note that cover_path is passed before cover_name.
                groupList.add(GroupData(id, name!!, coverPath, coverName))
            }
        }
        return groupList
    }

    fun renameUserGroup(id: Int, name: String): Boolean {
        val values = ContentValues()
        values.put("name", name)
        val rowsAffected = db?.update("user_group", values, ID_WHERE_CLAUSE, arrayOf(id.toString())) ?: -1
        return rowsAffected > 0
    }
    //endregion

    //region - Image Functions

    fun getUserImageList(groupId: Int): MutableList<ImageData> {
        // Returns only the images whose group_id matches, in the order produced by
        // queryUserImages.
        return queryUserImages("group_id = ?", arrayOf(groupId.toString()))
    }

    private fun queryUserImages(selection: String?, selectionArgs: Array<String>?): MutableList<ImageData> {
        val imageList = mutableListOf<ImageData>()
        val columns = arrayOf(
            "_id",
            "name",
            "group_id",
            "img_name",
            "img_path",
            "sort"
        )

        // The query has no ORDER BY; ordering is applied in memory after all rows are read.
        db?.query(
            "user_img",
            columns,
            selection,
            selectionArgs,
            null, null,
            null // No sort order applied here, will sort manually
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val imgName = cursor.getString(cursor.getColumnIndexOrThrow("img_name"))
                val imgPath = cursor.getString(cursor.getColumnIndexOrThrow("img_path"))
                val sort = cursor.getInt(cursor.getColumnIndexOrThrow("sort"))
                val groupId = cursor.getInt(cursor.getColumnIndexOrThrow("group_id"))

                imageList.add(ImageData(id, name, imgName, imgPath, sort, groupId))
            }
        }

        // Lists of zero or one element are returned as they are, since sorting cannot change them.
        if (imageList.size > 1) {
            // Orders by sort, using id only when sort is null. sortBy is stable, so rows with
            // equal sort values keep their cursor order; for example, sort values 2, 0, 1 reorder
            // the rows to 0, 1, 2.
            imageList.sortBy { it.sort ?: it.id }
        }

        return imageList
    }

    fun getUserImage(imageId: Int): ImageData? {
        val images = getUserImages(listOf(imageId))
        // Reuses the batch lookup with a one-element list, so an unknown id yields null.
        return if (images.isEmpty()) null else images[0]
    }

    fun getUserImages(imageIds: List<Int>): MutableList<ImageData> {
        val imageList = mutableListOf<ImageData>()

        // Returns early on an empty list, because "_id IN ()" would not be valid SQL.
        if (imageIds.isEmpty()) {
            return imageList
        }

        // Builds one placeholder per id. For example, ids [4, 7, 9] give "_id IN (?,?,?)" with the
        // arguments "4", "7", "9". A duplicate id still matches its row only once.
        val whereClause = "_id IN (${imageIds.joinToString(",") { "?" }})"

        val columns = arrayOf(
            "_id",
            "name",
            "group_id",
            "img_name",
            "img_path",
            "sort"
        )

        // Unlike queryUserImages, no sort is applied, so the result order is not guaranteed to
        // follow imageIds.
        db?.query(
            "user_img",
            columns,
            whereClause,
            imageIds.map { it.toString() }.toTypedArray(),
            null, null,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val imgName = cursor.getString(cursor.getColumnIndexOrThrow("img_name"))
                val imgPath = cursor.getString(cursor.getColumnIndexOrThrow("img_path"))
                val sort = cursor.getInt(cursor.getColumnIndexOrThrow("sort"))
                val groupId = cursor.getInt(cursor.getColumnIndexOrThrow("group_id"))
                imageList.add(ImageData(id, name, imgName, imgPath, sort, groupId))
            }
        }

        return imageList
    }

    fun deleteUserImage(id: Int): Boolean {
        val rowsDeleted = db?.delete("user_img", ID_WHERE_CLAUSE, arrayOf(id.toString())) ?: 0
        return rowsDeleted > 0
    }

    /**
     * The same name is written to both name and img_name. sort is not set here; changeImageSort
     * assigns it later.
     */
    fun addUserImage(groupId: Int, name: String, path: String): Long? {
        val values = ContentValues()
        values.put("name", name)
        values.put("img_name", name)
        values.put("group_id", groupId)
        values.put("img_path", path)
        return db?.insert("user_img", null, values)
    }

    /**
     * Returns the lowest-_id image across all groups, or null when the table is empty or db is not
     * open.
     */
    val firstImageEntry: ImageData?
        get() {
            val columns = arrayOf(
                "_id",
                "name",
                "group_id",
                "img_name",
                "img_path",
                "sort"
            )
            val sortOrder = "_id ASC"
            val limit = "1"
            db?.query(
                "user_img",
                columns,
                null,
                null,
                null, null,
                sortOrder,
                limit
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return ImageData(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("img_name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("img_path")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("sort")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("group_id"))
                    )
                }
            }
            return null
        }

    /**
     * Returns the lowest-_id group, or null; it throws if that row's name is NULL.
     */
    val firstGroupEntry: GroupData?
        get() {
            val columns = arrayOf(
                "_id",
                "name",
                "cover_name",
                "cover_path"
            )
            val sortOrder = "_id ASC"
            val limit = "1"
            db?.query(
                "user_group",
                columns,
                null,
                null,
                null, null,
                sortOrder,
                limit
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return GroupData(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name"))!!,
                        cursor.getString(cursor.getColumnIndexOrThrow("cover_path")),
                        cursor.getString(cursor.getColumnIndexOrThrow("cover_name"))
                    )
                }
            }
            return null
        }

    /**
     * Stores each image's position in imageList as its sort value, so the list order becomes the
     * order queryUserImages returns. For example, [id 9, id 4] sets sort 0 on row 9 and sort 1 on
     * row 4. Ids that match no row are skipped without any error.
     */
    fun changeImageSort(imageList: List<ImageData>) {
        db?.beginTransaction()
        try {
            val updateQuery =
                "UPDATE user_img SET sort = ? WHERE _id = ?"
            // One compiled statement is reused for every row, with fresh values bound on each
            // pass.
            val statement = db?.compileStatement(updateQuery)

            // use also accepts a null statement and closes it once the loop ends.
            statement.use { _ ->
                for ((index, image) in imageList.withIndex()) {
                    statement?.let {
                        // Clears the bindings from the previous row before the new index and id
                        // are bound.
                        it.clearBindings()
                        it.bindLong(1, index.toLong())
                        it.bindLong(2, image.id.toLong())
                        it.executeUpdateDelete()
                    }
                }
            }
            // Only reached when every update succeeded. After an exception, endTransaction runs
            // without this call, so all sort changes are rolled back and the error is only logged.
            db?.setTransactionSuccessful()
        } catch (e: Exception) {
            Timber.e("Error updating image sort: ${e.message}")
        } finally {
            db?.endTransaction()
        }
    }

    /**
     * Deletes each image through deleteUserImage inside one transaction. An id that matches no row
     * makes the result false, but the other deletes are still committed; an exception rolls them
     * all back.
     */
    fun deleteUserImages(imageList: List<ImageData>): Boolean {
        var success = true
        db?.beginTransaction()
        try {
            for (image in imageList) {
                if (!deleteUserImage(image.id)) {
                    success = false
                }
            }
            db?.setTransactionSuccessful()
        } catch (e: Exception) {
            Timber.e("Error deleting images: ${e.message}")
            success = false
        } finally {
            db?.endTransaction()
        }
        return success
    }

    val imageCount: Int
        get() {
            // Returns 0 instead of querying when the connection has not been opened.
            val database = db ?: return 0
            // The aggregate is given the alias count so that getColumnIndexOrThrow can find the
            // column by name.
            val columns = arrayOf("COUNT(_id) AS count")
            database.query(
                "user_img",
                columns,
                null,
                null,
                null, null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow("count"))
                }
            }
            return 0
        }

    /**
     * Checks user_group for the given _id; true as soon as one row comes back.
     */
    fun doesImageGroupExist(groupId: Int): Boolean {
        val columns = arrayOf("_id")
        val selection = "_id = ?"
        val selectionArgs = arrayOf(groupId.toString())

        db?.query(
            "user_group",
            columns,
            selection,
            selectionArgs,
            null, null,
            null
        )?.use { cursor ->
            return cursor.moveToFirst()
        }
        return false
    }

    /**
     * LIMIT 1 is enough here, because only the existence of any group is needed.
     */
    fun isImageGroupFeedEntryNotEmpty(): Boolean {
        val columns = arrayOf("_id")
        val limit = "1"

        db?.query(
            "user_group",
            columns,
            null,
            null,
            null, null,
            null,
            limit
        )?.use { cursor ->
            return cursor.moveToFirst()
        }
        return false
    }

    /**
     * Counts every group; the result is true only for exactly one group, while zero groups or two
     * or more give false.
     */
    fun isOnlyOneImageGroupEntry(): Boolean {
        val columns = arrayOf("COUNT(_id) AS count")

        db?.query(
            "user_group",
            columns,
            null,
            null,
            null, null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow("count")) == 1
            }
        }
        return false
    }
    //endregion

    //region - Clock Image Functions

    fun addClockImage(name: String, path: String): Long? {
        val values = ContentValues()
        values.put("name", name)
        values.put("img_path", path)
        return db?.insert("clock_img", null, values)
    }

    /**
     * Deletes the single clock_img row whose _id matches; the result is false when no row matched
     * or db is not open.
     */
    fun deleteClockImages(id: Int): Boolean {
        val rowsDeleted = db?.delete("clock_img", ID_WHERE_CLAUSE, arrayOf(id.toString())) ?: 0
        return rowsDeleted > 0
    }

    fun getClockImages(): MutableList<ClockImageData> {
        val clockImageList = mutableListOf<ClockImageData>()
        val columns = arrayOf(
            "_id",
            "name",
            "img_path"
        )
        // Clock images are listed by _id ascending, which is insertion order when ids are assigned
        // in increasing order.
        val orderBy = "_id ASC"

        db?.query(
            "clock_img",
            columns,
            null,
            null,
            null, null,
            orderBy
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val imagePath = cursor.getString(cursor.getColumnIndexOrThrow("img_path"))
                // Both !! assertions throw if a row has a NULL name or img_path.
                clockImageList.add(ClockImageData(id, name!!, imagePath!!))
            }
        }
        return clockImageList
    }

    val clockImageCount: Int
        get() {
            val database = db ?: return 0
            val columns = arrayOf("COUNT(_id) AS count")
            database.query(
                "clock_img",
                columns,
                null,
                null,
                null, null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow("count"))
                }
            }
            return 0
        }

    fun getClockImage(id: Int): ClockImageData? {
        val columns = arrayOf(
            "_id",
            "name",
            "img_path"
        )
        db?.query(
            "clock_img",
            columns,
            ID_WHERE_CLAUSE,
            arrayOf(id.toString()),
            null, null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Column indexes are read once, since at most the first row is used.
                val idColumnIndex = cursor.getColumnIndexOrThrow("_id")
                val pathColumnIndex = cursor.getColumnIndexOrThrow("img_path")
                val nameColumnIndex = cursor.getColumnIndexOrThrow("name")

                // Unlike getClockImages, the values are passed without assertions.
                return ClockImageData(
                    cursor.getInt(idColumnIndex),
                    cursor.getString(nameColumnIndex),
                    cursor.getString(pathColumnIndex)
                )
            }
        }
        return null
    }
    //endregion

    fun clearDatabase() {
        // Empties all three tables with three separate statements outside any transaction, so a
        // failure partway leaves the earlier tables already cleared.
        db?.execSQL("DELETE FROM user_group")
        db?.execSQL("DELETE FROM user_img")
        db?.execSQL("DELETE FROM clock_img")
    }

    companion object {
        /**
         * Used as the shared where clause for every id-keyed update, delete and lookup on all
         * three tables.
         */
        const val ID_WHERE_CLAUSE = "_id = ?"
    }
}
