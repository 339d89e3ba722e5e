/*
 * Reports the connectivity of the device's active network and can watch it for changes.
 * getNetworkInfo reduces the active network's capabilities to a NetworkInfo; isConnected and
 * getConnectionType are thin reads of it, and every monitoring event calls it again. checkInternet
 * instead probes a remote endpoint over HTTP. startMonitoring and stopMonitoring share the single
 * callback field, so at most one registration exists at a time.
 */
package com.zalnonia.pro

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * NetworkManager - Gestor de conectividad Wi-Fi / datos móviles
 *
 * Utiliza ConnectivityManager refrescando información real del estado de la red.
 */
object NetworkManager {
    
    /**
     * NONE comes only from a missing network or missing capabilities; OTHER covers transports
     * other than Wi-Fi, cellular and Ethernet.
     */
    enum class ConnectionType {
        WIFI,
        MOBILE,
        ETHERNET,
        OTHER,
        NONE
    }
    
    data class NetworkInfo(
        val connected: Boolean,
        val internetAvailable: Boolean,
        val connectionType: ConnectionType,
        val message: String
    )

    /**
     * Currently registered monitor, or null when none; replaced by startMonitoring and cleared by
     * stopMonitoring.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    
    private fun getManager(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    
    /**
     * Obtiene información sobre el estado de la red actual
     */
    fun getNetworkInfo(context: Context): NetworkInfo {
        val connectivityManager = getManager(context)

        // No default network yields a disconnected NONE result instead of an exception.
        val activeNetwork = connectivityManager.activeNetwork
            ?: return NetworkInfo(
                connected = false,
                internetAvailable = false,
                connectionType = ConnectionType.NONE,
                message = "Sin conexión a Internet"
            )

        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return NetworkInfo(
                connected = false,
                internetAvailable = false,
                connectionType = ConnectionType.NONE,
                message = "Red no disponible"
            )

        // INTERNET means the network claims Internet access; VALIDATED means the system has
        // verified that access works.
        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        // Transports are checked in this order, so a network carrying both Wi-Fi and cellular
        // transport reports WIFI.
        val type = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.ETHERNET
            else -> ConnectionType.OTHER
        }

        // The two flags can differ: with INTERNET but not VALIDATED, connected is true,
        // internetAvailable is false and the message says Internet is unverified.
        return NetworkInfo(
            connected = hasInternet,
            internetAvailable = isValidated,
            connectionType = type,
            message = if (isValidated) "Conectado a Internet" else "Red conectada, Internet no verificado"
        )
    }
    
    /**
     * Verifica si hay conexión a Internet
     */
    fun isConnected(context: Context): Boolean {
        val info = getNetworkInfo(context)
        // Uses the validated flag, so a connected but unverified network counts as offline.
        return info.internetAvailable
    }
    
    /**
     * Obtiene el tipo de conexión actual
     */
    fun getConnectionType(context: Context): ConnectionType {
        return getNetworkInfo(context).connectionType
    }
    
    /**
     * Verifica conexión a Internet (prueba)
     */
    suspend fun checkInternet(): Boolean = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because it does blocking network I/O; any exception, including
        // a timeout, yields false.
        var connection: HttpURLConnection? = null
        try {
            // The probe address can be replaced through a system property; without one, the
            // default endpoint is used.
            val url = URL(System.getProperty("connectivity.check.url", "https://www.google.com/generate_204"))
            connection = url.openConnection() as HttpURLConnection
            // Connect and read are each capped at 5000 ms.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            connection.connect()
            // Only status 204 counts as online; any other status, such as 200 or 302, gives false.
            connection.responseCode == 204
        } catch (e: Exception) {
            false
        } finally {
            // Releases the connection on success and failure alike.
            connection?.disconnect()
        }
    }

    fun startMonitoring(context: Context, onChanged: (NetworkInfo) -> Unit) {
        // Unregisters any previous monitor first, so repeated calls leave one callback registered.
        stopMonitoring(context)
        val connectivityManager = getManager(context)
        // Only networks with the INTERNET capability trigger events.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each event re-reads the active network instead of using the network passed in,
                // so the reported state is that of the active network even when a different
                // network changed.
                onChanged(getNetworkInfo(context))
            }

            override fun onLost(network: Network) {
                onChanged(getNetworkInfo(context))
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                onChanged(getNetworkInfo(context))
            }
        }
        callback = networkCallback
        try {
            // If registration fails, the field is reset so stopMonitoring has nothing to
            // unregister; the failure itself is not reported to the caller.
            connectivityManager.registerNetworkCallback(request, networkCallback)
        } catch (e: Exception) {
            callback = null
        }
    }

    fun stopMonitoring(context: Context) {
        // Does nothing when no monitor is registered.
        val activeCallback = callback ?: return
        try {
            getManager(context).unregisterNetworkCallback(activeCallback)
        } catch (_: Exception) {
        }
        callback = null
    }
}
