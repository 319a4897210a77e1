package com.lanvino.common.network

import com.lanvino.common.util.Log
import java.net.NetworkInterface

/**
 * Looks up the device's own network addresses.
 */
object NetworkInterfaceHelper {

    private const val TAG = "NetworkInterfaceHelper"

    /**
     * The first address of an interface that is up, neither loopback nor link-local, as text
     * (an IPv6 address without its scope), or null when there is none.
     */
    @JvmStatic
    fun getLocalIpAddress(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (address in networkInterface.inetAddresses) {
                    if (address.isLoopbackAddress || address.isLinkLocalAddress) continue
                    return address.hostAddress?.substringBefore('%')
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getLocalIpAddress - $e")
        }
        return null
    }
}
