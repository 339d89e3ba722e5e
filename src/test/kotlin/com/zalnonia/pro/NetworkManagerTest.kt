package com.zalnonia.pro

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
        val validated = intArrayOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI, *validated)
        assertEquals(
            NetworkManager.NetworkInfo(true, true, NetworkManager.ConnectionType.WIFI, "Conectado a Internet"),
            NetworkManager.getNetworkInfo(context)
        )
        assertTrue(NetworkManager.isConnected(context))

        activeNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, *validated)
        assertEquals(NetworkManager.ConnectionType.MOBILE, NetworkManager.getConnectionType(context))
        activeNetwork(NetworkCapabilities.TRANSPORT_ETHERNET, *validated)
        assertEquals(NetworkManager.ConnectionType.ETHERNET, NetworkManager.getConnectionType(context))
        activeNetwork(NetworkCapabilities.TRANSPORT_VPN, *validated)
        assertEquals(NetworkManager.ConnectionType.OTHER, NetworkManager.getConnectionType(context))

        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertEquals(
            NetworkManager.NetworkInfo(true, false, NetworkManager.ConnectionType.WIFI, "Red conectada, Internet no verificado"),
            NetworkManager.getNetworkInfo(context)
        )
        assertFalse(NetworkManager.isConnected(context))

        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        val unavailable = NetworkManager.getNetworkInfo(context)
        assertEquals(NetworkManager.ConnectionType.NONE, unavailable.connectionType)
        assertEquals("Red no disponible", unavailable.message)

        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(
            NetworkManager.NetworkInfo(false, false, NetworkManager.ConnectionType.NONE, "Sin conexión a Internet"),
            NetworkManager.getNetworkInfo(context)
        )
    }

    @Test
    fun monitoringReportsChangesThroughTheLatestCallbackUntilStopped() {
        val first = mutableListOf<NetworkManager.NetworkInfo>()
        val second = mutableListOf<NetworkManager.NetworkInfo>()
        NetworkManager.startMonitoring(context) { first += it }
        NetworkManager.startMonitoring(context) { second += it }
        val callback = shadowOf(connectivity).networkCallbacks.single()

        val caps = activeNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET)
        callback.onCapabilitiesChanged(connectivity.activeNetwork!!, caps)

        assertTrue(first.isEmpty())
        assertEquals(listOf(NetworkManager.ConnectionType.MOBILE), second.map { it.connectionType })

        NetworkManager.stopMonitoring(context)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun checkInternetIsTrueOnlyOnA204() = runBlocking {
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
