/*
 * Publishes whether the device has a usable cellular or Wi-Fi connection as a LiveData of Boolean.
 * The constructor takes the ConnectivityManager from the weakly held context. When observers
 * become active, onActive posts a current reading and registers a default-network callback that
 * posts true on onAvailable and false on onLost. When they go inactive, onInactive unregisters the
 * callback last stored in connectivityManagerCallback.
 */
package com.ralronia.aegis.core.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest

import androidx.lifecycle.LiveData

import java.lang.ref.WeakReference

class NetworkStateLiveData(private val contextRef: WeakReference<Context?>) :
    LiveData<Boolean?>() {
    /**
     * Holds the callback most recently built by createNetworkCallback. onInactive needs it to
     * unregister, so it must be set before onInactive runs.
     */
    private lateinit var connectivityManagerCallback: ConnectivityManager.NetworkCallback
    private val connectivityManager: ConnectivityManager
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateState()
        }
    }

    init {
        // If the reference is already cleared, the null result fails the cast and construction
        // throws.
        val context = contextRef.get()
        connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private fun registerNetworkRequest() {
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val networkRequest = builder.build()

        connectivityManager.registerNetworkCallback(
            networkRequest,
            this.createNetworkCallback()
        )
    }

    @Suppress("DEPRECATION")
    private fun updateState() {
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // postValue hands the value to the main thread, and when several posts land before that
        // thread runs, only the latest is delivered. So the transport result below replaces this
        // one.
        postValue(activeNetworkInfo != null && activeNetworkInfo.isConnected)

        // The transport check of the active network, if any, overrides the legacy result
        val active: Network? = connectivityManager.activeNetwork
        if (active != null) {
            val networkCapabilities: NetworkCapabilities? =
                connectivityManager.getNetworkCapabilities(active)
            if (networkCapabilities != null) {
                // Posts true only when the active network carries cellular or Wi-Fi transport; for
                // example, an Ethernet-only active network posts false.
                postValue(
                    networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) || networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    )
                )
            } else {
                postValue(false)
            }
        }
    }

    override fun onActive() {
        super.onActive()
        updateState()
        connectivityManager.registerDefaultNetworkCallback(this.createNetworkCallback())
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
    }

    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        connectivityManagerCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                postValue(true)
            }

            override fun onLost(network: Network) {
                postValue(false)
            }
        }

        return connectivityManagerCallback
    }
}
