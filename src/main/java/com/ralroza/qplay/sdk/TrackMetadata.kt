/*
 * Holds one track's description as read by Gson, each property bound to the JSON key named in its
 * SerializedName; duration is kept as a string, and HQ and SQ are the only booleans.
 */
package com.ralroza.qplay.sdk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so there is a no-argument constructor, and a JSON object that
 * lacks a key leaves that property null or false.
 */
data class TrackMetadata(
    @SerializedName("trackURIs") val trackURIs: List<String>? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("creator") val creator: String? = null,
    @SerializedName("album") val album: String? = null,
    @SerializedName("albumArtURI") val albumArtURI: String? = null,
    @SerializedName("songID") val songID: String? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("protocolInfo") val protocolInfo: String? = null,
    @SerializedName("HQ") val hq: Boolean = false,
    @SerializedName("SQ") val sq: Boolean = false,
    @SerializedName("lyric") val lyric: String? = null,
    @SerializedName("tag") val tag: String? = null
)
