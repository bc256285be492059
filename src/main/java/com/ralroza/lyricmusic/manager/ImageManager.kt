/*
 * Manages image groups, the images in each group and a separate list of clock images, keeping
 * database rows, image files under one folder in the public Downloads directory, and a few
 * SharedPreferences entries in step. init must run first. It starts the image socket server on an
 * IO coroutine, creates the DatabaseManager, restores saved settings and makes sure at least one
 * group exists. Almost every method wraps its database work in open and close inside try/finally.
 * Methods that change groups or images then tell registered ImageListeners through onGroupChange
 * or onGroupListChange. Carousel position, layout settings and the current clock image live in
 * fields of this singleton and are written back to the "imageManage" preferences.
 */
package com.ralroza.lyricmusic.manager

import android.content.Context
import android.os.Environment
import com.google.gson.Gson
import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.application.App
import com.ralroza.lyricmusic.data.database.DatabaseManager
import com.ralroza.lyricmusic.data.model.bean.ClockImageData
import com.ralroza.lyricmusic.data.model.bean.GroupData
import com.ralroza.lyricmusic.data.model.bean.ImageData
import com.ralroza.lyricmusic.data.model.bean.ImageSettingData
import com.ralroza.lyricmusic.service.server.ImageSocketServer
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.SyncFailedException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import utils.FileUtils

/**
 * Implements ImageListener itself, so onGroupChange and onGroupListChange here fan each event out
 * to the listeners registered through addImageListener.
 */
object ImageManager : ImageListener {
    const val TAG = "ImageManager"

    /**
     * Upper bound used by checkImageValid on the total number of group images after an addition.
     */
    const val MAX_IMAGE_SIZE = 1000

    /**
     * Upper bound used by checkClockImageValid on the total number of clock images after an
     * addition.
     */
    const val MAX_CLOCK_IMAGE_SIZE = 1000

    /**
     * Assigned only inside init's IO coroutine, so any call that reaches it before that coroutine
     * runs throws UninitializedPropertyAccessException.
     */
    private lateinit var databaseManager: DatabaseManager
    private var imageServer = ImageSocketServer()

    var clockImageListener: ClockImageListener? = null
    var imageSettingListener: ImageSettingListener? = null

    var imageCarouseListener: SpecifiedCarouselListener? = null

    /**
     * Name given to the group created when the database has none, and the name a group is renamed
     * to when it is the last one and gets deleted.
     */
    const val DEFAULT_GROUP_NAME = "默认相册"

    // -------------------- clock image --------------------
    private var mClockImageData: ClockImageData? = null
    // -------------------- clock image --------------------

    fun init(context: Context) {
        // 启动server
        CoroutineScope(Dispatchers.IO).launch {
            // The state check keeps a second init call from calling start again on the same
            // thread, which would throw IllegalThreadStateException.
            if (imageServer.state == Thread.State.NEW) imageServer.start()
            databaseManager = DatabaseManager(context)
            // loadConfig runs before settingDefaultGroup, so the saved settings and carousel group
            // are restored before any group-list event can fire.
            loadConfig()
            settingDefaultGroup()
        }
    }

    private fun settingDefaultGroup() {
        // Opens and closes around the check alone, because addImageGroup does its own open and
        // close.
        databaseManager.open()
        // 检查数据库中是否存在任何图片分组信息
        val isExitGroup = databaseManager.isImageGroupFeedEntryNotEmpty()
        databaseManager.close()

        // 如果不存在，则添加默认的分组信息
        if (!isExitGroup) {
            addImageGroup(DEFAULT_GROUP_NAME)
        }
    }

    /**
     * Returns the value from insertUserGroup, or null for a null name or any exception; listeners
     * are told about the new list only when that value is non-null.
     */
    fun addImageGroup(groupName: String?): Long? {
        return try {
            if (groupName == null) return null
            databaseManager.open()
            val insertUserGroup = databaseManager.insertUserGroup(groupName)
            if (insertUserGroup != null) {
                onGroupListChange()
            }
            insertUserGroup
        } catch (e: Exception) {
            Timber.e("添加图片组失败: ${e.message}")
            null
        } finally {
            databaseManager.close()
        }
    }

