/*
 * Keeps a BehaviorSubject with the latest NetworkEvent: it is seeded from the active network at
 * construction, and the default network callback re-reads the active network on each change and
 * pushes the result.
 */
package com.lanvino.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/**
 * The device's active network: [activeNetworkEvent] is the current state, and
 * [networkEventFlowable] replays it and emits each change.
 */
class NetworkStateReceiver(context: Context) {

    enum class ENetworkType { NONE, WIFI, MOBILE }

    data class NetworkEvent(val networkType: ENetworkType, val hasNetwork: Boolean)

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * New subscribers get the current state at once.
     */
    private val subject = BehaviorSubject.createDefault(readActiveNetwork())

    val activeNetworkEvent: NetworkEvent
        get() = subject.value ?: readActiveNetwork()

    /**
     * NetworkEvent is a data class, so distinctUntilChanged drops events equal in type and
     * availability, such as repeated capability changes; LATEST keeps only the newest when the
     * consumer lags.
     */
    val networkEventFlowable: Flowable<NetworkEvent> =
        subject.distinctUntilChanged().toFlowable(BackpressureStrategy.LATEST)

    init {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Each callback ignores its arguments and reads the active network again.
            override fun onAvailable(network: Network) = update()
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update()
            override fun onLost(network: Network) = update()
        })
    }

    private fun update() {
        subject.onNext(readActiveNetwork())
    }

    private fun readActiveNetwork(): NetworkEvent {
        // No active network, or no capabilities for it, gives NONE without network.
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
            ?: return NetworkEvent(ENetworkType.NONE, false)
        val type = when {
            // Wi-Fi is checked first, so a network with both transports counts as WIFI.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ENetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ENetworkType.MOBILE
            else -> ENetworkType.WIFI
        }
        return NetworkEvent(type, true)
    }
}
