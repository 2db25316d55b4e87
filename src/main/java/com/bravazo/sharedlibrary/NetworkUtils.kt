package com.bravazo.sharedlibrary

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {
    /**
     * The device's IPv4 address on the local network (the one a cast receiver can reach), null
     * when there is none. Wi-Fi and Ethernet interfaces are preferred over others.
     */
    @JvmStatic
    fun getDeviceIPAddress(context: Context): String? {
        try {
            var fallback: String? = null
            for (nif in NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()) {
                if (!nif.isUp || nif.isLoopback)
                    continue
                for (address in nif.inetAddresses.toList()) {
                    if (address is Inet4Address && !address.isLoopbackAddress) {
                        val ip = address.hostAddress ?: continue
                        val name = nif.name.lowercase()
                        if (name.startsWith("wlan") || name.startsWith("eth"))
                            return ip
                        if (fallback == null)
                            fallback = ip
                    }
                }
            }
            return fallback
        } catch (t: Throwable) {
            Logger.log("getDeviceIPAddress", t)
            return null
        }
    }
}
