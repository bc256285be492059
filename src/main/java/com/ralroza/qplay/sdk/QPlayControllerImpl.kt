/*
 * Hosts a media renderer built from bundled description files and forwards playback commands to a
 * QPlayService bound to it. attachDevice creates the renderer and service, start() launches a loop
 * that retries starting the renderer, and release() tears both down. While started, a
 * default-network callback schedules a debounced restart of the renderer. Every start and stop of
 * the renderer runs under one mutex on a shared IO scope, so they never overlap.
 */
package com.ralroza.qplay.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.view.SurfaceHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.cybergarage.net.HostInterface

/**
 * QPlay 调控器实现类
 */
class QPlayControllerImpl(private val context: Context) : QPlayController {
    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Serialises the renderer's start and stop calls made by the start loop, the network restart
     * and release.
     */
    private val startStopMutex = Mutex()

    /**
     * Both fields stay null until attachDevice succeeds, and until then every forwarding method
     * does nothing.
     */
    private var device: MediaRenderer? = null
    private var service: QPlayService? = null
    /**
     * Kept so that a new start or restart cancels the one still pending.
     */
    private var startJob: Job? = null
    private var restartJob: Job? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set only after registration succeeds, so a failed registration is tried again on the next
     * start().
     */
    private var networkCallbackRegistered: Boolean = false

    private fun ensureNetworkCallbackRegistered() {
        if (networkCallbackRegistered) return
        // If the service is not a ConnectivityManager, the method returns without registering and
        // the flag stays false.
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        connectivityManager = cm

        // All three events lead to the same restart, and the debounce in scheduleRestart merges
        // bursts of them.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scheduleRestart("onAvailable")
            }

            override fun onLost(network: Network) {
                scheduleRestart("onLost")
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                scheduleRestart("onLinkPropertiesChanged")
            }
        }
        try {
            cm.registerDefaultNetworkCallback(callback)
            networkCallback = callback
            networkCallbackRegistered = true
        } catch (_: Exception) {
            // Ignore
        }
    }

    /**
     * The fields are cleared before unregistering, so the state is reset even if
     * unregisterNetworkCallback throws.
     */
    private fun unregisterNetworkCallback() {
        val cm = connectivityManager
        val cb = networkCallback
        connectivityManager = null
        networkCallback = null
        networkCallbackRegistered = false
        if (cm != null && cb != null) {
            try {
                cm.unregisterNetworkCallback(cb)
            } catch (_: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Each call cancels the pending job, so only the last event in an 800 ms window restarts. For
     * example, onLost followed by onAvailable 300 ms later gives one restart, 800 ms after
     * onAvailable.
     */
    private fun scheduleRestart(reason: String) {
        restartJob?.cancel()
        restartJob = ioScope.launch {
            delay(800)
            startStopMutex.withLock {
                try {
                    val d = device ?: return@withLock
                    try {
                        // A failed stop is ignored so that the restart is still attempted.
                        d.stop()
                    } catch (_: Exception) {
                        // Ignore
                    }
                    // The device may have a new address on the new network, so the stack is
                    // limited to the one it has now.
                    HostInterface.setInterface(HostInterface.getHostAddress(0))
                    // Up to 5 attempts, waiting 1s after each failed one
                    var ok = false
                    // The mutex is held through every attempt and wait, which is at least 5 s when
                    // all attempts fail. During that time the start loop and release's stop wait.
                    for (attempt in 0 until 5) {
                        if (d.start()) {
                            ok = true
                            break
                        }
                        delay(1000)
                    }
                    if (ok) {
                        Logger.d("QPlayController", "Device restarted by network change: $reason")
                    } else {
                        Logger.e("QPlayController", "Failed to restart device after network change ($reason)")
                    }
                } catch (e: Exception) {
                    Logger.e("QPlayController", "Failed to restart device after network change ($reason)")
                    e.printStackTrace()
                }
            }
        }
    }

    override fun attachDevice(deviceName: String) {
        // Tears down any previous renderer first. If an asset fails to open, device and service
        // stay null.
        release()
        device = null
        service = null
        val deviceDescStream = context.assets.open("QPlayDeviceDescription.xml")
        val queueServiceStream = context.assets.open("QPlayQueueService.xml")
        val avTransportStream = context.assets.open("QPlayAVTransport.xml")
        val connectionManagerStream = context.assets.open("QPlayConnectionManager.xml")
        val renderingControlStream = context.assets.open("QPlayRenderingControl.xml")
        device = MediaRenderer(
                deviceName,
                deviceDescStream,
                queueServiceStream,
                avTransportStream,
                connectionManagerStream,
                renderingControlStream
        )
        // The service needs the renderer, and the renderer's actions are then sent to the service,
        // so this order matters.
        service = QPlayService(context, device!!)
        service?.device = device!!
        device?.setActionListener(service!!)
    }

    override fun initialize() {
        service?.initialize()
    }

    /**
     * Retries every 2 s until the renderer starts. The loop ends at once if no device is attached.
     */
    override fun start() {
        ensureNetworkCallbackRegistered()
        startJob?.cancel()
        startJob = ioScope.launch {
            while (isActive) {
                try {
                    val d = device ?: return@launch
                    // The lock keeps this start from running alongside a network restart or a
                    // release stop.
                    val ok = startStopMutex.withLock {
                        d.start()
                    }
                    if (ok) return@launch
                    Logger.e("QPlayController", "Failed to start device (start() returned false), retry in 2s")
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.e("QPlayController", "Failed to start device, retry in 2s")
                }
                // The wait also follows an exception, so failures never cause a tight loop.
                delay(2000)
            }
        }
    }

    override fun updateSurfaceHolder(holder: SurfaceHolder) {
        service?.updateSurfaceHolder(holder)
    }

    /**
     * Each control method from here on forwards to the service and is a no-op before attachDevice.
     */
    override fun play() {
        service?.playNow()
    }

    override fun pause() {
        service?.pauseNow()
    }

    override fun stop() {
        service?.stopNow()
    }

    override fun next() {
        service?.nextTrack()
    }

    override fun previous() {
        service?.previousTrack()
    }

    override fun volumeUp() {
        service?.volumeUp()
    }

    override fun volumeDown() {
        service?.volumeDown()
    }

    override fun addPlaybackListener(listener: QPlayService.PlaybackListener) {
        service?.addPlaybackListener(listener)
    }

    override fun removePlaybackListener(listener: QPlayService.PlaybackListener) {
        service?.removePlaybackListener(listener)
    }

    override fun setTracks(tracks: List<TrackMetadata>) {
        service?.setTracks(tracks)
    }

    override fun release() {
        // The jobs are cancelled first, so no pending start or restart begins after teardown.
        startJob?.cancel()
        startJob = null
        restartJob?.cancel()
        restartJob = null
        service?.release()
        unregisterNetworkCallback()
        // The current renderer is captured so the stop reaches it even after attachDevice replaces
        // the field.
        val d = device
        // This returns before the stop runs. The stop waits for the mutex, so it follows any start
        // or restart still holding it.
        ioScope.launch {
            startStopMutex.withLock {
                d?.stop()
            }
        }
    }
}
