/*
 * Builds the local UPnP media renderer device. All setup happens in `init`, so the object is
 * configured once construction returns. The device description stream is parsed by the `Device`
 * superclass, and then its friendlyName is replaced with `name`. The QPlay, AVTransport,
 * ConnectionManager and RenderingControl services are looked up by type. Each one found loads its
 * SCPD from the matching stream and gets a fixed SCPD URL path. Last, the network stack is bound
 * to the first host address and the HTTP port is set.
 */
package com.ralroza.qplay.sdk

import java.io.InputStream
import org.cybergarage.upnp.Device
import org.cybergarage.net.HostInterface
import org.cybergarage.upnp.Service
import org.cybergarage.upnp.UPnP
import timber.log.Timber

class MediaRenderer(
    name: String,
    des: InputStream,
    qPlayService: InputStream,
    avTrans: InputStream,
    connectManager: InputStream,
    renderControl: InputStream
) : Device(des) {

    /**
     * Fixed HTTP port assigned to `httpPort` at the end of `init`.
     */
    private val port = 29520

    init {
        // Expects the description to contain a friendlyName element. Its text is overwritten, so
        // the advertised name comes from the caller.
        getDeviceNode().getNode("friendlyName").value = name

        (getService(QPLAY_SERVICE_TYPE) as? Service)?.apply {
            loadSCPD(qPlayService)
            scpdurl = "/MediaRenderer/Queue/scpd.xml"
        }
        // `as? Service` yields null when the description lacks this service type. In that case the
        // SCPD stream is never read and no URL is set.
        val avTransService = getService(AV_TRANSPORT_SERVICE_TYPE) as? Service
        if (avTransService != null) {
            avTransService?.loadSCPD(avTrans)
            avTransService?.setSCPDURL("/AVTransport/scpd.xml")
        }


        val connectionManagerService = getService(CONNECTION_MANAGER_SERVICE_TYPE) as? Service
        if (connectionManagerService != null) {
            connectionManagerService?.loadSCPD(connectManager)
            connectionManagerService?.setSCPDURL( "/ConnectionManager/scpd.xml")
        }


        val renderingControlService = getService(RENDERING_CONTROL_SERVICE_TYPE) as? Service
        if (renderingControlService != null) {
            renderingControlService?.loadSCPD(renderControl)
            renderingControlService?.setSCPDURL("/RenderingControl/scpd.xml")
        }
        Timber.i("avTransService==null ----> ${avTransService==null}")
        Timber.i("connectionManagerService==null ----> ${connectionManagerService==null}")
        Timber.i("renderingControlService==null ----> ${renderingControlService==null}")
        Timber.i("renderingControlService==null ----> ${this.descriptionFilePath}")

        UPnP.setEnable(9);
        // Takes the address at index 0 of the host's interfaces. On a device with several
        // interfaces, that order decides which network the renderer is bound to.
        val address = HostInterface.getHostAddress(0)
        Timber.i("HostInterface.getHostAddress(0) ----> $address")

        HostInterface.setInterface(address)
        Timber.i("HostInterface.setInterface ----> $address")
        // Set after the interface is chosen, so the device serves on that address at this port.
        httpPort = port
    }

    companion object {
        /**
         * These URNs must match the serviceType strings in the description exactly, or
         * `getService` finds nothing.
         */
        private const val QPLAY_SERVICE_TYPE = "urn:schemas-tencent-com:service:QPlay:2.1"
        private const val AV_TRANSPORT_SERVICE_TYPE =
            "urn:schemas-upnp-org:service:AVTransport:1"
        private const val CONNECTION_MANAGER_SERVICE_TYPE =
            "urn:schemas-upnp-org:service:ConnectionManager:1"
        private const val RENDERING_CONTROL_SERVICE_TYPE =
            "urn:schemas-upnp-org:service:RenderingControl:1"
    }
}
