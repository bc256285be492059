/*
 * Gives one lazily created shared instance and a set of compile-time string constants naming UPnP
 * service types, SOAP action names and their argument names, including the QPlay queue, lyric and
 * authentication actions. The class holds no state or behaviour of its own, so callers only read
 * these names. Because the values are `const`, they are inlined into calling code at compile time.
 */
package com.ralroza.qplay.sdk

class DeviceController {
    companion object {
        /**
         * `by lazy` builds the instance on first access only, and its default synchronized mode
         * makes concurrent first reads share that single instance.
         */
        val INSTANCE: DeviceController by lazy {
            DeviceController()
        }

        /**
         * Full service type URN for version 1 of the standard AVTransport service.
         */
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"

        /**
         * The standard SetVolume action takes Channel and DesiredVolume, and GetVolume answers
         * with CurrentVolume.
         */
        const val DESIRED_VOLUME = "DesiredVolume"
        const val SET_VOLUME = "SetVolume"
        const val GET_VOLUME = "GetVolume"
        const val CHANNEL = "Channel"
        const val CURRENT_VOLUME = "CurrentVolume"

        const val SET_MUTE = "SetMute"
        const val DESIRED_MUTE = "DesiredMute"
        const val GET_MUTE = "GetMute"
        const val CURRENT_MUTE = "CurrentMute"

        const val SET_LYRIC = "SetLyric"
        const val SONG_ID = "SongID"
        const val DID = "DID"
        const val LYRIC = "Lyric"
        const val LYRIC_TYPE = "LyricType"

        /**
         * SetAVTransportURI sends the media address in CurrentURI and its description in
         * CurrentURIMetaData.
         */
        const val SET_AV_TRANSPORT_URI = "SetAVTransportURI"
        const val CURRENT_URI = "CurrentURI"
        const val CURRENT_URI_METADATA = "CurrentURIMetaData"

        const val SET_NETWORK = "SetNetwork"

        const val SET_PLAY_MODE = "SetPlayMode"
        const val NEW_PLAY_MODE = "NewPlayMode"

        const val GET_MEDIA_INFO = "GetMediaInfo"
        const val NR_TRACKS = "NrTracks"
        const val MEDIA_DURATION = "MediaDuration"

        const val GET_POSITION_INFO = "GetPositionInfo"
        const val TRACK_DURATION = "TrackDuration"
        const val ABS_TIME = "AbsTime"
        const val REL_TIME = "RelTime"

        const val GET_TRANSPORT_INFO = "GetTransportInfo"
        const val TRANSPORT_STATE = "CurrentTransportState"
        const val TRANSPORT_STATUS = "CurrentTransportStatus"

        const val GET_PROTOCOL_INFO = "GetProtocolInfo"

        const val PLAY = "Play"

        const val PAUSE = "Pause"

        const val STOP = "Stop"

        /**
         * Seek pairs a Unit, which says how the position is measured, with a Target position in
         * that unit.
         */
        const val SEEK = "Seek"
        const val TARGET = "Target"
        const val UNIT = "Unit"

        const val SPEED = "Speed"
        const val PLAY_SPEED = "CurrentSpeed"

        // QPlay队列
        const val GET_TRACKS_INFO = "GetTracksInfo"
        const val STARTING_INDEX = "StartingIndex"
        const val TRACKS_METADATA = "TracksMetaData"
        const val CODE = "Code"

        /**
         * Action and argument names for changing the queue: replacing it, inserting tracks and
         * removing tracks.
         */
        const val SET_TRACKS_INFO = "SetTracksInfo"
        const val QUEUE_ID = "QueueID"

        const val INSERT_TRACKS = "InsertTracks"
        const val NEXT_INDEX = "NextIndex"
        const val NEXT_COUNT = "NextCount"
        const val NUMBER_OF_TRACKS = "NumberOfTracks"
        const val TRACK_METADATA = "TrackMetadata"

        const val REMOVE_TRACKS = "RemoveTracks"
        const val CURRENT_COUNT = "CurrentCount"
        const val NUMBER_OF_SUCCESS = "NumberOfSuccess"

        const val GET_MAX_TRACKS = "GetMaxTracks"
        const val TRACK_URI = "TrackURI"
        const val MAX_TRACKS = "MaxTracks"

        const val GET_TRACKS_COUNT = "GetTracksCount"

        const val GET_LYRIC_SUPPORT_TYPE = "GetLyricSupportType"
        const val TRACK = "Track"

        /**
         * Prefix string together with the auth action and its Seed argument, used by the QPlay
         * authentication exchange.
         */
        const val QPLAY_PREFIX = "qplay://"
        const val QPLAY_AUTH = "QPlayAuth"
        const val SEED = "Seed"

        /**
         * Each input name and its `_OUT` counterpart hold the same string, so both resolve to the
         * same argument name.
         */
        const val REL_COUNT = "RelCount"
        const val REL_COUNT_OUT = "RelCount"
        const val ABS_COUNT = "AbsCount"
        const val ABS_COUNT_OUT = "AbsCount"
    }
}
