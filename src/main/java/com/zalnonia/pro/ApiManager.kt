/*
 * Sends GET requests to a JSON API on the IO dispatcher and reports each outcome as a success
 * flag, an HTTP status code and the body text. checkConnection and get both pass through the
 * private request. request builds the URL from a base address and an endpoint, opens and
 * configures the connection, reads the body and disconnects in every case. An exception inside the
 * request becomes a result with status -1 rather than propagating. parseJson then turns a body
 * into a JSONObject, or null when it cannot.
 */
package com.zalnonia.pro

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiManager {

    private const val BASE_URL = "https://api.example/"

    data class ApiResult(
        val success: Boolean,
        val statusCode: Int,
        val response: String
    )

    suspend fun checkConnection(): ApiResult {
        return request(
            endpoint = "",
            token = null
        )
    }

    suspend fun get(
        endpoint: String,
        token: String? = null
    ): ApiResult {
        return request(
            endpoint = endpoint,
            token = token
        )
    }

    private suspend fun request(
        endpoint: String,
        token: String?
    ): ApiResult = withContext(Dispatchers.IO) {

        var connection: HttpURLConnection? = null

        try {
            val cleanBase = System.getProperty("api.base.url", BASE_URL).trimEnd('/')
            val cleanEndpoint = endpoint.trimStart('/')

            val url = URL("$cleanBase/$cleanEndpoint")

            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "SampleApp-Android")

            // A null or blank token sends no Authorization header at all.
            if (!token.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }

            // Reading responseCode is what performs the request, so connection failures surface
            // here and land in the catch.
            val statusCode = connection.responseCode

            // Error responses carry their body on the error stream
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            // errorStream can be null when there is no error body, and the response then becomes
            // an empty string.
            val responseText = stream?.bufferedReader()?.use {
                it.readText()
            } ?: ""

            ApiResult(
                success = statusCode in 200..299,
                statusCode = statusCode,
                response = responseText
            )

        } catch (e: Exception) {
            // -1 marks that no HTTP status was obtained; the response carries the exception
            // message, or the fixed text when the message is null.
            ApiResult(
                success = false,
                statusCode = -1,
                response = e.message ?: "Error de conexión"
            )
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Returns null for any text that is not a JSON object, such as an empty body or a JSON array.
     */
    fun parseJson(response: String): JSONObject? {
        return try {
            JSONObject(response)
        } catch (e: Exception) {
            null
        }
    }
}
