/*
 * Finds a cover image URL for a song and delivers it, downloaded as a Bitmap, to every registered
 * callback. The public getSongDisplayImg checks MusicCacheManager first. On a miss it launches a
 * coroutine on scope that decides which input strings to search as name and which as artist, runs
 * both orderings through KuwoMusicRemote in parallel, and scores each returned song with Jaccard
 * similarity. The best URL is cached and then passed to sendCallbackResult, which fans it out on
 * otherScope. initial must run before the first cache miss, destroy releases the remote, and a
 * later initial rebuilds it; the callback list is shared between threads and is guarded by
 * synchronizing on the list itself.
 */
package com.ralroza.lyricmusic.manager

import android.content.Context
import android.graphics.Bitmap
import com.iflytek.aiui.player.players.KuwoMusicRemote
import com.iflytek.aiui.player.players.Singer
import com.iflytek.aiui.player.players.SingerList
import com.iflytek.aiui.player.players.Song
import com.iflytek.aiui.player.players.SongList
import java.net.HttpURLConnection
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.text.similarity.JaccardSimilarity
import timber.log.Timber
import utils.ExpandUtils

object MusicManager {
    const val TAG = "MusicManager"
    internal var context: Context? = null
    /**
     * Holds the Job of the lookup now running. getSongDisplayImg cancels it before starting a new
     * lookup and destroy cancels it, so only the newest lookup keeps going.
     */
    private var mCoroutineContext: CoroutineContext? = null
    /**
     * Delivery scope kept apart from the lookup jobs, so cancelling mCoroutineContext does not
     * stop callbacks that are already being delivered; destroy does not cancel it.
     */
    private var otherScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var mKuwoMusicRemote: KuwoMusicRemote
    private var mRemoteParams = ""
    /**
     * Set by destroy so that the next initial knows it must build a new KuwoMusicRemote from
     * mRemoteParams.
     */
    private var mRemoteDestroyed = false
    /**
     * Assigned only by initial; if getSongDisplayImg misses the cache before initial has run,
     * reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope
    /**
     * Every access is wrapped in synchronized on this list, because addCallback, destroy and the
     * delivery coroutine can run on different threads.
     */
    internal var mAlbumCallbackResults = ArrayList<CallbackResult<Bitmap>>()
    var jaccard = JaccardSimilarity()
    /**
     * Keyed on the same four strings that getSongDisplayImg and isReqOkAlbumUrl receive.
     */
    private var mMusicCacheManager = MusicCacheManager()

    init {
        val sb = StringBuilder()
        sb.append("appId=YOUR_APP_ID").append(",appKey=YOUR_APP_KEY")
            .append(",serialNumber=" + "00:00:5E:00:53:00")
            .append(",deviceModel=" + "00:00:5E:00:53:00")
            .append(",userId=" + "00:00:5E:00:53:00")
        // The settings are passed as one comma-separated string of key=value pairs. The remote is
        // built when the object is first used, and again by initial after destroy.
        mRemoteParams = sb.toString()
        mKuwoMusicRemote = KuwoMusicRemote(mRemoteParams)
    }

    /**
     * Each call builds a fresh SupervisorJob and scope, so it can be called again after destroy;
     * the remote is rebuilt only if destroy ran in between.
     */
    fun initial(context: Context) {
        mCoroutineContext = SupervisorJob() + Dispatchers.IO
        scope = CoroutineScope(mCoroutineContext!!)
        this.context = context
        if (mRemoteDestroyed) {
            mKuwoMusicRemote = KuwoMusicRemote(mRemoteParams)
            mRemoteDestroyed = false
        }
    }


    /**
     * Callbacks are cleared here, so they must be registered again with addCallback after a later
     * initial. The cancel stops the latest lookup, but a search already waiting inside
     * suspendCoroutine is not cancellable and simply never resumes its work.
     */
    fun destroy() {
        mKuwoMusicRemote.destroy()
        mRemoteDestroyed = true
        synchronized(mAlbumCallbackResults) { mAlbumCallbackResults.clear() }
        context = null
        mCoroutineContext?.cancel()
    }

    fun sendCallbackResultImpl(musicResult: MusicResult<String>) {
        sendCallbackResult(musicResult)
    }

