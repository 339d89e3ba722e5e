package com.zalnonia.pro

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    @After
    fun tearDown() {
        System.clearProperty("connectivity.check.url")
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
