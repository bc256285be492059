/*
 * Implements a UPnP media renderer with the QPlay queue and lyric extensions:
 * actionControlReceived dispatches each action to queue, seek, volume and lyric handlers, and
 * transport work is moved to the main thread through runOnMain or loadTrackFromQueue. The queue is
 * a TrackMetadata list guarded by queueLock, with currentTrack as its 1-based cursor, and a chosen
 * track is handed to TrackLoadAction. Player callbacks drop events from any player that is no
 * longer mediaPlayer, and prepared together with autoStartAfterPrepare decides when start runs.
 * Every state change goes through setState, which publishes the AVTransport LastChange event,
 * restarts the progress ticker and notifies listeners; each tick matches the position against the
 * parsed lyric lines.
 */
package com.ralroza.qplay.sdk

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.cybergarage.upnp.Action
import org.cybergarage.upnp.Service
import org.cybergarage.upnp.control.ActionListener
import org.cybergarage.upnp.event.SubscriptionListener
import org.json.JSONObject

/**
 * The renderer behind MediaRenderer: answers the AVTransport, RenderingControl, ConnectionManager
 * and QPlay actions, plays the queue through MediaPlayer, keeps the lyrics of the tracks and tells
 * its PlaybackListeners (on the main thread). Actions arrive on the device's HTTP threads; player
 * work runs on the main thread.
 */
class QPlayService(internal val context: Context, device: MediaRenderer?) : ActionListener, SubscriptionListener {

    /**
     * The names are sent as they stand in GetTransportInfo and in the LastChange event, so they
     * must keep the UPnP spelling.
     */
    enum class TransportState { STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, NO_MEDIA_PRESENT }

    interface PlaybackListener {
        fun onShowQPlayIcon()
        fun onStateChanged(state: TransportState)
        fun onPositionChanged(positionMs: Int, durationMs: Int)
        fun onTrackChanged(metadata: TrackMetadata?, queueIndex: Int, queueSize: Int)
        fun onLyricChanged(lyrics: String?)
        fun onVolumeChanged(volume: Int, mute: Boolean)
        fun onEventUnsubscribed(serviceType: String, sid: String, subscriberCount: Int)
    }

    /**
     * timeMs is measured from the start of the track; updateLyricLine relies on the lines being in
     * ascending timeMs order.
     */
    data class LyricLine(val timeMs: Long, val text: String)

    /**
     * A song's lyric as received (type LRC or QRC) and its timed lines.
     */
    data class LyricData(val songId: String, val type: String, val lyric: String, val lines: List<LyricLine>)

    var device: MediaRenderer? = device

    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards both trackQueue and lyrics; the queue and lyric handlers run on the device's HTTP
     * threads while the ticker reads from the main thread.
     */
    internal val queueLock = Any()
    internal val trackQueue = mutableListOf<TrackMetadata>()
    internal val lyrics = mutableMapOf<String, LyricData>()

    /**
     * 1-based number of the loaded track in trackQueue; 0 when none is loaded.
     */
    @Volatile internal var currentTrack = 0
    @Volatile internal var currentTrackMetaData = ""
    /**
     * An HH:MM:SS string; blank or "00:00:00" counts as unknown, and onPlayerPrepared then
     * replaces it with the player's own duration.
     */
    @Volatile internal var currentTrackDuration = "00:00:00"
    @Volatile internal var currentTrackURI = ""
    /**
     * Index into the current lyric's lines picked by the last update; -1 makes the next
     * updateLyricLine pick again, even when the position moved backwards.
     */
    @Volatile internal var currentLyricIndex = -1
    /**
     * Keeps consecutive lines with identical text from producing a second onLyricChanged.
     */
    @Volatile internal var lastLyricLine: String? = null
    /**
     * Set when playback should begin as soon as the loading player is prepared; pause and stop
     * clear it.
     */
    @Volatile internal var autoStartAfterPrepare = false
    @Volatile internal var mediaPlayer: MediaPlayer? = null

    /**
     * Iteration runs over a snapshot, so a listener may add or remove listeners from inside a
     * callback.
     */
    private val listeners = CopyOnWriteArrayList<PlaybackListener>()
    /**
     * SupervisorJob keeps one failed lyric fetch from cancelling the others; release cancels the
     * whole scope, and after that launches no longer run.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val gson = Gson()
    /**
     * Null when the system service is missing; the volume methods then change nothing and report
     * volume 0, unmuted.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var surfaceHolder: SurfaceHolder? = null

    /**
     * True only from onPlayerPrepared until the next recreate, error or release; every player call
     * that needs a prepared player checks it.
     */
    @Volatile private var prepared = false
    @Volatile private var transportState = TransportState.STOPPED
    @Volatile private var transportStatus = "OK"
    @Volatile private var playMode = "NORMAL"
    @Volatile private var queueId = ""
    @Volatile private var avTransportURI = ""
    @Volatile private var avTransportURIMetaData = ""
    /**
     * Key into lyrics for the loaded track, set by loadLyricForTrackIfNeeded even when the lyric
     * is already cached.
     */
    @Volatile private var currentLyricKey: String? = null