    fun getImageGroupList(): List<GroupData> {
        return try {
            databaseManager.open()
            databaseManager.getUserGroupList()
        } catch (e: Exception) {
            Timber.e("获取图片组失败: ${e.message}")
            emptyList()
        } finally {
            databaseManager.close()
        }
    }

    /**
     * Reads the old cover path before updating, so the previous cover file is deleted only after
     * the new name and path are stored. Returns false for null inputs, a failed update or an
     * exception.
     */
    fun setGroupFileName(groupId: Int, fileName: String?, filePath: String?): Boolean {
        return if (fileName == null || filePath == null) {
            false
        } else {
            var insertUserGroup = false
            try {
                databaseManager.open()
                val userGroup = databaseManager.getUserGroup(groupId)
                val image = userGroup?.coverPath
                insertUserGroup =
                    databaseManager.updateUserGroupImage(groupId, fileName, filePath)


                // An update that fails keeps the old cover file, so the group never points to a
                // file that has been deleted.
                if (insertUserGroup && image != null) {
                    val isDelete = FileUtils.deleteFile(image)
                    Timber.i("image == $image    isDelete === $isDelete")
                }
                if (insertUserGroup) {
                    onGroupListChange()
                }
            } catch (e: Exception) {
                Timber.e("设置组文件名失败: ${e.message}")
                insertUserGroup = false
            } finally {
                databaseManager.close()
            }
            insertUserGroup
        }
    }

    /**
     * Example: when only one group remains and deleteGroupAction succeeds, the group is renamed
     * rather than removed, and the method returns 400.
     */
    fun deleteImageGroup(groupId: Int,): Int {
        // 返回200代表删除成功，400代表仅剩一个分组（重命名为默认相册），300代表失败
        return try {
            databaseManager.open()
            // Read before any change, so the rename-versus-delete decision and the 400 code both
            // reflect the state before this call.
            val isOnly = databaseManager.isOnlyOneImageGroupEntry()
            val actionResult = deleteGroupAction(groupId, isOnly)
            if (actionResult) {
                onGroupChange(groupId)
                onGroupListChange()
            }
            if (!actionResult) 300 else if (isOnly) 400 else 200
        } catch (e: Exception) {
            Timber.e("删除图片组失败: ${e.message}")
            300
        } finally {
            databaseManager.close()
        }
    }

    /**
     * Uses the database without opening it; the caller must already have opened it. If the group
     * row is removed or renamed but a later step throws, the row change has already been made.
     */
    private fun deleteGroupAction(groupId: Int, isOnly: Boolean = false): Boolean {
        val userGroup = databaseManager.getUserGroup(groupId)
        if (userGroup == null) return false
        // Keeps at least one group in the database: the last group is renamed to the default name
        // and keeps its id, but its images and cover file are still removed below.
        if (isOnly) {
            if (!databaseManager.renameUserGroup(groupId, DEFAULT_GROUP_NAME)) return false
        } else {
            if (!databaseManager.deleteUserGroup(groupId)) return false
        }

        val coverName = userGroup.coverName
        if (coverName != null) {
            FileUtils.deleteFile("${imagePath}/${coverName}")
        }
        val imageList = databaseManager.getUserImageList(groupId)
        imageList.forEach {
            // Each image row is deleted before its file, and a missing imageName skips only the
            // file step.
            databaseManager.deleteUserImage(it.id!!)
            it.imageName?.let { imageName ->
                FileUtils.deleteFile("${imagePath}/${imageName}")
            }
        }
        return true
    }


    /**
     * Null or blank names are refused before the database is opened. Listeners are told only when
     * renameUserGroup reports success.
     */
    fun renameImageGroup(groupId: Int, newName: String?): Boolean {
        return if (newName == null || newName.isBlank()) {
            false
        } else {
            return try {
                databaseManager.open()
                val updateUserGroup = databaseManager.renameUserGroup(groupId, newName)
                if (updateUserGroup) {
                    onGroupListChange()
                }
                updateUserGroup
            } catch (e: Exception) {
                Timber.e("重命名图片组失败: ${e.message}")
                false
            } finally {
                databaseManager.close()
            }
        }

    }

