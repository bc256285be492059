/*
 * Loads the queue track at a one-based position into the service's media player. It first updates
 * current-track state, resets lyric progress, notifies listeners and starts lyric loading. It then
 * tries each of the track's URIs until one can be set as the data source and prepared
 * asynchronously. When none works and autoStart is set, the next track is loaded through a post to
 * the main handler.
 */
package com.ralroza.qplay.sdk

import android.net.Uri

internal class TrackLoadAction(private val trackNumber: Int,private val service: QPlayService, private val autoStart: Boolean) : () -> Unit {
    override fun invoke() {
            // trackNumber is one-based, so valid values run from 1 to the queue size.
            if (trackNumber < 1 || trackNumber > service.trackQueue.size) {
                Logger.e("Invalid track number: $trackNumber")
                return
            }

            val track = service.trackQueue[trackNumber - 1]
            Logger.d("Loading track $trackNumber: ${track.title}, autoStart=$autoStart")

            // 更新当前音轨号和元数据
            service.currentTrack = trackNumber
            service.currentTrackMetaData = service.convertTrackMetadataToJson(track)
            service.currentTrackDuration = track.duration ?: "00:00:00"

            // 新歌准备阶段重置歌词索引
            service.currentLyricIndex = -1
            service.lastLyricLine = null
            service.notifyLyricChanged(null)

            // 通知轨道变化
            service.notifyTrackChanged()

            // 记录是否需要自动播放
            service.autoStartAfterPrepare = autoStart

            // 懒加载歌词
            service.loadLyricForTrackIfNeeded(track, trackNumber)

            val trackURIs = track.trackURIs ?: emptyList()
            if (trackURIs.isEmpty()) {
                Logger.e("All URIs failed for track $trackNumber")
                // URI 为空时无法准备，尝试切到下一首（如果启用了自动播放）
                if (autoStart && trackNumber < service.trackQueue.size) {
                    // The last track has no successor, so the chain stops there.
                    service.mainHandler.post { service.loadTrackFromQueue(trackNumber + 1, true) }
                }
                return
            }

            var success = false
            for (uri in trackURIs) {
                try {
                    // Each URI attempt runs on a freshly recreated player after clearing any
                    // pending auto start.
                    service.invalidatePendingAutoStart()
                    service.recreateMediaPlayer()
                    service.mediaPlayer?.apply {
                        setDataSource(service.context, Uri.parse(uri))
                        // 使用异步准备，准备完成后再决定是否启动
                        prepareAsync()
                        // 记录当前加载的URI和元数据
                        service.currentTrackURI = uri
                        service.currentTrackMetaData = service.convertTrackMetadataToJson(track)
                        success = true
                        Logger.d("Track loading: $uri")
                    } ?: continue
                    return
                } catch (e: Exception) {
                    Logger.e("Failed to load URI: $uri, ${e.message}")
                }
            }

            if (!success) {
                Logger.e("All URIs failed for track $trackNumber")
                // Reached only after every URI threw or found no player.
                if( autoStart && trackNumber < service.trackQueue.size){
                    service.mainHandler.post { service.loadTrackFromQueue(trackNumber + 1, true) }
                }
            }

    }
}