    /**
     * The flag is checked again when the runnable runs, so a pause after it was posted still keeps
     * playback from starting.
     */
    private val autoStartRunnable = Runnable { if (autoStartAfterPrepare) startPlayback() }

    /**
     * Reposts itself every PROGRESS_INTERVAL_MS while PLAYING and ends on its first run after the
     * state leaves PLAYING; setState restarts it.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            if (transportState != TransportState.PLAYING) return
            val player = mediaPlayer
            if (player != null && prepared) {
                val position = player.currentPosition
                listeners.forEach { it.onPositionChanged(position, player.duration) }
                updateLyricLine(position.toLong())
            }
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    /**
     * Publishes the starting LastChange values of both services so that controllers subscribing
     * later see the current state; device must be set before this call.
     */
    fun initialize() {
        device?.setSubscriptionListener(this)
        updateStateVariable("AVTransport", "LastChange", avTransportLastChange())
        updateStateVariable("RenderingControl", "LastChange", renderingControlLastChange(volumePercent(), isMuted()))
    }

    fun addPlaybackListener(listener: PlaybackListener) {
        listeners.addIfAbsent(listener)
    }

    fun removePlaybackListener(listener: PlaybackListener) {
        listeners.remove(listener)
    }

    /**
     * The holder is kept so that recreateMediaPlayer attaches it to every later player as well.
     */
    fun updateSurfaceHolder(holder: SurfaceHolder) {
        surfaceHolder = holder
        runOnMain {
            try {
                mediaPlayer?.setDisplay(holder)
            } catch (e: Exception) {
                Logger.w("setDisplay failed: ${e.message}")
            }
        }
    }

    /**
     * Cancels the lyric scope at once, but the player is released on the main thread, possibly
     * after this call returns.
     */
    fun release() {
        ioScope.cancel()
        runOnMain {
            mainHandler.removeCallbacks(progressTicker)
            invalidatePendingAutoStart()
            mediaPlayer?.release()
            mediaPlayer = null
            prepared = false
        }
    }

    // ---- actions ----

