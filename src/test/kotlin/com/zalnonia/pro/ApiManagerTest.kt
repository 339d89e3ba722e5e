package com.zalnonia.pro

import com.zalnonia.pro.ApiManager.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {

    @After
    fun clearBaseUrl() {
        System.clearProperty("api.base.url")
    }

    @Test
    fun checkConnectionRequestsTheBaseUrl() = runBlocking {
        LocalServer(200, """{"status":"ok"}""").use { server ->
            System.setProperty("api.base.url", server.url + "api/")

            // checkConnection is expected to request the base URL itself, so the recorded path is
            // exactly "/api/" with nothing appended.
            assertEquals(ApiResult(true, 200, """{"status":"ok"}"""), ApiManager.checkConnection())
            assertEquals("/api/", server.path)
        }
    }

    @Test
    fun getSendsTheEndpointWithJsonAndBearerTokenOnlyWhenNotBlank() = runBlocking {
        LocalServer(200, "[]").use { server ->
            System.setProperty("api.base.url", server.url + "v1/")

            val result = ApiManager.get("/orders", "abc123")
            assertEquals(ApiResult(true, 200, "[]"), result)
            assertEquals("/v1/orders", server.path)
            assertEquals("application/json", server.headers!!.getFirst("Accept"))
            assertEquals("Bearer abc123", server.headers!!.getFirst("Authorization"))

            // "orders" has no leading slash and still lands on "/v1/orders", and a blank token " "
            // must drop the Authorization header entirely.
            ApiManager.get("orders", " ")
            assertEquals("/v1/orders", server.path)
            assertNull(server.headers!!.getFirst("Authorization"))
        }
    }

    @Test
    fun errorAnswerGivesItsBodyAndNoServerGivesMinusOne() = runBlocking {
        LocalServer(401, """{"error":"token"}""").use { server ->
            System.setProperty("api.base.url", server.url)
            assertEquals(ApiResult(false, 401, """{"error":"token"}"""), ApiManager.get("me", "old"))
        }

        // closedUrl names a port where nothing listens, so the call cannot connect and the
        // expected result is status -1 with some non-blank text.
        System.setProperty("api.base.url", LocalServer.closedUrl())
        val result = ApiManager.get("me")
        assertFalse(result.success)
        assertEquals(-1, result.statusCode)
        assertTrue(result.response.isNotBlank())
    }

    @Test
    fun parseJsonGivesAnObjectOnlyForJson() {
        assertEquals(7, ApiManager.parseJson("""{"id":7}""")!!.getInt("id"))
        // Non-JSON and empty input are expected to give null rather than throw.
        assertNull(ApiManager.parseJson("<html>Bad Gateway</html>"))
        assertNull(ApiManager.parseJson(""))
    }
}
