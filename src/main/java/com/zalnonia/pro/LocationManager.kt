/*
 * Reads device location through the platform location service and hands each result to a callback
 * as (data, error), where one of the two is null. getLastLocation answers at once from cached
 * fixes. getCurrentLocation registers a listener on the main looper and ends on the first fix, an
 * error or a 30-second timeout. The shared handler and activeListener hold the single pending
 * request, so starting a new one or calling cancelLocationRequest drops the old one.
 */
package com.zalnonia.pro

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * LocationManager - Geolocalización
 * 
 * Este Singleton encapsula toda la lógica de acceso al GPS.
 * Utiliza el framework nativo de Android para obtener ubicaciones reales
 * con manejo de permisos y errores.
 */
object LocationManager {
    
    /**
     * Plain snapshot of a fix, detached from the platform Location; accuracy is in meters as
     * Location reports it, and convertLocation falls back to "unknown" for a null provider.
     */
    data class LocationData(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Float,
        val altitude: Double,
        val provider: String
    )
    
    /**
     * Main-thread handler shared by all requests; it only carries the timeout of
     * getCurrentLocation, and cancelLocationRequest clears everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Verifica si el GPS está disponible y activado
     */
    fun isAvailable(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        /**
         * Either provider being enabled counts as available; a failing provider query is reported
         * as unavailable rather than thrown.
         */
        return try {
            locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || 
            locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Solicita la última ubicación conocida
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(
        context: Context,
        callback: (LocationData?, String?) -> Unit
    ) {
        // Fine or coarse permission is enough; without either, the callback gets an error and no
        // provider is queried.
        if (!hasPermission(context)) {
            callback(null, "No tienes permisos de ubicación")
            return
        }

        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

            // Buscar la ubicación conocida más reciente entre los proveedores activos
            val providers = locationManager.getProviders(true)
            // Takes the cached fix from every enabled provider, skips providers that have none and
            // keeps the newest by timestamp, not the most accurate: a GPS fix stamped 1000 loses
            // to a network fix stamped 2000.
            val bestLocation = providers
                .mapNotNull { provider -> locationManager.getLastKnownLocation(provider) }
                .maxByOrNull { it.time }

            if (bestLocation != null) {
                // In every branch of this method the callback runs synchronously on the caller's
                // thread.
                callback(convertLocation(bestLocation), null)
            } else {
                callback(null, "No hay una ubicación conocida disponible")
            }
            
        } catch (e: Exception) {
            callback(null, "Error GPS: ${e.message}")
        }
    }
    
    /**
     * Obtiene ubicación actual (más precisa, pero lenta)
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(
        context: Context,
        callback: (LocationData?, String?) -> Unit
    ) {
        // Validar permisos
        if (!hasPermission(context)) {
            callback(null, "Debes conceder permisos de ubicación")
            return
        }
        
        // Checked after permission, so a caller lacking both sees the permission message first.
        if (!isAvailable(context)) {
            callback(null, "Activa el GPS o la ubicación del dispositivo")
            return
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // Drops any earlier pending request, with its listener and timeout, so only one request is
        // live; the earlier request's callback is not invoked.
        cancelLocationRequest(context)

        // Guard shared by the listener, the timeout and the error paths so the callback fires
        // once; whichever of first fix, timeout or exception comes first decides the result.
        var completed = false
        fun finish(location: LocationData?, error: String?) {
            if (completed) return
            completed = true
            // Unregisters the listener and removes the pending timeout before reporting, so no
            // later update or timeout reaches this request.
            cancelLocationRequest(context)
            callback(location, error)
        }

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                finish(convertLocation(location), null)
            }

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Android")
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
        }

        // Stored before registration so cancelLocationRequest can remove it even if registration
        // is cut short by an exception.
        activeListener = listener

        try {
            val providers = locationManager.getProviders(true)
            // GPS is preferred over network when both are enabled; any other enabled provider,
            // such as passive, is ignored.
            val targetProvider = when {
                providers.contains(android.location.LocationManager.GPS_PROVIDER) -> android.location.LocationManager.GPS_PROVIDER
                providers.contains(android.location.LocationManager.NETWORK_PROVIDER) -> android.location.LocationManager.NETWORK_PROVIDER
                else -> null
            }

            if (targetProvider == null) {
                finish(null, "No hay proveedores GPS disponibles")
                return
            }

            // Asks for updates every 1000 ms with no minimum distance, delivered on the main
            // looper; only the first update is used because finish then unregisters the listener.
            locationManager.requestLocationUpdates(
                targetProvider,
                1000,
                0f,
                listener,
                Looper.getMainLooper()
            )

            // Timeout de seguridad de 30 segundos
            handler.postDelayed({
                // Repeats the guard in finish; this task runs only if no fix arrived within 30 000
                // ms, because a successful finish removes it from the handler.
                if (!completed) {
                    finish(null, "No se pudo obtener la ubicación. Inténtalo nuevamente.")
                }
            }, 30_000)
            
        } catch (e: SecurityException) {
            // Caught before the general case so a permission revoked between the check and the
            // request gets its own message.
            finish(null, "Permiso GPS denegado")
        } catch (e: Exception) {
            finish(null, "Error de ubicación: ${e.message}")
        }
    }

    /**
     * Helper para verificar permisos
     */
    fun hasPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }
    
    /**
     * The listener of the pending getCurrentLocation request, or null when none is pending.
     */
    private var activeListener: LocationListener? = null

    fun cancelLocationRequest(context: Context) {
        // Clears every task on the shared handler, which here means the timeout of the pending
        // request.
        handler.removeCallbacksAndMessages(null)
        activeListener?.let { listener ->
            try {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                // Failures while unregistering are swallowed; the field is cleared afterwards
                // regardless.
                locationManager.removeUpdates(listener)
            } catch (_: Exception) {
            }
        }
        activeListener = null
    }

    /**
     * Convierte android.location.Location a nuestro modelo LocationData
     */
    fun convertLocation(location: Location): LocationData {
        return LocationData(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            altitude = location.altitude,
            provider = location.provider ?: "unknown"
        )
    }
    
    /**
     * Obtiene la URL de Maps
     */
    fun getMapsUrl(location: LocationData): String {
        // Builds a map query from the raw coordinates in Double's default string form, with no
        // rounding.
        return "https://www.google.com/maps?q=${location.latitude},${location.longitude}"
    }
    
    /**
     * Calcula distancia entre dos ubicaciones
     */
    fun calculateDistance(first: LocationData, second: LocationData): Float {
        val results = FloatArray(1)
        // distanceBetween writes the distance in meters into results[0]; a one-element array
        // requests no bearings.
        Location.distanceBetween(
            first.latitude, first.longitude,
            second.latitude, second.longitude,
            results
        )
        return results[0]
    }
}
