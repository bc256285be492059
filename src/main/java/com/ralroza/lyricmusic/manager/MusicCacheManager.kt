/*
 * Caches image URLs for songs, keyed by a MusicReqInfo built from key, song name, artist and
 * album. Each cache hit raises the entry's useCount. At 100 entries, an insert first evicts the
 * entry with the lowest useCount. cacheItem counts entries alongside the map.
 */
package com.ralroza.lyricmusic.manager

import timber.log.Timber

/*****
 * 音乐和图片的关系保存的缓存
 */
class MusicCacheManager {


    companion object {
        const val MAX_CACHE_COUNT = 100
    }

    val TAG = "MusicCacheManager"

    private val cacheMap = HashMap<MusicReqInfo, MusicRes>()


    private var cacheItem = 0


    fun addToCache(musicReq: MusicReqInfo, imageUrl: String): Boolean {
        Timber.v("addToCache")
        // Scans every entry for the smallest useCount; the strict comparison keeps the earliest in
        // iteration order on ties.
        if (cacheItem >= MAX_CACHE_COUNT) {
            // Evict the least used entry
            var lastUserEntry: MutableMap.MutableEntry<MusicReqInfo, MusicRes>? = null
            val it = cacheMap.iterator()
            if (it.hasNext()) {
                lastUserEntry = it.next()
                if (it.hasNext()) {
                    var lastUser = lastUserEntry.value.useCount
                    do {
                        val entry = it.next()
                        val user = entry.value.useCount
                        if (lastUser > user) {
                            lastUserEntry = entry
                            lastUser = user
                        }
                    } while (it.hasNext())
                }
            }

            // lastUserEntry is null only when the map has no entries; the insert then returns
            // false.
            if (lastUserEntry == null) {
                return false
            }

            Timber.v("lastUserEntry ==== ${lastUserEntry.key}")

            cacheMap.remove(lastUserEntry.key)

            cacheItem--
        }

        // Each insert starts useCount at 0; replacing an existing key keeps the count unchanged.
        if (cacheMap.put(musicReq, MusicRes(0, imageUrl)) == null) {
            cacheItem++
        }
        return true
    }

    fun addToCache(key: String?, songName: String?, artist: String?, album: String?, imageUrl: String): Boolean {
        return addToCache(MusicReqInfo(key, songName, artist, album), imageUrl)
    }

    fun getImageUrlFromCache(
        key: String?,
        songName: String?,
        artist: String?,
        album: String?
    ): String? {
        return getImageUrlFromCache(MusicReqInfo(key, songName, artist, album))
    }


    /**
     * The useCount increment on each hit is what eviction ranks by; a miss returns null and
     * changes nothing.
     */
    fun getImageUrlFromCache(musicRes: MusicReqInfo?): String? {
        val res = cacheMap[musicRes] ?: return null
        res.useCount++
        return res.imageUrl
    }

}
