/*
 * Checks how NetworkManager reads the active network, how it reports changes through a registered
 * callback, and how its HTTP probe judges reachability. activeNetwork swaps shadow capabilities
 * onto the current active network, so each assertion sees only the transport and capabilities just
 * set. The @After stops monitoring and clears connectivity.check.url, which checkInternet is
 * pointed at through a LocalServer.
 */
package com.zalnonia.pro

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import com.zalnonia.pro.NetworkManager.ConnectionType
import com.zalnonia.pro.NetworkManager.NetworkInfo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Gives the active network [transport] and the capabilities [caps]; returns them. */
    private fun activeNetwork(transport: Int, vararg caps: Int): NetworkCapabilities {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        caps.forEach { shadowOf(capabilities).addCapability(it) }
        // The capabilities replace those of whatever network is active, so each call overrides the
        // one before.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        return capabilities
    }

    @After
    fun tearDown() {
        NetworkManager.stopMonitoring(context)
        System.clearProperty("connectivity.check.url")
    }

    @Test
    fun networkInfoFollowsTransportAndValidation() {
        val validated = intArrayOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        // INTERNET plus VALIDATED gives both flags true. In the INTERNET-only case below, the
        // second flag and isConnected become false.
        activeNetwork(TRANSPORT_WIFI, *validated)
        assertEquals(
            NetworkInfo(true, true, ConnectionType.WIFI, "Conectado a Internet"),
            NetworkManager.getNetworkInfo(context)
        )
        assertTrue(NetworkManager.isConnected(context))

        // Cellular maps to MOBILE, and VPN has no type of its own, so it maps to OTHER.
        mapOf(
            TRANSPORT_CELLULAR to ConnectionType.MOBILE,
            TRANSPORT_ETHERNET to ConnectionType.ETHERNET,
            TRANSPORT_VPN to ConnectionType.OTHER
        ).forEach { (transport, type) ->
            activeNetwork(transport, *validated)
            assertEquals(type, NetworkManager.getConnectionType(context))
        }

        activeNetwork(TRANSPORT_WIFI, NET_CAPABILITY_INTERNET)
        assertEquals(
            NetworkInfo(true, false, ConnectionType.WIFI, "Red conectada, Internet no verificado"),
            NetworkManager.getNetworkInfo(context)
        )
        assertFalse(NetworkManager.isConnected(context))

        // A network that is active but has no capabilities reports NONE with its own message. This
        // differs from having no active network at all, which is checked next.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        val unavailable = NetworkManager.getNetworkInfo(context)
        assertEquals(ConnectionType.NONE, unavailable.connectionType)
        assertEquals("Red no disponible", unavailable.message)

        // With no active network, both flags are false.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(
            NetworkInfo(false, false, ConnectionType.NONE, "Sin conexión a Internet"),
            NetworkManager.getNetworkInfo(context)
        )
    }

    @Test
    fun monitoringReportsChangesThroughTheLatestCallbackUntilStopped() {
        val first = mutableListOf<NetworkInfo>()
        val second = mutableListOf<NetworkInfo>()
        // Registering twice leaves a single system callback, and only the second listener receives
        // changes.
        NetworkManager.startMonitoring(context) { first += it }
        NetworkManager.startMonitoring(context) { second += it }
        val callback = shadowOf(connectivity).networkCallbacks.single()

        val caps = activeNetwork(TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET)
        // The callback is invoked directly with a mobile network that has INTERNET but not
        // VALIDATED.
        callback.onCapabilitiesChanged(connectivity.activeNetwork!!, caps)

        assertTrue(first.isEmpty())
        assertEquals(listOf(ConnectionType.MOBILE), second.map { it.connectionType })

        NetworkManager.stopMonitoring(context)
        // stopMonitoring unregisters the callback from ConnectivityManager.
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun checkInternetIsTrueOnlyOnA204() = runBlocking {
        // Only a 204 answer counts as reachable. A 200 with a page body, as a login portal would
        // send, gives false, and so does a refused connection.
        LocalServer(204).use { server ->
            System.setProperty("connectivity.check.url", server.url + "generate_204")
            assertTrue(NetworkManager.checkInternet())
        }
        LocalServer(200, "<html>Portal login</html>").use { server ->
            System.setProperty("connectivity.check.url", server.url)
            assertFalse(NetworkManager.checkInternet())
        }
        System.setProperty("connectivity.check.url", LocalServer.closedUrl())
        assertFalse(NetworkManager.checkInternet())
    }
}