    /**
     * Takes a copy of the list under the lock, so addCallback or destroy during delivery does not
     * disturb the loop. Each callback gets its own MusicResult<Bitmap>, and the URL is downloaded
     * again for every callback. A null URL gives null data with the original code and errorMsg.
     */
    internal fun sendCallbackResult(musicResult: MusicResult<String>) {
        otherScope.launch {
            val callbacks = synchronized(mAlbumCallbackResults) { ArrayList(mAlbumCallbackResults) }
            if (callbacks.isNotEmpty()) {
                callbacks.forEach { callback ->
                    callback(
                        MusicResult<Bitmap>(musicResult.code).apply {
                            errorMsg = musicResult.errorMsg
                            data = musicResult.data?.let {
                                ExpandUtils.getBitmapFromURL(it)
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Duplicates are not filtered, so a callback added twice is called twice per result.
     */
    fun addCallback(callback:CallbackResult<Bitmap>) {
        synchronized(mAlbumCallbackResults) { mAlbumCallbackResults.add(callback) }
    }

    /**
     * 获取歌曲封面
     * @param [key] 可为null
     * @param [mSongAlbumLStr] 歌名_歌手
     * @param [mSongAlbumRStr] 歌手_歌名
     * @param [picStr] 封面文本内容
     * @param [isSongNameOk] 以mSongAlbumLStr为歌名
     */
    fun getSongDisplayImg(
        key: String? = null,
        mSongAlbumLStr: String? =null,
        mSongAlbumRStr: String? =null,
        picStr: String,
        isSongNameOk:Boolean = false
    ){
        Timber.v("getSongDisplayImg key === $key and songName === $mSongAlbumLStr and artist === $mSongAlbumRStr picStr ==== $picStr isSongNameOk== ${isSongNameOk}")
        // Runs before the cache check, so even a cache hit stops an earlier lookup that is still
        // searching.
        mCoroutineContext?.cancel()
        val urlFromCache = mMusicCacheManager.getImageUrlFromCache(key,mSongAlbumLStr, mSongAlbumRStr, picStr)
        if (urlFromCache != null) {
            // A cached URL skips both the search and the cache write and is delivered straight
            // away with code 200.
            sendCallbackResult(MusicResult(code = 200, urlFromCache))
            return
        }
        // 结果非空时写入缓存，再通知回调
        val callback = CallbackResult<String> { result ->
            result.data?.let {
                mMusicCacheManager.addToCache(key,mSongAlbumLStr, mSongAlbumRStr, picStr, it)
            }
            sendCallbackResult(result)
        }
        // The new Job overrides the Job in scope's own context, so the launch works even after the
        // context that initial stored has been cancelled.
        mCoroutineContext = SupervisorJob() + Dispatchers.IO
        scope.launch(mCoroutineContext!!) {
            // With isSongNameOk the left string is searched as the song and the right as the
            // artist, and key is ignored.
            if (isSongNameOk) {
                getSongDisplayImg(mSongAlbumLStr, mSongAlbumRStr, picStr, callback)
            } else {
                // With only one side known, key takes the song-name slot and the known side the
                // artist slot. If both sides are null, null is passed as the artist.
                if (mSongAlbumLStr == null || mSongAlbumRStr == null) {
                    if (mSongAlbumLStr != null) {
                        getSongDisplayImg(key, mSongAlbumLStr, picStr, callback)
                    } else {
                        getSongDisplayImg(key, mSongAlbumRStr, picStr, callback)
                    }
                } else {
                    // The side whose score against key is higher goes into the artist slot next to
                    // key. For example, with key "hello", left "hello" and right "adele", the left
                    // score is higher, so the call gets key and left; a tie with a non-null key
                    // also uses left.
                    val strSimilarity1 = strSimilarity(key ?: "", mSongAlbumLStr)
                    val strSimilarity2 = strSimilarity(key ?: "", mSongAlbumRStr)
                    if (strSimilarity1 < strSimilarity2) {
                        getSongDisplayImg(key, mSongAlbumRStr, picStr, callback)
                    } else if (strSimilarity1 == strSimilarity2) {
                        Timber.v("strSimilarity1 == strSimilarity2")
                        if (key == null) {
                            // With no key and equal scores, the two album strings are searched
                            // against each other instead.
                            getSongPic(mSongAlbumLStr, mSongAlbumRStr, picStr, callback)
                        } else {
                            getSongDisplayImg(key, mSongAlbumLStr, picStr, callback)
                        }
                    } else {
                        getSongDisplayImg(key, mSongAlbumLStr, picStr, callback)
                    }
                }
            }
        }
    }

    /**
     * Searches twice in parallel: once with songName as the search key and artist in the songName
     * slot, and once the other way round. Each list is scored by screenSongPic2 with the matching
     * order. The URL with the higher similarity wins, a tie goes to the first ordering, and the
     * same rule appears in getPreferredImageUrl. If neither list passes the 0.6 threshold,
     * getSongPic repeats the searches and delivers its result even when it is null.
     */
    internal suspend fun getSongDisplayImg(songName: String?, artist: String?, picStr: String?, callbackResult:CallbackResult<String>): Unit = withContext(Dispatchers.IO) {
        val lrResultDeferred = async { getSongPic(key = songName, songName = artist) }
        val rlResultDeferred = async { getSongPic(key = artist, songName = songName) }
        val lrResult = lrResultDeferred.await()
        val rlResult = rlResultDeferred.await()

        // Only code 200 from the three-argument getSongPic carries a list, which the non-null
        // assertion relies on.
        val info1 = if (lrResult.code == 200) {
            screenSongPic2(lrResult.data!!.list, songName ?: "", artist ?: "", picStr ?: "")
        } else {
            AlbumImgInfo()
        }
        val info2 = if (rlResult.code == 200) {
            screenSongPic2(rlResult.data!!.list, artist ?: "", songName ?: "", picStr ?: "")
        } else {
            AlbumImgInfo()
        }
        val url2628 = if (info1.imgUrl != null && info2.imgUrl != null) {
            if (info1.similarity >= info2.similarity) info1.imgUrl else info2.imgUrl
        } else if (info1.imgUrl != null ) {
            info1.imgUrl
        } else if (info2.imgUrl != null) {
            info2.imgUrl
        } else {
            null
        }

        Timber.v(
            "   相似性L==${info1.similarity} imgUrlL====${info1.imgUrl}\n" +
                    "   相似性R==${info2.similarity} imgUrlR====${info2.imgUrl}\n" +
                    "   返回 相似性最高的图——${url2628}\n"
        )

        if (url2628 != null) {
            callbackResult(
                MusicResult(data = url2628, code = HttpURLConnection.HTTP_OK)
            )
        } else {
            getSongPic(songName, artist, picStr, callbackResult)
        }
    }

    /**
     * Same two-way search and choice as the suspend getSongDisplayImg, but it always ends by
     * calling the callback. It uses code 200 even when url2628 is null, so the caller writes no
     * cache entry yet still notifies every Bitmap callback with null data.
     */
    internal suspend fun getSongPic(albumLStr: String?, albumRStr: String?, picStr: String?, callbackResult:CallbackResult<String>): Unit = withContext(Dispatchers.IO) {
        val lrResultDeferred = async { getSongPic(key = albumLStr, songName = albumRStr) }
        val rlResultDeferred = async { getSongPic(key = albumRStr, songName = albumLStr) }
        val lrResult = lrResultDeferred.await()
        val rlResult = rlResultDeferred.await()

        val info1 = if (lrResult.code == 200) {
            screenSongPic2(lrResult.data!!.list, albumLStr ?: "", albumRStr ?: "", picStr ?: "")
        } else {
            AlbumImgInfo()
        }
        val info2 = if (rlResult.code == 200) {
            screenSongPic2(rlResult.data!!.list, albumRStr ?: "", albumLStr ?: "", picStr ?: "")
        } else {
            AlbumImgInfo()
        }
        val url2628 = if (info1.imgUrl != null && info2.imgUrl != null) {
            if (info1.similarity >= info2.similarity) info1.imgUrl else info2.imgUrl
        } else if (info1.imgUrl != null) {
            info1.imgUrl
        } else if (info2.imgUrl != null) {
            info2.imgUrl
        } else {
            null
        }

        Timber.v(
            "  相似性L==${info1.similarity} imgUrlL====${info1.imgUrl}\n" +
                    "  相似性R==${info2.similarity} imgUrlR====${info2.imgUrl}\n" +
                    "   返回 相似性最高的图——${url2628}\n"
        )
        callbackResult(MusicResult(data = url2628,code = HttpURLConnection.HTTP_OK))

    }


    /**
     * Single search by key. When picStr is null or empty the first song is used; otherwise the
     * song whose album is most like picStr is used. The comparison is strict, so the earliest
     * maximum wins: album scores 0.3, 0.6 and 0.6 give index 1. If nothing scores above 0.0, index
     * 0 is kept, and an empty list yields null data with code 200. A blank key makes the search
     * return code 0, which reaches the error branch.
     */
    internal suspend fun getSongPic(key: String?,picStr:String?,callbackResult:CallbackResult<String>): Unit = withContext(Dispatchers.IO){
        val result = getSongPic(key)
        if (result.code == HttpURLConnection.HTTP_OK) {
            var maxPercentageIndex = when(picStr) {
                null ,"" ->{0}
                else ->{
                    var maxPercentage = 0.0
                    var percentage = 0.0
                    var tempMaxIndex = 0
                    result.data?.let {
                        it.list.forEachIndexed { index, song ->
                            percentage = strSimilarity(song.album, picStr)
                            Timber.v("${song.name}=key==相册=${song.album} res=$percentage ")
                            if(maxPercentage<percentage) {
                                maxPercentage = percentage
                                tempMaxIndex = index
                            }
                        }
                    }
                    tempMaxIndex
                }
            }
            callbackResult(MusicResult(data = result.data?.list?.getOrNull(maxPercentageIndex)?.pic500,code = HttpURLConnection.HTTP_OK))
        } else {
            callbackResult(MusicResult<String>(0).apply { errorMsg = "获取封面失败" })
        }
    }

    /**
     * Does the same scoring as the inline blocks above: each result is scored only when its code
     * is 200; otherwise it gets an empty AlbumImgInfo with similarity 0.0 and no URL.
     */
    internal fun processSongPicResults(
        lrResult: MusicResult<SongList>,
        rlResult: MusicResult<SongList>,
        albumLStr: String,
        albumRStr: String,
        picStr: String
    ): Pair<AlbumImgInfo, AlbumImgInfo> {
        val info1 = if (lrResult.code == 200) {
            screenSongPic2(lrResult.data!!.list, albumLStr, albumRStr, picStr)
        } else {
            AlbumImgInfo()
        }
        val info2 = if (rlResult.code == 200) {
            screenSongPic2(rlResult.data!!.list, albumRStr, albumLStr, picStr)
        } else {
            AlbumImgInfo()
        }
        return Pair(info1, info2)
    }

    /**
     * Singer version of processSongPicResults: each list is matched against its own key with
     * screenSinger.
     */
    internal fun processArtistImgResults(
        lrResult: MusicResult<SingerList>,
        rlResult: MusicResult<SingerList>,
        keyL: String,
        keyR: String,
        picStr: String
    ): Pair<AlbumImgInfo, AlbumImgInfo> {
        val info1 = if (lrResult.code == 200) {
            screenSinger(lrResult.data!!.list, keyL, picStr)
        } else {
            AlbumImgInfo()
        }
        val info2 = if (rlResult.code == 200) {
            screenSinger(rlResult.data!!.list, keyR, picStr)
        } else {
            AlbumImgInfo()
        }
        return Pair(info1, info2)
    }

    /**
     * Prefers the left-right result on equal similarity; a side without a URL is ignored whatever
     * its similarity.
     */
    internal fun getPreferredImageUrl(infoLR: AlbumImgInfo, infoRL: AlbumImgInfo): String? {
        return when {
            infoLR.imgUrl != null && infoRL.imgUrl != null -> {
                if (infoLR.similarity >= infoRL.similarity) infoLR.imgUrl else infoRL.imgUrl
            }
            infoLR.imgUrl != null -> infoLR.imgUrl
            infoRL.imgUrl != null -> infoRL.imgUrl
            else -> null
        }
    }

    /**
     * screenSongPic 按歌名和歌手筛选歌曲封面
     * @param songName 歌名
     * @param artist 歌手
     */
    fun screenSongPic(songList: MutableList<Song>, songName: String, artist: String, picStr:String): AlbumImgInfo {
        Timber.v("screenSongPic")
        var maxPercentageUrl:String? = null
        // The search starts at the threshold, so a song must score above 0.6, or exactly 0.6 while
        // the current pick has no release date, to be chosen. Otherwise imgUrl stays null and 0.6
        // is returned as the similarity.
        var maxPercentage = 0.6 //添加初始阈值
        var maxPercentageMusicTime: String? = null
        songList.forEachIndexed { _, song ->
            val rs1 = strSimilarity(song.name, songName)/4
            val rs2 = strSimilarity(song.artist, artist)/2
            val rs3 = strSimilarity(song.album, picStr)/3
            // The weights favour the artist over the name. Scores of 0.8 for the name, 0.8 for the
            // artist and 0.3 for the album give 0.2 + 0.4 + 0.1 = 0.7, which beats the threshold.
            val resS = rs1 + rs2 + rs3
            if (maxPercentage < resS) {
                maxPercentage = resS
                maxPercentageUrl = song.pic500
                maxPercentageMusicTime = song.releaseDate
            } else if (maxPercentage == resS && maxPercentageMusicTime == null) {
                maxPercentageUrl = song.pic500
                maxPercentageMusicTime = song.releaseDate
            }
            Timber.v("name=${song.name} album=${song.album} artist = ${song.artist} pic===${song.pic500}")
            Timber.v("nameSimilarity=$rs1 artistSimilarity=$rs2 picStrSimilarity = $rs3 ")
        }
        return AlbumImgInfo(maxPercentage,maxPercentageUrl)
    }

    /**
     * screenSongPic2 是左右结果 筛选
     * @param songList
     * @param albumL
     * @param albumR
     * @param picStr
     * @return [AlbumImgInfo]
     */
    fun screenSongPic2(songList: MutableList<Song>, albumL:String, albumR:String, picStr:String): AlbumImgInfo {
        Timber.v("screenSongPic")
        var maxPercentageUrl:String? = null
        var maxPercentage = 0.6 //添加初始阈值
        var maxPercentageMusicTime: String? = null
        songList.forEachIndexed { index, song ->
            val rs1 = strSimilarity(song.name, albumL)/4
            val rs2 = strSimilarity(song.name, albumR)/4
            val rs3 = strSimilarity(song.artist, albumL)/2
            val rs4 = strSimilarity(song.artist, albumR)/2
            val rs5 = strSimilarity(song.album, picStr)/3
            val resS = max(rs1 + rs4,rs2 + rs3) + rs5
            if (maxPercentage < resS) {
                maxPercentage = resS
                maxPercentageUrl = song.pic500
                maxPercentageMusicTime = song.releaseDate
            } else if (maxPercentage == resS) {
                if(maxPercentageMusicTime != null) {
                    if(index <= 5 &&maxPercentageMusicTime!!<song.releaseDate) {
                        maxPercentageUrl = song.pic500
                        maxPercentageMusicTime = song.releaseDate
                    }
                } else {
                    maxPercentageUrl = song.pic500
                    maxPercentageMusicTime = song.releaseDate
                }
            }
            Timber.v("name=${song.name} album=${song.album} artist = ${song.artist} pic===${song.pic500} sumSimilarity===$resS")
            Timber.v("lns=$rs1 ras=$rs4  rns=$rs2 las=$rs3 picStrS == $rs5")
        }
        return AlbumImgInfo(maxPercentage,maxPercentageUrl)
    }

    /**
     * 按关键字筛选歌曲封面
     * @return [AlbumImgInfo]
     */
    fun screenSongPic(songList: MutableList<Song>, key: String, picStr: String): AlbumImgInfo {
        Timber.v("screenSongPic key")
        var maxPercentageUrl:String? = null
        var maxPercentage = 0.6 //添加初始阈值
        var maxPercentageMusicTime: String? = null
        songList.forEachIndexed { _, song ->
            val rs1 = strSimilarity(song.name, key)/4
            val rs2 = strSimilarity(song.artist, key)/2
            val rs3 = strSimilarity(song.album, picStr)/3
            val resS = rs1 + rs2 + rs3
            if (maxPercentage < resS) {
                maxPercentage = resS
                maxPercentageUrl = song.pic500
                maxPercentageMusicTime = song.releaseDate
            } else if (maxPercentage == resS && maxPercentageMusicTime == null) {
                maxPercentageUrl = song.pic500
                maxPercentageMusicTime = song.releaseDate
            }
            Timber.v("name=${song.name} album=${song.album} artist = ${song.artist} pic===${song.pic500} sumSimilarity===$resS")
            Timber.v("nameSi=$rs1 artistS=$rs2 picStrS = $rs3 ")
        }
        return AlbumImgInfo(maxPercentage,maxPercentageUrl)
    }

    /**
     * Starts at -1.0, so a non-empty list always yields its best singer; an empty list returns
     * -1.0 with no URL. picStr is compared with the singer's name, not with headPic, and on a tie
     * the earlier singer is kept.
     */
    fun screenSinger(singerList: MutableList<Singer>, key: String, picStr: String): AlbumImgInfo {
        Timber.v("screenSinger key")
        var maxPercentageUrl:String? = null
        var allMax = -1.0
        singerList.forEach { singer ->
            val nameSimilarity = strSimilarity(singer.name, key)
            val picStrSimilarity = strSimilarity(singer.name, picStr)
            val tmp = nameSimilarity + picStrSimilarity
            if (allMax < tmp) {
                allMax = tmp
                maxPercentageUrl = singer.headPic
            }
            Timber.v("name=${singer.name} pic = ${singer.headPic}")
            Timber.v("nameSimilarity=$nameSimilarity picStrSimilarity = $picStrSimilarity ")

        }
        return AlbumImgInfo(allMax,maxPercentageUrl)
    }

    /**
     * Only key and artist are checked for blankness, so a songName alone returns code 0 without a
     * search. The search key falls back to songName and then to an empty string, and the first 20
     * results are requested. suspendCoroutine must be resumed exactly once, so the remote must
     * call either success or fail, and only once.
     */
    internal suspend fun getSongPic(key:String? = null, songName:String? = null,artist:String? =null): MusicResult<SongList> = suspendCoroutine { continuation ->
        if (key.isNullOrBlank() && artist.isNullOrBlank())  {
            Timber.v("没传歌名数据进来")
            continuation.resume(MusicResult(code = 0))
        } else {
            val escapeSpecialCharactersKey = escapeSpecialCharacters(key)
            val escapeSpecialCharactersSongName = escapeSpecialCharacters(songName)
            val escapeSpecialCharactersArtist = escapeSpecialCharacters(artist)
            Timber.v("getSongPic mKey === $escapeSpecialCharactersKey and mSongName === $escapeSpecialCharactersSongName and mArtist === $escapeSpecialCharactersArtist")
            mKuwoMusicRemote.searchSongByKey(absKey = escapeSpecialCharactersKey ?: escapeSpecialCharactersSongName ?: "",
                mSongName = escapeSpecialCharactersSongName ?: "",mArtist =escapeSpecialCharactersArtist ?: "",mStart = 0,mPageSize = 20,
                { songList -> // 回调成功
                    continuation.resume(MusicResult(data = songList, code = HttpURLConnection.HTTP_OK))
                }, { _, errorMsg -> // 回调失败
                    continuation.resume(MusicResult<SongList>(0).apply { this.errorMsg = errorMsg ?: "Unknown error" })
                }
            )
        }
    }

    /**
     * Unlike the song search, there is no blank check: the artist is passed as it is, and up to 10
     * singers are requested.
     */
    internal suspend fun getArtistImg(artist:String?): MusicResult<SingerList> =  suspendCoroutine { continuation ->
        mKuwoMusicRemote.searchSingerByKeyWord(
            singerName = artist,
            mStart = 0,
            mPageSize = 10,
            success = { singerList ->
                // 回调成功，结束协程并返回结果
                continuation.resume(MusicResult(data = singerList, code = HttpURLConnection.HTTP_OK))
            },
            fail = { _, errorMsg ->
                // 回调失败，结束协程并返回错误信息
                continuation.resume(MusicResult<SingerList>(0).apply { this.errorMsg = errorMsg ?: "Unknown error" })
            }
        )
    }

    /**
     * A fun interface, so callers can pass a lambda, as getSongDisplayImg does, and call it like a
     * function.
     */
    fun interface CallbackResult<T> {
        operator fun invoke(musicResult: MusicResult<T>)
    }

    /**
     * In the shown code, 200 (HTTP_OK) marks success and 0 marks a failure that carries errorMsg;
     * success with null data is still possible.
     */
    class MusicResult<T>{
        var code: Int = 0
        var errorMsg: String? = null
        var data: T? = null
        constructor(code: Int) {
            this.code = code
        }

        constructor(code: Int, data: T?) {
            this.code = code
            this.data = data
        }
    }

    /**
     * Splits an "artist - song" string into an AlbumAnalysis. " - " is tried first, then a single
     * "-"; more than one "-" gives isOk false and the whole string as artist. Only when there is
     * no hyphen and the string after removeSC passes isAllEn is a single '—' used. For example,
     * "Adele - Hello" gives artist "Adele" and song "Hello", while "Adele -Hello" splits on "-"
     * and keeps the space in "Adele ". Extra parts after the second one are dropped.
     */
    fun handleAlbum(album: String): AlbumAnalysis {
        val result = AlbumAnalysis()
        val split = if (album.contains(" - ")) {
            album.split(" - ")
        } else if (album.contains("-")) {
            var count = 0
            for (c in album) {
                if (c == '-') count++
            }
            if (count == 1) {
                album.split("-")
            } else {
                result.isOk = false
                null
            }
         } else {
            val albumTmp = with(ExpandUtils) { album.removeSC() }
            val enTmp = with(ExpandUtils) { albumTmp.isAllEn() }
            if(enTmp) {
                var count = 0
                for (c in album) {
                    if (c == '—') count++
                }
                if (count == 1) {
                    album.split("—")
                } else {
                    // isOk turns false only when '—' appears two or more times; with none it stays
                    // true and the whole string becomes the artist.
                    if(count>0) {
                        result.isOk = false
                    }
                    null
                }
            } else {
                null
            }
        }

        split?.let {
            result.isOk = true
            result.artist = it[0]
            if (it.size>1) {
                result.songName = it[1]
            }
        } ?: run {
            result.artist = album
        }
        Timber.v("result === $result")
        return result
    }

    // 保存图片相似性和地址
    class AlbumImgInfo(
        var similarity : Double = 0.0,
        var imgUrl:String? = null,
    )

    /**
     * isOk defaults to true and handleAlbum sets it false only for ambiguous separators; artist is
     * always set by handleAlbum, while songName may stay null.
     */
    class AlbumAnalysis {
        var artist:String? = null
        var songName: String?= null
        var isOk:Boolean = true

        override fun toString(): String {
            return "AlbumAnalysis(isOk=$isOk, artist=$artist, songName=$songName)"
        }
    }

    /**
     * 计算两个字符串之间的相似性。
     *
     * @param str1 第一个字符串
     * @param str2 第二个字符串
     * @return 相似性度量（保留一位小数），越大表示越相似
     */
    fun strSimilarity(str1: String, str2: String): Double {
        // Strings that both pass isAllEn are only lowercased; any others are also run through
        // removeSC. The score is offset by 0.05 and cut to one decimal with format(1), so near
        // values compare equal, which is what makes the tie branches in the screen functions
        // matter.
        return with(ExpandUtils) { (if(str1.isAllEn() && str2.isAllEn()) {
            jaccard.apply(str1.lowercase(Locale.ROOT),str2.lowercase(Locale.ROOT)) + 0.05
        }else{
            jaccard.apply(str1.removeSC().lowercase(Locale.ROOT),str2.removeSC().lowercase(Locale.ROOT)) + 0.05
        }).format(1).toDouble() }
    }

    /**
 * 函数用于在输入的字符串中使用反斜杠（\）转义正则表达式中的特殊字符。
 *
 * @param input 要进行特殊字符转义的输入字符串。如果输入为null或空格、制表符，则函数返回输入本身。
 * @return 在输入字符串中将正则表达式的特殊字符使用反斜杠转义。
 */
    fun escapeSpecialCharacters(input: String?): String? {
        // Blank or null input is returned as it is. Each listed character gets a backslash, so
        // "Mr. Brightside (Live)" becomes "Mr\. Brightside \(Live\)", while characters outside the
        // set, such as '/', are left alone.
        if (input.isNullOrBlank()) {
            return input
        }
        return Regex("[,%@#&!\$^*(){}|;:'.]").replace(input) { "\\${it.value}" }
    }

    /**
     * Only looks in the cache and starts no search; true means getSongDisplayImg with the same
     * four strings would return at once.
     */
    fun isReqOkAlbumUrl(key:String? = null, mSongAlbumLStr: String? =null, mSongAlbumRStr: String? =null, picStr: String): Boolean {
        return mMusicCacheManager.getImageUrlFromCache(key,mSongAlbumLStr, mSongAlbumRStr, picStr) != null

    }

}