    override fun actionControlReceived(action: Action): Boolean {
        // Returns true on success; on failure the status is set on the action and false returned,
        // and any exception, such as malformed track JSON, becomes ACTION_FAILED.
        Logger.d("Action received: ${action.name}")
        return try {
            when (action.name) {
                DeviceController.SET_AV_TRANSPORT_URI -> setAVTransportURI(
                    action.getArgumentValue(DeviceController.CURRENT_URI),
                    action.getArgumentValue(DeviceController.CURRENT_URI_METADATA)
                )
                DeviceController.GET_MEDIA_INFO -> {
                    // NR_TRACKS is the queue length, not the number of tracks played so far.
                    action.setArgumentValue(DeviceController.NR_TRACKS, queueSize())
                    action.setArgumentValue(DeviceController.MEDIA_DURATION, currentTrackDuration)
                    action.setArgumentValue(DeviceController.CURRENT_URI, avTransportURI)
                    action.setArgumentValue(DeviceController.CURRENT_URI_METADATA, avTransportURIMetaData)
                    true
                }
                DeviceController.GET_TRANSPORT_INFO -> {
                    action.setArgumentValue(DeviceController.TRANSPORT_STATE, transportState.name)
                    action.setArgumentValue(DeviceController.TRANSPORT_STATUS, transportStatus)
                    action.setArgumentValue(DeviceController.PLAY_SPEED, "1")
                    true
                }
                DeviceController.GET_POSITION_INFO -> {
                    // 0 when no player is prepared, so a controller sees 00:00:00 while a track
                    // loads.
                    val position = positionMs()
                    action.setArgumentValue(DeviceController.TRACK, currentTrack)
                    action.setArgumentValue(DeviceController.TRACK_DURATION, currentTrackDuration)
                    action.setArgumentValue(DeviceController.TRACK_METADATA, currentTrackMetaData)
                    action.setArgumentValue(DeviceController.TRACK_URI, currentTrackURI)
                    action.setArgumentValue(DeviceController.REL_TIME, SdkUtils.getTimeStr(position))
                    action.setArgumentValue(DeviceController.ABS_TIME, SdkUtils.getTimeStr(position))
                    // 2147483647: counts are not kept (UPnP's value for "not implemented").
                    action.setArgumentValue(DeviceController.REL_COUNT_OUT, Int.MAX_VALUE)
                    action.setArgumentValue(DeviceController.ABS_COUNT_OUT, Int.MAX_VALUE)
                    true
                }
                // Play, Pause and Stop report success straight away; the work itself is posted to
                // the main thread.
                DeviceController.PLAY -> { playNow(); true }
                DeviceController.PAUSE -> { pauseNow(); true }
                DeviceController.STOP -> { stopNow(); true }
                DeviceController.SEEK -> seek(
                    action,
                    action.getArgumentValue(DeviceController.UNIT),
                    action.getArgumentValue(DeviceController.TARGET)
                )
                DeviceController.SET_PLAY_MODE -> {
                    val mode = action.getArgumentValue(DeviceController.NEW_PLAY_MODE)
                    if (mode !in PLAY_MODES) {
                        action.setStatus(712, "Play mode not supported")
                        false
                    } else {
                        // Stored as given; onTrackCompleted, nextTrack and previousTrack read it
                        // by name.
                        playMode = mode
                        updateStateVariable("AVTransport", "LastChange", avTransportLastChange())
                        true
                    }
                }
                DeviceController.GET_PROTOCOL_INFO -> {
                    action.setArgumentValue("Source", "")
                    // Advertises http-get for any content type, so any HTTP URL is accepted as a
                    // sink.
                    action.setArgumentValue("Sink", "http-get:*:*:*")
                    true
                }
                DeviceController.GET_VOLUME -> {
                    action.setArgumentValue(DeviceController.CURRENT_VOLUME, volumePercent())
                    true
                }
                DeviceController.SET_VOLUME -> {
                    // setVolumePercent clamps the desired value to 0..100 before scaling it to the
                    // stream.
                    setVolumePercent(action.getArgumentIntegerValue(DeviceController.DESIRED_VOLUME))
                    true
                }
                DeviceController.GET_MUTE -> {
                    action.setArgumentValue(DeviceController.CURRENT_MUTE, if (isMuted()) "1" else "0")
                    true
                }
                DeviceController.SET_MUTE -> {
                    // Only "1" or "true" in any case mutes; every other value unmutes.
                    val desired = action.getArgumentValue(DeviceController.DESIRED_MUTE).trim()
                    setMute(desired == "1" || desired.equals("true", true))
                    true
                }
                DeviceController.SET_TRACKS_INFO -> setTracksInfo(action)
                DeviceController.GET_TRACKS_INFO -> getTracksInfo(action)
                DeviceController.INSERT_TRACKS -> insertTracks(action)
                DeviceController.REMOVE_TRACKS -> removeTracks(action)
                DeviceController.GET_TRACKS_COUNT -> {
                    action.setArgumentValue(DeviceController.NR_TRACKS, queueSize())
                    true
                }
                DeviceController.GET_MAX_TRACKS -> {
                    action.setArgumentValue(DeviceController.MAX_TRACKS, MAX_TRACKS)
                    true
                }
                DeviceController.GET_LYRIC_SUPPORT_TYPE -> {
                    // Only LRC is advertised, although setLyric also parses QRC when that type is
                    // sent.
                    action.setArgumentValue(DeviceController.LYRIC_TYPE, "LRC")
                    true
                }
                DeviceController.SET_LYRIC -> setLyric(
                    action.getArgumentValue(DeviceController.SONG_ID),
                    action.getArgumentValue(DeviceController.LYRIC_TYPE),
                    action.getArgumentValue(DeviceController.LYRIC)
                )
                DeviceController.QPLAY_AUTH -> {
                    // The answer to the seed is made with the device's QPlay key, and this device
                    // has none: authentication stays refused.
                    Logger.w("QPlayAuth refused: no device key")
                    action.setStatus(Action.ACTION_FAILED, "QPlayAuth refused")
                    false
                }
                DeviceController.SET_NETWORK -> {
                    Logger.w("SetNetwork refused: the network is set on the device")
                    action.setStatus(Action.ACTION_FAILED, "SetNetwork not supported")
                    false
                }
                else -> {
                    action.setStatus(Action.INVALID_ACTION, "Invalid Action")
                    false
                }
            }
        } catch (e: Exception) {
            Logger.e("Action ${action.name} failed: ${e.message}")
            action.setStatus(Action.ACTION_FAILED, "Action Failed")
            false
        }
    }

    /**
     * Both values are stored as received and echoed by GetMediaInfo, whichever branch runs below.
     */
    private fun setAVTransportURI(uri: String, metaData: String): Boolean {
        avTransportURI = uri
        avTransportURIMetaData = metaData
        if (uri.startsWith(DeviceController.QPLAY_PREFIX)) {
            // qplay://<QueueID> plays the queue set with SetTracksInfo, which is loaded already.
            Logger.d("Queue URI set: ${uri.removePrefix(DeviceController.QPLAY_PREFIX)}")
            // A queue URI loads track 1 only when nothing is loaded yet, and never starts it; Play
            // does that.
            if (currentTrack == 0 && queueSize() > 0) loadTrackFromQueue(1, false)
            return true
        }
        // A plain URI is a queue of its own single track.
        synchronized(queueLock) {
            trackQueue.clear()
            trackQueue.add(TrackMetadata(trackURIs = listOf(uri)))
        }
        // Playback continues on the new URI only if the renderer was already playing.
        loadTrackFromQueue(1, transportState == TransportState.PLAYING)
        return true
    }