    fun getImageGroup(groupId: Int): GroupData? {
        return try {
            databaseManager.open()
            databaseManager.getUserGroup(groupId)
        } catch (e: Exception) {
            Timber.e("获取组失败: ${e.message}")
            null
        } finally {
            databaseManager.close()
        }
    }

    /**
     * Returns an empty list if the query throws, so callers such as updateCarouselImage cannot
     * tell a failure from an empty group.
     */
    fun getImageList(groupId: Int): List<ImageData> {
        return try {
            databaseManager.open()
            val userImageList = databaseManager.getUserImageList(groupId)
            databaseManager.close()
            userImageList
        } catch (e: Exception) {
            Timber.e("获取图片列表失败: ${e.message}")
            emptyList()
        } finally {
            databaseManager.close()
        }
    }

    /**
     * Only the group of the first image is announced, so the list is expected to hold images from
     * one group. isDev suppresses the notification, and an empty list is stored with no event.
     */
    fun changeImageSort(imageList: List<ImageData>, isDev: Boolean) {
        try {
            databaseManager.open()
            databaseManager.changeImageSort(imageList)
            if (!isDev && imageList.isNotEmpty()) {
                onGroupChange(imageList[0].groupId!!)
            }
        } catch (e: Exception) {
            Timber.e("更改图片排序失败: ${e.message}")
        } finally {
            databaseManager.close()
        }
    }

    /**
     * image is non-null once deleteImageAction returns true, because that method returns false for
     * null. isDev suppresses the onGroupChange event.
     */
    fun deleteImage(imageId: Int, isDev: Boolean): Boolean {
        return try {
            databaseManager.open()
            val image = databaseManager.getUserImage(imageId)
            val actionResult = deleteImageAction(image)
            if (!actionResult) return false
            if (!isDev) {
                onGroupChange(image!!.groupId!!)
            }
            true
        } catch (e: Exception) {
            Timber.e("删除图片失败: ${e.message}")
            false
        } finally {
            databaseManager.close()
        }
    }

    private fun deleteImageAction(imageData: ImageData?): Boolean {
        if (imageData == null) return false
        return try {
            databaseManager.open()
            // The file at imagePath is deleted only after the row delete reports success; a failed
            // row delete leaves the file in place.
            return if (databaseManager.deleteUserImage(imageData.id!!)) {
                if (imageData.imagePath != null) {
                    FileUtils.deleteFile(imageData.imagePath)
                }
                true
            } else false
        } catch (e: Exception) {
            Timber.e("删除图片操作失败: ${e.message}")
            false
        } finally {
            databaseManager.close()
        }
    }

    fun deleteImageIdList(imageIds: List<Int>): Boolean {
        return try {
            databaseManager.open()
            deleteImageList(databaseManager.getUserImages(imageIds))
        } catch (e: Exception) {
            Timber.e("删除图片列表操作失败: ${e.message}")
            false
        } finally {
            databaseManager.close()
        }
    }

    /**
     * The result of deleteUserImages is only logged. Files are deleted and true is returned
     * whenever no exception is thrown, whatever that result was.
     */
    fun deleteImageList(imageList: List<ImageData>): Boolean {
        return try {
            databaseManager.open()
            val result = databaseManager.deleteUserImages(imageList)
            Timber.i("是否全部删除成功  $result")
            imageList.forEach { imageData ->
                FileUtils.deleteFile(imageData.imagePath)
            }
            true
        } catch (e: Exception) {
            Timber.e("删除图片列表操作失败: ${e.message}")
            false
        } finally {
            databaseManager.close()
        }
    }

    /**
     * A returned id of null or -1 counts as failure and yields null. Otherwise the new ImageData
     * carries the row id converted to Int, along with the given group.
     */
    fun addImageFile(groupId: Int, fileName: String?, filePath: String?): ImageData? {
        return if (fileName == null || filePath == null) {
            null
        } else {
            var userImage: ImageData? = null
            try {
                databaseManager.open()
                val addUserImage = databaseManager.addUserImage(groupId, fileName, filePath)
                if (addUserImage != null && addUserImage != -1L) {
                    userImage = ImageData(
                        addUserImage.toInt(),
                        fileName,
                        fileName,
                        filePath,
                        0,
                        groupId
                    )
                }
            } catch (e: Exception) {
                Timber.e("添加图片文件失败: ${e.message}")
            } finally {
                databaseManager.close()
            }
            userImage
        }
    }

