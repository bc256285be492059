/*
 * Sets a UPnP state variable on the device service picked by a short service name. It logs when
 * the service or the variable is missing.
 */
package com.ralroza.qplay.sdk

internal fun QPlayService.updateStateVariable(serviceType: String, variableName: String, value: String) {
    try {
        // Unknown service names return silently, without logging.
        val serviceId = when (serviceType) {
            "AVTransport" -> "urn:schemas-upnp-org:service:AVTransport:1"
            "RenderingControl" -> "urn:schemas-upnp-org:service:RenderingControl:1"
            "QPlay" -> "urn:schemas-tencent-com:service:QPlay:2.1"
            else -> return
        }
        val service = device?.getService(serviceId) ?: run {
            Logger.w("Service not found: $serviceType")
            return
        }
        val stateVariable = service.getStateVariable(variableName)
        if (stateVariable != null) {
            stateVariable.value = value
            Logger.d("State variable updated: $variableName = $value")
        } else {
            Logger.w("State variable not found: $variableName")
        }
    } catch (e: Exception) {
        Logger.e("Error updating state variable: serviceType=$serviceType, variableName=$variableName, value=$value, error=${e.message}")
        e.printStackTrace()
    }
}