    private fun parseTracks(json: String): List<TrackMetadata> {
        // A null parse result gives an empty list, while malformed JSON throws and reaches the
        // catch in actionControlReceived.
        return gson.fromJson(json, TracksMetaDataWrapper::class.java)?.tracksMetaData ?: emptyList()
    }

    /**
     * The tracks replace the queue from StartingIndex (0-based) on; NextIndex (0-based) is loaded,
     * and keeps playing if the renderer was playing.
     */
    private fun setTracksInfo(action: Action): Boolean {
        val tracks = parseTracks(action.getArgumentValue(DeviceController.TRACKS_METADATA))
        val start = action.getArgumentIntegerValue(DeviceController.STARTING_INDEX)
        val next = action.getArgumentIntegerValue(DeviceController.NEXT_INDEX)
        val size = synchronized(queueLock) {
            queueId = action.getArgumentValue(DeviceController.QUEUE_ID)
            // With 5 tracks and StartingIndex 2, indices 2..4 go and 0..1 stay; an index past the
            // end removes nothing and appends, and a negative one replaces the whole queue.
            trackQueue.subList(start.coerceIn(0, trackQueue.size), trackQueue.size).clear()
            // Tracks beyond MAX_TRACKS in total are dropped without notice.
            trackQueue.addAll(tracks.take((MAX_TRACKS - trackQueue.size).coerceAtLeast(0)))
            trackQueue.size
        }
        Logger.d("Queue $queueId set: $size tracks, next index $next")
        if (size == 0) {
            stopNow()
        } else {
            // NextIndex is 0-based, so 1 is added and the result clamped: NextIndex 7 in a 3-track
            // queue loads track 3, and a negative one loads track 1.
            loadTrackFromQueue((next + 1).coerceIn(1, size), transportState == TransportState.PLAYING)
        }
        return true
    }

    /**
     * A NumberOfTracks of 0 or less returns every track from StartingIndex to the end; a
     * StartingIndex past the end gives an empty list.
     */
    private fun getTracksInfo(action: Action): Boolean {
        val start = action.getArgumentIntegerValue(DeviceController.STARTING_INDEX).coerceAtLeast(0)
        val count = action.getArgumentIntegerValue(DeviceController.NUMBER_OF_TRACKS)
        val page = synchronized(queueLock) {
            trackQueue.drop(start).let { if (count > 0) it.take(count) else it }
        }
        action.setArgumentValue(DeviceController.TRACKS_METADATA, gson.toJson(TracksMetaDataWrapper(page)))
        return true
    }

    /**
     * Inserting at index 1 while track 3 is loaded moves it to 5 after two tracks are added;
     * inserting at index 3 or later leaves it at 3.
     */
    private fun insertTracks(action: Action): Boolean {
        val tracks = parseTracks(action.getArgumentValue(DeviceController.TRACKS_METADATA))
        val start = action.getArgumentIntegerValue(DeviceController.STARTING_INDEX)
        val inserted = synchronized(queueLock) {
            val at = start.coerceIn(0, trackQueue.size)
            // Only the room left under MAX_TRACKS is filled, and NumberOfSuccess reports just the
            // tracks actually added.
            val added = tracks.take((MAX_TRACKS - trackQueue.size).coerceAtLeast(0))
            trackQueue.addAll(at, added)
            // The loaded track keeps its place in the queue.
            if (currentTrack > at) currentTrack += added.size
            added.size
        }
        action.setArgumentValue(DeviceController.NUMBER_OF_SUCCESS, inserted)
        return true
    }

    /**
     * With 6 tracks and track 5 loaded, removing 2 from index 1 sets currentTrack to 3, which is
     * the same track. With track 2 loaded instead, currentTrack becomes 1, so nextTrack then loads
     * track 2, the former index 3.
     */
    private fun removeTracks(action: Action): Boolean {
        val start = action.getArgumentIntegerValue(DeviceController.STARTING_INDEX)
        val count = action.getArgumentIntegerValue(DeviceController.NUMBER_OF_TRACKS)
        val removed = synchronized(queueLock) {
            val from = start.coerceIn(0, trackQueue.size)
            val to = (from + count.coerceAtLeast(0)).coerceAtMost(trackQueue.size)
            trackQueue.subList(from, to).clear()
            val current = currentTrack - 1
            if (current >= to) {
                currentTrack -= to - from
            } else if (current >= from) {
                // The loaded track left the queue: it plays on, and the track after the removed
                // ones comes next.
                currentTrack = from
            }
            to - from
        }
        action.setArgumentValue(DeviceController.NUMBER_OF_SUCCESS, removed)
        return true
    }

