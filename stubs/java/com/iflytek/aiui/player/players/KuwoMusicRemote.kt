// Stand-in for the music-catalogue SDK's remote client (the outside catalogue can't be had): it
// searches a local JSON catalogue, whose path is the system property `lyricmusic.catalogue`
// (default `stubs/catalogue/catalogue.json`), and calls exactly one of success/fail, once.
package com.iflytek.aiui.player.players

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.iflytek.aiui.player.common.data.CommonRequestParams
import java.io.File
import java.util.Locale

class KuwoMusicRemote(params: String) {
    companion object {
        const val CATALOGUE_PROPERTY = "lyricmusic.catalogue"
        const val DEFAULT_CATALOGUE = "stubs/catalogue/catalogue.json"
        const val ERROR_PARAMS = 10001
        const val ERROR_KEY = 10002
        const val ERROR_PAGE = 10003
        const val ERROR_CATALOGUE = 10004
    }

    private class Params(params: String) : CommonRequestParams(params) {
        override fun isValid() = appId.isNotEmpty() && appKey.isNotEmpty() && serialNumber.isNotEmpty()
    }

    private class Catalogue(val path: String, val songs: List<Song>, val singers: List<Singer>)

    private val params = Params(params)
    private var catalogue: Catalogue? = null

    fun destroy() {
        synchronized(this) { catalogue = null }
    }

    /**
     * Songs where any of the given terms and the song's name, artist or album contain one another,
     * those matching more terms first, then in catalogue order; page [mStart, mStart + mPageSize).
     */
    fun searchSongByKey(
        absKey: String, mSongName: String, mArtist: String, mStart: Int, mPageSize: Int,
        success: (SongList) -> Unit, fail: (Int, String) -> Unit
    ) {
        val terms = listOf(absKey, mSongName, mArtist).map(::normalize).filter { it.isNotEmpty() }.distinct()
        val catalogue = open(terms.isEmpty(), mStart, mPageSize, fail) ?: return
        val hits = catalogue.songs
            .map { song -> song to terms.count { matches(it, song.name, song.artist, song.album) } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
        success(SongList(hits.drop(mStart).take(mPageSize).toMutableList()))
    }

    /** Singers whose name and the given name contain one another, in catalogue order, paged. */
    fun searchSingerByKeyWord(
        singerName: String?, mStart: Int, mPageSize: Int,
        success: (SingerList) -> Unit, fail: (Int, String) -> Unit
    ) {
        val term = normalize(singerName ?: "")
        val catalogue = open(term.isEmpty(), mStart, mPageSize, fail) ?: return
        val hits = catalogue.singers.filter { matches(term, it.name) }
        success(SingerList(hits.drop(mStart).take(mPageSize).toMutableList()))
    }

    /** The catalogue to search, or null after telling fail why there is none. */
    private fun open(noKey: Boolean, start: Int, size: Int, fail: (Int, String) -> Unit): Catalogue? {
        val error = when {
            !params.isValid() -> ERROR_PARAMS to "appId, appKey and serialNumber are required"
            noKey -> ERROR_KEY to "empty search key"
            start < 0 || size <= 0 -> ERROR_PAGE to "bad page start=$start size=$size"
            else -> null
        }
        if (error != null) {
            fail(error.first, error.second)
            return null
        }
        val path = System.getProperty(CATALOGUE_PROPERTY, DEFAULT_CATALOGUE)
        val loaded = try {
            synchronized(this) { catalogue?.takeIf { it.path == path } ?: read(path).also { catalogue = it } }
        } catch (e: Exception) {
            null
        }
        if (loaded == null) fail(ERROR_CATALOGUE, "catalogue $path can't be read")
        return loaded
    }

    // The caller escapes special characters with a backslash; they are matched as plain characters.
    private fun normalize(s: String) = s.replace(Regex("\\\\(.)"), "$1").trim().lowercase(Locale.ROOT)

    private fun matches(term: String, vararg fields: String) = fields.any {
        val field = normalize(it)
        field.isNotEmpty() && (field.contains(term) || term.contains(field))
    }

    private fun read(path: String): Catalogue {
        val file = File(path)
        val root = file.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
        val dir = file.absoluteFile.parentFile
        fun JsonObject.text(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""
        // A picture is a URL, or a file name beside the catalogue, given back as a file: URL.
        fun JsonObject.url(name: String) = text(name).takeIf { it.isNotEmpty() }?.let {
            if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(it)) it else File(dir, it).toURI().toString()
        }
        val songs = root.getAsJsonArray("songs")?.map { it.asJsonObject }?.map {
            Song(it.text("name"), it.text("artist"), it.text("album"), it.text("releaseDate"), it.url("pic500"))
        } ?: emptyList()
        val singers = root.getAsJsonArray("singers")?.map { it.asJsonObject }?.map {
            Singer(it.text("name"), it.url("headPic"))
        } ?: emptyList()
        return Catalogue(path, songs, singers)
    }
}
