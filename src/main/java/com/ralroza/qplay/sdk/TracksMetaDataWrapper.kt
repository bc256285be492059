/*
 * Wraps the track list found under the JSON key TracksMetaData.
 */
package com.ralroza.qplay.sdk

import com.google.gson.annotations.SerializedName

data class TracksMetaDataWrapper(
    @SerializedName("TracksMetaData")
    val tracksMetaData: List<TrackMetadata> = emptyList()
)