    /**
     * TRACK_NR takes a 1-based track number; REL_TIME and ABS_TIME both take an H:MM:SS time
     * parsed by parseTimeMs and are applied only to a prepared player.
     */
    private fun seek(action: Action, unit: String, target: String): Boolean {
        when (unit) {
            "TRACK_NR" -> {
                val number = target.trim().toIntOrNull()
                if (number == null || number !in 1..queueSize()) {
                    action.setStatus(711, "Illegal seek target")
                    return false
                }
                // The sought track starts only if the renderer was playing; otherwise it is loaded
                // and the state goes to STOPPED.
                loadTrackFromQueue(number, transportState == TransportState.PLAYING)
            }
            "REL_TIME", "ABS_TIME" -> {
                val ms = parseTimeMs(target)
                if (ms == null) {
                    action.setStatus(711, "Illegal seek target")
                    return false
                }
                runOnMain {
                    val player = mediaPlayer
                    if (player != null && prepared) {
                        player.seekTo(ms)
                        // Reset so that updateLyricLine picks the line again, since a backward
                        // seek would otherwise keep the old index.
                        currentLyricIndex = -1
                        updateLyricLine(ms.toLong())
                    }
                }
            }
            else -> {
                action.setStatus(710, "Seek mode not supported")
                return false
            }
        }
        return true
    }

    // ---- playback ----

    fun setTracks(tracks: List<TrackMetadata>) {
        // Replaces the queue from the app's side and loads track 1 without starting it.
        val size = synchronized(queueLock) {
            trackQueue.clear()
            trackQueue.addAll(tracks.take(MAX_TRACKS))
            trackQueue.size
        }
        if (size > 0) loadTrackFromQueue(1, false)
    }

    /**
     * A prepared player starts at once; a loaded but unprepared one is marked to start when ready;
     * with no player, the current track (or track 1 when currentTrack is 0) is loaded and started.
     */
    fun playNow() = runOnMain {
        val player = mediaPlayer
        val size = queueSize()
        when {
            player != null && prepared -> startPlayback()
            // Still preparing: it starts once prepared.
            player != null && currentTrack in 1..size -> {
                autoStartAfterPrepare = true
                setState(TransportState.TRANSITIONING)
            }
            size > 0 -> loadTrackFromQueue(currentTrack.coerceIn(1, size), true)
            else -> Logger.w("Play: the queue is empty")
        }
    }

    /**
     * Clearing the flag and the posted runnable keeps a track that is still preparing from
     * starting later; a pause while STOPPED leaves the state STOPPED.
     */
    fun pauseNow() = runOnMain {
        autoStartAfterPrepare = false
        invalidatePendingAutoStart()
        val player = mediaPlayer
        if (player != null && prepared && player.isPlaying) player.pause()
        if (transportState == TransportState.PLAYING || transportState == TransportState.TRANSITIONING) {
            setState(TransportState.PAUSED_PLAYBACK)
        }
    }

    /**
     * The player is rewound but stays prepared, so a later Play starts from 0 without reloading
     * the track.
     */
    fun stopNow() = runOnMain {
        autoStartAfterPrepare = false
        invalidatePendingAutoStart()
        val player = mediaPlayer
        if (player != null && prepared) {
            if (player.isPlaying) player.pause()
            player.seekTo(0)
        }
        currentLyricIndex = -1
        setState(TransportState.STOPPED)
    }

    /**
     * Only REPEAT_ALL wraps from the last track to the first; in any other mode, Next on the last
     * track does nothing.
     */
    fun nextTrack() = runOnMain {
        val size = queueSize()
        val next = when {
            currentTrack < size -> currentTrack + 1
            playMode == "REPEAT_ALL" && size > 0 -> 1
            else -> 0
        }
        if (next > 0) loadTrackFromQueue(next, transportState == TransportState.PLAYING)
    }

    fun previousTrack() = runOnMain {
        val size = queueSize()
        val previous = when {
            // coerceAtMost covers a currentTrack left past the end of a queue that has since
            // shrunk.
            currentTrack > 1 -> (currentTrack - 1).coerceAtMost(size)
            playMode == "REPEAT_ALL" && size > 0 -> size
            else -> 0
        }
        if (previous > 0) loadTrackFromQueue(previous, transportState == TransportState.PLAYING)
    }