    /**
     * Single folder for every file written by saveImage and for the cover and image names that
     * deleteGroupAction joins onto it.
     */
    private val imagePath =
        "${
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        }/ng/html/upload/clock"


    /**
     * Returns the pair (file name, full path), or null for a null suffix, a path outside
     * imagePath, or an I/O failure. Example: suffix "png" gives a name such as
     * "<yyyyMMddHHmm>_<uuid>.png" under imagePath. The input stream is read to its end but is not
     * closed here.
     */
    fun saveImage(dataInputStream: DataInputStream, fileSuffix: String?): Pair<String, String>? {
        return if (fileSuffix == null) {
            null
        } else {
            val imageName = "${generateImageName()}.$fileSuffix"
            val imageUrl = "${imagePath}/${imageName}"
            val imageFile = File(imageUrl)
            // The suffix comes from the caller, so a value holding separators or ".." could point
            // outside imagePath; the canonical-path check rejects that before any file is created.
            if (!isInImageFolder(imageFile)) {
                Timber.i("图片路径无效: $imageName")
                return null
            }

            // 创建目录（如果不存在）
            val parentDirectory = imageFile.parentFile
            parentDirectory?.mkdirs()
            try {

                // 保存图片到本地
                FileOutputStream(imageFile).use { fos ->
                    val buffer = ByteArray(10 * 1024) // 缓冲区大小（可根据需求调整）
                    var bytesRead: Int
                    var totalBytesRead = 0

                    // Copies in 10 KiB chunks until read returns -1, so the method blocks until
                    // the sender ends the stream.
                    while (dataInputStream.read(buffer).also { bytesRead = it } != -1) {
                        fos.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                    }
                    Timber.i("图片接收完成: $imageName")
                    Timber.i("totalBytesRead: $totalBytesRead")
                    // Forces the bytes to storage before the name and path are returned, so a
                    // record added afterwards refers to a file that is fully written.
                    fos.fd.sync()
                    Pair(imageName, imageUrl)
                }
            } catch (e: SyncFailedException) {
                e.printStackTrace()
                Timber.i("强制刷盘失败（部分设备或文件系统不支持）")
                null
            } catch (e: IOException) {
                e.printStackTrace()
                Timber.i("接收图片时发生错误: ${e.message}")
                null
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. Appending the
     * separator keeps a sibling such as ".../clock2" from matching, and excludes the folder
     * itself.
     */
    private fun isInImageFolder(file: File): Boolean = try {
        val baseDirectory = File(imagePath).canonicalPath
        file.canonicalPath.startsWith(baseDirectory + File.separator)
    } catch (e: IOException) {
        false
    }

    /**
     * 生成图片名称
     */
    private fun generateImageName(): String {
        // 当前时间到分钟
        val simpleDateFormat = SimpleDateFormat(
            "yyyyMMddHHmm",
            Locale.getDefault()
        )
        // Minute precision alone would repeat within the same minute, so the random UUID appended
        // below keeps names distinct.
        val dateStr: String = simpleDateFormat.format(
            Date(System.currentTimeMillis())
        )

        // 生成唯一ID
        val uniqueID = UUID.randomUUID().toString()

        // 拼接最终的文件名
        return "${dateStr}_${uniqueID}"
    }

    fun getDefaultImage(): ImageData? {
        return try {
            databaseManager.open()
            databaseManager.firstImageEntry
        } catch (e: Exception) {
            Timber.e("获取默认图片失败: ${e.message}")
            null
        } finally {
            databaseManager.close()
        }
    }

    /**
     * Picks the first group in the order getUserGroupList returns, or null when there are none or
     * the query failed.
     */
    private fun getDefaultGroup(): GroupData? {
        val imageList = getImageGroupList()
        return if (imageList.isNotEmpty()) imageList[0] else null
    }

    private fun getImageData(imageId: Int): ImageData? {
        return try {
            databaseManager.open()
            databaseManager.getUserImage(imageId)
        } catch (e: Exception) {
            Timber.e("获取失败: ${e.printStackTrace()}")
            null
        } finally {
            databaseManager.close()
        }
    }

    /**
     * A null id returns false without opening the database; an exception also returns false.
     */
    private fun doesImageGroupExist(groupId: Int?): Boolean =
        if (groupId != null) {
            try {
                databaseManager.open()
                databaseManager.doesImageGroupExist(groupId)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            } finally {
                databaseManager.close()
            }
        } else false


    // 图片监听者列表
    private val imageListeners = CopyOnWriteArrayList<ImageListener>()

    /**
     * Backed by CopyOnWriteArrayList, so dispatch loops iterate over a snapshot and listeners may
     * register or unregister during a callback without a ConcurrentModificationException.
     */
    fun addImageListener(listener: ImageListener) {
        imageListeners.add(listener)
    }

    fun removeImageListener(listener: ImageListener) {
        imageListeners.remove(listener)
    }

    /**
     * The try wraps the whole loop, so an exception from one listener stops delivery to every
     * listener after it.
     */
    override fun onGroupChange(groupId: Int) {
        try {
            for (imageListener in imageListeners) {
                imageListener.onGroupChange(groupId)
            }
        } catch (e: Exception) {
            Timber.e("回调中出错了 ${e.printStackTrace()}")
        }
    }

    /**
     * Same dispatch as onGroupChange; one listener throwing skips the rest.
     */
    override fun onGroupListChange() {
        try {
            for (imageListener in imageListeners) {
                imageListener.onGroupListChange()
            }
        } catch (e: Exception) {
            Timber.e("回调中出错了 ${e.printStackTrace()}")
        }
    }

    // -------------------- 有关于轮播相关方法--------------------

    private var mCarouselGroupId: Int? = -1

    // 轮播图片索引
    private var mCarouselImageIndex = -1

    /**
     * Starts the given group at its first image. The group id is persisted only when saveConfig
     * next runs, through updateImageSetting or cleanData.
     */
    fun setGroupCarousel(groupId: Int) {
        // 从第一张开始
        mCarouselImageIndex = 0
        mCarouselGroupId = groupId
        imageCarouseListener?.onCarouselChange()
    }

    /**
     * A missing image leads updateCarouselImage to clear the group and reset the index to 0 before
     * the listener is told.
     */
    fun setImageCarousel(imageId: Int) {
        updateCarouselImage(getImageData(imageId), null)
        imageCarouseListener?.onCarouselChange()
    }

    /**
     * The index comes from the image's position in its group list; if that list lacks the image,
     * for example after a failed query, indexOfFirst gives -1. A non-null groupId replaces only
     * the group and keeps the computed index.
     */
    fun updateCarouselImage(imageData: ImageData?, groupId: Int?) {
        if (imageData != null) {
            val imageList = getImageList(imageData.groupId!!)
            mCarouselGroupId = imageData.groupId
            mCarouselImageIndex = imageList.indexOfFirst { it.id == imageData.id }
        } else {
            mCarouselGroupId = null
            mCarouselImageIndex = 0
        }

        if (groupId != null) {
            mCarouselGroupId = groupId
        }
    }

    /**
     * The listener is notified before the settings are saved, so UI updates do not wait on the
     * preference write.
     */
    fun updateImageSetting(imageSetting: ImageSettingData) {
        mImageSetting = imageSetting
        // 通知UI
        imageSettingListener?.onSettingUpdate()
        saveConfig()
    }

    /**
     * Returns null when the count query fails. Example: with 998 stored images, addSize 2 gives
     * 1000 and true, while addSize 3 gives 1001 and false.
     */
    fun checkImageValid(addSize: Int): Boolean? {
        return try {
            databaseManager.open()
            val imageCount = databaseManager.imageCount
            Timber.i("查询图片数量: $imageCount")
            imageCount + addSize <= MAX_IMAGE_SIZE
        } catch (e: Exception) {
            Timber.e("查询图片数量出错了: ${e.message}")
            null
        } finally {
            databaseManager.close()
        }
    }

    // -------------------- 布局设置 --------------------
    var mImageSetting = ImageSettingData()

    // -------------------- 布局设置 --------------------

    // -------------------- 时钟相关方法 --------------------

    fun deleteClockImage(id: Int): Boolean {
        return try {
            databaseManager.open()
            val clockImage = databaseManager.getClockImage(id)
            val actionResult = databaseManager.deleteClockImages(id)
            if (!actionResult) return false
            FileUtils.deleteFile(clockImage?.path)
            true
        } catch (e: Exception) {
            Timber.e("删除图片操作失败: ${e.message}")
            false
        } finally {
            databaseManager.close()
        }
    }

    /**
     * Same test as checkImageValid but against the clock image count and MAX_CLOCK_IMAGE_SIZE;
     * null means the count could not be read.
     */
    fun checkClockImageValid(addSize: Int): Boolean? {
        return try {
            databaseManager.open()
            val imageCount = databaseManager.clockImageCount
            Timber.i("查询图片数量: $imageCount")
            imageCount + addSize <= MAX_CLOCK_IMAGE_SIZE
        } catch (e: Exception) {
            Timber.e("查询图片数量出错了: ${e.message}")
            null
        } finally {
            databaseManager.close()
        }
    }

    /**
     * Like addImageFile: a null or -1 row id yields null, and otherwise the record is built from
     * that id and the given name and path.
     */
    fun addClockImage(fileName: String?, filePath: String?): ClockImageData? {
        return if (fileName == null || filePath == null) {
            null
        } else {
            var userImage: ClockImageData? = null
            try {
                databaseManager.open()
                val addUserImage = databaseManager.addClockImage(fileName, filePath)
                if (addUserImage != null && addUserImage != -1L) {
                    userImage = ClockImageData(
                        addUserImage.toInt(),
                        fileName,
                        filePath
                    )
                }
            } catch (e: Exception) {
                Timber.e("添加时钟自定义图片 error: ${e.message}")
            } finally {
                databaseManager.close()
            }
            userImage
        }
    }

    /**
     * Visibility is not read from the database here. When a current clock image is set and
     * getClockCarouselTime returns 0, only the entry whose id matches it is marked visible.
     * firstOrNull stops at that first match, and its return value is discarded.
     */
    fun getClockImage(): List<ClockImageData> {
        val clockImages = try {
            databaseManager.open()
            databaseManager.getClockImages()
        } catch (e: Exception) {
            Timber.e("获取图片列表失败: ${e.message}")
            emptyList()
        } finally {
            databaseManager.close()
        }
        // 处理数据
        if (mClockImageData != null && clockImages.isNotEmpty()) {
            if (ConstData.getClockCarouselTime() == 0) {
                clockImages.firstOrNull {
                    if (it.id == mClockImageData!!.id) {
                        it.visible = true
                        true
                    } else false
                }
            }
        }
        return clockImages
    }

    /**
     * Stores whatever the lookup returns, including null, so an unknown id clears the saved clock
     * image. The listener is notified either way, and the result says whether the id was found.
     */
    fun setClockImageVisible(id: Int): Boolean {
        try {
            databaseManager.open()
            mClockImageData = databaseManager.getClockImage(id)
        } catch (e: Exception) {
            Timber.e("添加时钟自定义图片 error: ${e.message}")
            // An exception returns early, so neither the field nor the preferences change and the
            // listener is not called.
            return false
        } finally {
            databaseManager.close()
        }
        saveClockImage()
        clockImageListener?.onClockImageChange()
        return mClockImageData != null
    }


    private val gson = Gson()


    /**
     * Saves the settings as JSON. A null carousel group is written as -1, which loadConfig turns
     * back into null.
     */
    private fun saveConfig() {
        val sharedPreferences =
            App.getInstance().getSharedPreferences("imageManage", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        val imageSettingJson = gson.toJson(mImageSetting)
        edit.putString("imageSetting", imageSettingJson)
        edit.putInt("carouseGroupId", mCarouselGroupId ?: -1)
        edit.apply()
    }

    private fun saveClockImage() {
        Timber.v("saveClockImage")
        // Writes the entry when mClockImageData is set. A null value removes the stored entry.
        if (mClockImageData != null) {
            val sharedPreferences =
                App.getInstance().getSharedPreferences("imageManage", Context.MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            val mClockImageDataJson = gson.toJson(mClockImageData)
            Timber.v("mClockImageDataJson : $mClockImageDataJson")
            edit.putString("clockImageData", mClockImageDataJson)
            edit.apply()
        } else {
            Timber.v("mClockImageData : null")
            App.getInstance().getSharedPreferences("imageManage", Context.MODE_PRIVATE).edit()
                .remove("clockImageData").apply()
        }
    }


    /**
     * Must run before any method that relies on mImageSetting or the carousel group, which is why
     * init calls it first.
     */
    private fun loadConfig() {
        Timber.v("loadConfig")
        val sharedPreferences =
            App.getInstance().getSharedPreferences("imageManage", Context.MODE_PRIVATE)
        // With no stored settings, the default is ImageSettingData with carouselTime 5.
        val imageSettingJson = sharedPreferences.getString(
            "imageSetting",
            // 设置默认值
            gson.toJson(
                ImageSettingData(
                    5
                )
            )
        )
        mImageSetting = gson.fromJson(imageSettingJson, ImageSettingData::class.java)
        mCarouselGroupId =
            sharedPreferences.getInt("carouseGroupId", -1).let { if (it == -1) null else it }
        val mClockImageDataJson =
            sharedPreferences.getString("clockImageData", null)

        Timber.v("mClockImageDataJson : $mClockImageDataJson")
        // When nothing is stored, mClockImageData keeps whatever value it already had instead of
        // being reset.
        if (!mClockImageDataJson.isNullOrEmpty()) {
            Timber.v("mClockImageDataJson tt")
            mClockImageData =
                gson.fromJson(mClockImageDataJson, ClockImageData::class.java)
        }
    }

    /**
     * Does not open or close the database, so it relies on the caller having opened it, as
     * cleanDatabaseData does. A file is removed only when its row was deleted.
     */
    fun deleteAllClockImage(): Boolean {
        return try {
            val clockImages = databaseManager.getClockImages()
            clockImages.forEach {
                val deleteClockImages = databaseManager.deleteClockImages(it.id)
                if (deleteClockImages) {
                    FileUtils.deleteFile(it.path)
                }
            }
            true
        } catch (e: Exception) {
            Timber.e("删除图片操作失败: ${e.message}")
            false
        }
    }

    /**
     * 显示下一张图片
     * 总是递增
     */
    fun nextClockImageShow() {
        // Example with three clock images: if the current one is at index 2, (2 + 1) % 3 gives 0
        // and the sequence wraps. A current name that is not found gives -1, and (−1 + 1) % 3
        // selects the first image.
        Timber.v("nextClockImageShow")
        val clockImage = getClockImage()
        val mClockImageData = if (clockImage.isNotEmpty()) {
            // 获取当前图片名称在集合中的索引
            val indexOfFirst = clockImage.indexOfFirst { it.name == mClockImageData?.name }
            // 如果匹配，返回下一个图片，或者回到第一张图片
            // 否则回到第一张图片
            clockImage.getOrNull((indexOfFirst + 1) % clockImage.size) ?: clockImage.first()
        } else null
        // The qualified name is needed because the local val of the same name shadows the
        // property. An empty list stores null, which saveClockImage turns into removing the saved
        // entry.
        ImageManager.mClockImageData = mClockImageData
        saveClockImage()
        clockImageListener?.onClockImageChange(true)
    }

    fun getClockImagePath(): String? {
        return mClockImageData?.path
    }

    /**
     * Also removes the saved entry, since saveClockImage deletes the key when the field is null.
     */
    fun clearClockImageData() {
        Timber.v("clearClockImageData")
        mClockImageData = null
        saveClockImage()
    }

    // -------------------- 时钟相关方法 --------------------

    fun cleanData() {
        // Resets the layout settings and saves them. The carousel group id is not reset, so
        // saveConfig writes the current value back.
        mImageSetting = ImageSettingData()
        saveConfig()
        clearClockImageData()
        cleanDatabaseData()
    }

    /**
     * Calls deleteGroupAction with its default isOnly of false, so every group is removed rather
     * than renamed. Group and clock files are deleted while their rows can still be read, and
     * clearDatabase runs last, after those lookups.
     */
    private fun cleanDatabaseData() {
        databaseManager.open()
        databaseManager.getUserGroupList().forEach {
            deleteGroupAction(it.id)
        }
        deleteAllClockImage()
        databaseManager.clearDatabase()
        databaseManager.close()
    }
}