    /**
     * Loads track trackNumber (1-based) on the main thread; it starts once prepared if autoStart.
     */
    internal fun loadTrackFromQueue(trackNumber: Int, autoStart: Boolean) {
        // Actions arrive on HTTP threads, so the call reposts itself to the main thread with the
        // same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { loadTrackFromQueue(trackNumber, autoStart) }
            return
        }
        if (trackNumber in 1..queueSize()) {
            // The state changes only for a number inside the queue; the load itself is handed on
            // in every case.
            setState(if (autoStart) TransportState.TRANSITIONING else TransportState.STOPPED)
        }
        TrackLoadAction(trackNumber, this, autoStart).invoke()
    }

    internal fun invalidatePendingAutoStart() {
        mainHandler.removeCallbacks(autoStartRunnable)
    }

    /**
     * Drops the old player first; prepared is cleared before the new player exists so no caller
     * treats it as ready.
     */
    internal fun recreateMediaPlayer() {
        mediaPlayer?.let { old ->
            try {
                old.release()
            } catch (e: Exception) {
                Logger.w("Release failed: ${e.message}")
            }
        }
        prepared = false
        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener { onPlayerPrepared(it) }
            setOnCompletionListener { if (it === mediaPlayer) onTrackCompleted() }
            setOnErrorListener { mp, what, extra -> onPlayerError(mp, what, extra) }
            surfaceHolder?.let {
                try {
                    setDisplay(it)
                } catch (e: Exception) {
                    Logger.w("setDisplay failed: ${e.message}")
                }
            }
        }
    }

    private fun onPlayerPrepared(player: MediaPlayer) {
        // Callbacks from a player already replaced are ignored, so a late prepare cannot start the
        // wrong track.
        if (player !== mediaPlayer) return
        prepared = true
        // A duration taken from the track metadata is kept; only an unknown one is read from the
        // player.
        if (currentTrackDuration.isBlank() || currentTrackDuration == "00:00:00") {
            currentTrackDuration = SdkUtils.getTimeStr(player.duration)
        }
        // Posted rather than called so that invalidatePendingAutoStart can still cancel it.
        if (autoStartAfterPrepare) mainHandler.post(autoStartRunnable)
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so the completion listener is not
     * also called. When the track was playing or about to, the next track is loaded and started;
     * after the last track playback stays stopped. ERROR_OCCURRED stays until startPlayback sets
     * OK again.
     */
    private fun onPlayerError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        if (player !== mediaPlayer) return true
        Logger.e("Player error on track $currentTrack: what=$what, extra=$extra")
        val wasStarting = autoStartAfterPrepare || transportState == TransportState.PLAYING
        prepared = false
        mediaPlayer = null
        player.release()
        transportStatus = "ERROR_OCCURRED"
        setState(TransportState.STOPPED)
        if (wasStarting && currentTrack < queueSize()) loadTrackFromQueue(currentTrack + 1, true)
        return true
    }

    /**
     * REPEAT_ALL on track 5 of 5 goes to 1 while NORMAL stops; SHUFFLE draws 1..size and can pick
     * the same track again; REPEAT_ONE with no track loaded (0) stops.
     */
    private fun onTrackCompleted() {
        val size = queueSize()
        val next = when (playMode) {
            "REPEAT_ONE" -> currentTrack
            "SHUFFLE" -> if (size > 0) Random.nextInt(size) + 1 else 0
            "REPEAT_ALL" -> if (currentTrack < size) currentTrack + 1 else 1
            else -> if (currentTrack < size) currentTrack + 1 else 0
        }
        if (next in 1..size) {
            loadTrackFromQueue(next, true)
        } else {
            currentLyricIndex = -1
            setState(TransportState.STOPPED)
        }
    }

    /**
     * Does nothing while the player is still preparing; the autostart path calls this again once
     * it is prepared.
     */
    private fun startPlayback() {
        val player = mediaPlayer ?: return
        if (!prepared) return
        player.start()
        transportStatus = "OK"
        setState(TransportState.PLAYING)
    }

    /**
     * Repeating the current state sends no event and notifies no listener.
     */
    private fun setState(state: TransportState) {
        if (transportState == state) return
        transportState = state
        updateStateVariable("AVTransport", "LastChange", avTransportLastChange())
        // Removing before posting keeps a second PLAYING from running two ticker loops at once.
        if (state == TransportState.PLAYING) {
            mainHandler.removeCallbacks(progressTicker)
            mainHandler.post(progressTicker)
        }
        listeners.forEach { it.onStateChanged(state) }
    }

    /**
     * Errors from the player are caught and reported as position 0.
     */
    private fun positionMs(): Int {
        val player = mediaPlayer
        return try {
            if (player != null && prepared) player.currentPosition else 0
        } catch (_: Exception) {
            0
        }
    }

    private fun queueSize() = synchronized(queueLock) { trackQueue.size }

    internal fun convertTrackMetadataToJson(track: TrackMetadata): String = gson.toJson(track)

    // ---- lyrics ----

    private fun lyricKey(track: TrackMetadata): String? =
        track.songID?.takeIf { it.isNotBlank() } ?: track.trackURIs?.firstOrNull()

    /**
     * The key is the songID, or the first track URI when there is none. Setting currentLyricKey
     * before the cache check makes updateLyricLine follow the new track even when its lyric is
     * already stored; tracks with no key get no lyric.
     */
    internal fun loadLyricForTrackIfNeeded(track: TrackMetadata, trackNumber: Int) {
        val key = lyricKey(track)
        currentLyricKey = key
        if (key == null || synchronized(queueLock) { lyrics.containsKey(key) }) return
        Logger.d("Loading lyric of track $trackNumber: $key")
        ioScope.launch { fetchLyricForTrack(track, key) }
    }

    private fun setLyric(songId: String, type: String, lyric: String): Boolean {
        // A blank type counts as LRC, the match ignores case, and every type other than QRC is
        // parsed as LRC.
        val lyricType = type.ifBlank { "LRC" }.uppercase()
        val lines = if (lyricType == "QRC") parseQrcLyric(lyric) else parseLrcLyric(lyric)
        synchronized(queueLock) {
            lyrics[songId] = LyricData(songId, lyricType, lyric, lines)
        }
        // The next position update picks the line.
        if (songId == currentLyricKey) currentLyricIndex = -1
        return true
    }

    /**
     * LRC: each line has one or more [mm:ss.xx] tags before its text; tag-only and info lines
     * ([ti:...]) give no line.
     */
    internal fun parseLrcLyric(lrc: String): List<LyricLine> {
        // Minutes may have any number of digits, seconds one or two, and the optional fraction one
        // to three digits after a dot or colon.
        val tag = Regex("^\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]")
        val lines = ArrayList<LyricLine>()
        for (raw in lrc.lines()) {
            var rest = raw.trim()
            val times = ArrayList<Long>()
            while (true) {
                val m = tag.find(rest) ?: break
                // The fraction is padded on the right: "[01:02.5]" and "[01:02.50]" both give
                // 62500 ms, "[01:02.123]" gives 62123, and no fraction gives 62000.
                val fraction = m.groupValues[3].padEnd(3, '0').toLong()
                times.add((m.groupValues[1].toLong() * 60 + m.groupValues[2].toLong()) * 1000 + fraction)
                // Tags are stripped from the front one at a time, so "[00:10.00][00:20.00]Hi"
                // yields "Hi" at 10000 and again at 20000.
                rest = rest.substring(m.range.last + 1)
            }
            val text = rest.trim()
            // Lines without a leading time tag, such as "[ti:Title]", match no tag, so they give
            // no line.
            if (text.isNotEmpty()) times.forEach { lines.add(LyricLine(it, text)) }
        }
        return lines.sortedWith(LrcLineTimeComparator())
    }

    /**
     * QRC as text: each line is [startMs,durationMs] followed by its words, each word followed by
     * its (startMs,durationMs).
     */
    internal fun parseQrcLyric(qrc: String): List<LyricLine> {
        val word = Regex("\\(\\d+,\\d+\\)")
        // Only a line's start time is kept: "[1000,2000]Hel(1000,500)lo(1500,500)" becomes "Hello"
        // at 1000, with its duration and word times dropped.
        return Regex("\\[(\\d+),(\\d+)]([^\\r\\n]*)").findAll(qrc).mapNotNull { m ->
            val text = m.groupValues[3].replace(word, "").trim()
            if (text.isEmpty()) null else LyricLine(m.groupValues[1].toLong(), text)
        }.toList().sortedWith(QrcLineTimeComparator())
    }

    /**
     * Lines at 0, 5000 and 9000 with position 6000 give index 1; a position before the first line
     * gives -1, which is stored but notifies nothing.
     */
    private fun updateLyricLine(positionMs: Long) {
        val key = currentLyricKey ?: return
        val lines = synchronized(queueLock) { lyrics[key]?.lines } ?: return
        val index = lines.indexOfLast { it.timeMs <= positionMs }
        if (index == currentLyricIndex) return
        currentLyricIndex = index
        val line = lines.getOrNull(index)?.text ?: return
        if (line == lastLyricLine) return
        lastLyricLine = line
        notifyLyricChanged(line)
    }

    /**
     * The song's lyric from the lyric server set by the system property qplay.lyric.url, in which
     * {songId} stands for the song id. The answer is JSON, maybe wrapped in a callback, whose
     * "lyric" field holds the LRC text with characters written as &#NN; or &#xHH; entities.
     * Without the setting there is no lyric server and no lyric.
     */
    internal fun getQqMusicLyricBySongId(songId: Long): String? {
        // The lookup blocks on the network, so callers run it off the main thread (the IO scope);
        // a missing or blank property means no request at all.
        val template = System.getProperty(LYRIC_URL_PROPERTY).orEmpty()
        if (template.isBlank()) {
            Logger.w("No lyric server set ($LYRIC_URL_PROPERTY): no lyric for song $songId")
            return null
        }
        val connection = URL(template.replace("{songId}", songId.toString())).openConnection() as HttpURLConnection
        // Each of connect and read may wait up to 5 seconds; a timeout or other I/O error
        // propagates to the caller, while disconnect still runs.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // Taking the text from the first '{' to the last '}' strips a callback wrapper such as
            // cb({...}).
            val start = body.indexOf('{')
            val end = body.lastIndexOf('}')
            if (start < 0 || end < start) return null
            val lyric = JSONObject(body.substring(start, end + 1)).optString("lyric")
            // Decimal entities are replaced first, through DecimalEntityDecoder, and hex ones
            // after that, through HexEntityDecoder.
            val decoded = Regex("&#[xX]([0-9a-fA-F]+);").replace(
                Regex("&#(\\d+);").replace(lyric, DecimalEntityDecoder), HexEntityDecoder
            )
            // A missing or empty "lyric" field gives null rather than an empty string.
            return decoded.ifBlank { null }
        } finally {
            connection.disconnect()
        }
    }

    // ---- volume ----

    private fun volumePercent(): Int {
        // Integer percent of the music stream's maximum: level 7 of 15 gives 46.
        val am = audioManager ?: return 0
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return if (max > 0) am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max else 0
    }

    private fun isMuted(): Boolean = audioManager?.isStreamMute(AudioManager.STREAM_MUSIC) ?: false

    /**
     * Rounds to the nearest stream step: 46% of 15 is (690 + 50) / 100 = 7, which reads back as
     * 46, and 50% gives 8.
     */
    private fun setVolumePercent(volume: Int) {
        val am = audioManager ?: return
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (volume.coerceIn(0, 100) * max + 50) / 100, 0)
        volumeChanged()
    }

    /**
     * Flag 0 means the system volume UI is not shown, for this call and the raise and lower calls
     * below.
     */
    private fun setMute(mute: Boolean) {
        val direction = if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
        volumeChanged()
    }

    fun volumeUp() {
        audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
        volumeChanged()
    }

    fun volumeDown() {
        audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
        volumeChanged()
    }

    /**
     * Reads the stream back after the change so the event and listeners get the value the system
     * actually applied.
     */
    private fun volumeChanged() {
        val volume = volumePercent()
        val mute = isMuted()
        updateStateVariable("RenderingControl", "LastChange", renderingControlLastChange(volume, mute))
        runOnMain { listeners.forEach { it.onVolumeChanged(volume, mute) } }
    }

    // ---- events and listeners ----

    private fun avTransportLastChange() =
        "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">" +
            "<TransportState val=\"${transportState.name}\"/><TransportStatus val=\"$transportStatus\"/>" +
            "<CurrentPlayMode val=\"$playMode\"/></InstanceID></Event>"

    /**
     * Both events describe only InstanceID 0 and the Master channel.
     */
    private fun renderingControlLastChange(volume: Int, mute: Boolean) =
        "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">" +
            "<Volume channel=\"Master\" val=\"$volume\"/><Mute channel=\"Master\" val=\"${if (mute) 1 else 0}\"/>" +
            "</InstanceID></Event>"

    /**
     * A controller that subscribes to the renderer's events is about to use it.
     */
    override fun subscribed(service: Service, sid: String, subscriberCount: Int) {
        // Posted to the main thread because subscriptions arrive on the device's HTTP threads.
        mainHandler.post { listeners.forEach { it.onShowQPlayIcon() } }
    }

    override fun unsubscribed(service: Service, sid: String, subscriberCount: Int) {
        // The values are captured now and handed to the main thread inside an
        // UnsubscriptionNotifier.
        mainHandler.post(UnsubscriptionNotifier(this, service.serviceType, sid, subscriberCount))
    }

    internal fun notifyEventUnsubscribed(type: String, sid: String, subscriberCount: Int) {
        listeners.forEach { it.onEventUnsubscribed(type, sid, subscriberCount) }
    }

    /**
     * Listeners get the 0-based index; with nothing loaded (currentTrack 0) that is -1 and the
     * track is null.
     */
    internal fun notifyTrackChanged() {
        val index = currentTrack - 1
        val (track, size) = synchronized(queueLock) { trackQueue.getOrNull(index) to trackQueue.size }
        runOnMain { listeners.forEach { it.onTrackChanged(track, index, size) } }
    }

    internal fun notifyLyricChanged(line: String?) {
        runOnMain { listeners.forEach { it.onLyricChanged(line) } }
    }

    /**
     * Runs inline on the main thread, so its effects take place before the calling code continues
     * there; from any other thread it is only queued.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    companion object {
        /**
         * System property naming the lyric server URL ({songId} is replaced).
         */
        const val LYRIC_URL_PROPERTY = "qplay.lyric.url"
        /**
         * The cap applied by SetTracksInfo, InsertTracks and setTracks and reported by
         * GetMaxTracks.
         */
        private const val MAX_TRACKS = 500
        /**
         * Sets both how often listeners get a position and how late a lyric line can appear.
         */
        private const val PROGRESS_INTERVAL_MS = 250L
        /**
         * The only modes SetPlayMode accepts; any other value is refused with status 712.
         */
        private val PLAY_MODES = setOf("NORMAL", "SHUFFLE", "REPEAT_ONE", "REPEAT_ALL")

        /**
         * Needs exactly three parts: "0:01:30.5" gives 60000 + 30500 = 90500 ms, while "01:30" or
         * a non-numeric part gives null.
         */
        private fun parseTimeMs(time: String): Int? {
            val parts = time.trim().split(":")
            if (parts.size != 3) return null
            val h = parts[0].toIntOrNull() ?: return null
            val m = parts[1].toIntOrNull() ?: return null
            val s = parts[2].toDoubleOrNull() ?: return null
            return ((h * 3600 + m * 60) * 1000 + s * 1000).toInt()
        }
    }
}
