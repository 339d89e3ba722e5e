/*
 * Tests the app's LocationManager (Android's class is imported here as AndroidLocationManager)
 * through the shadow of the system location service. record appends each callback as a (data,
 * error) pair to results, so a test can assert the whole sequence of answers at once. Tests switch
 * providers and inject fixes through the shadow, and idleFor advances the main looper to reach
 * timeouts. The @After cancel removes any request still registered, so listeners and pending
 * timeouts do not carry over to the next test.
 */
package com.zalnonia.pro

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.Location
import android.location.LocationManager as AndroidLocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import com.zalnonia.pro.LocationManager.LocationData
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val device = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as AndroidLocationManager)
    private val results = mutableListOf<Pair<LocationData?, String?>>()
    private val record: (LocationData?, String?) -> Unit = { data, error -> results += data to error }

    private fun providers(gps: Boolean, network: Boolean) {
        device.setProviderEnabled(GPS_PROVIDER, gps)
        device.setProviderEnabled(NETWORK_PROVIDER, network)
    }

    /**
     * Accuracy 5 and altitude 25 are fixed, so an expected LocationData differs only in its
     * coordinates and provider; time defaults to 0.
     */
    private fun fix(provider: String?, latitude: Double, longitude: Double, time: Long = 0) = Location(provider).apply {
        this.latitude = latitude
        this.longitude = longitude
        this.time = time
        accuracy = 5f
        altitude = 25.0
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @After
    fun cancel() {
        LocationManager.cancelLocationRequest(context)
    }

    @Test
    fun availableWithGpsOrNetworkAndPermissionWithFineOrCoarse() {
        providers(gps = true, network = false)
        assertTrue(LocationManager.isAvailable(context))
        providers(gps = false, network = true)
        assertTrue(LocationManager.isAvailable(context))
        providers(gps = false, network = false)
        assertFalse(LocationManager.isAvailable(context))

        // Either coarse or fine permission is enough. Coarse is denied again before fine is
        // granted, so the last check depends on fine alone.
        assertFalse(LocationManager.hasPermission(context))
        shadowOf(context).grantPermissions(ACCESS_COARSE_LOCATION)
        assertTrue(LocationManager.hasPermission(context))
        shadowOf(context).denyPermissions(ACCESS_COARSE_LOCATION)
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        assertTrue(LocationManager.hasPermission(context))
    }

    @Test
    fun lastLocationIsTheNewestFix() {
        providers(gps = true, network = true)
        // The first call has no permission and the second has coarse permission but no stored fix;
        // each one calls back once with its own error.
        LocationManager.getLastLocation(context, record)
        shadowOf(context).grantPermissions(ACCESS_COARSE_LOCATION)
        LocationManager.getLastLocation(context, record)

        device.setLastKnownLocation(GPS_PROVIDER, fix("gps", -34.60, -58.38, time = 1_000))
        // The network fix is newer (2 000 against 1 000), so it is the one expected even though
        // GPS is also enabled.
        device.setLastKnownLocation(NETWORK_PROVIDER, fix("network", -34.90, -56.16, time = 2_000))
        LocationManager.getLastLocation(context, record)

        assertEquals(
            listOf(
                null to "No tienes permisos de ubicación",
                null to "No hay una ubicación conocida disponible",
                LocationData(-34.90, -56.16, 5f, 25.0, "network") to null
            ),
            results
        )
    }

    @Test
    fun currentLocationTakesTheFirstGpsFix() {
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        providers(gps = true, network = true)
        LocationManager.getCurrentLocation(context, record)
        // With both providers enabled, only GPS gets a listener.
        assertEquals(1, device.getLocationUpdateListeners(GPS_PROVIDER).size)
        assertTrue(device.getLocationUpdateListeners(NETWORK_PROVIDER).isEmpty())

        device.simulateLocation(fix("gps", -34.60, -58.38))
        // The second fix comes after the first one has already answered and is not reported.
        // Idling past 30 s shows that no timeout fires afterwards, and all listeners are gone.
        device.simulateLocation(fix("gps", -34.61, -58.39))
        idleFor(31)

        assertEquals(listOf(LocationData(-34.60, -58.38, 5f, 25.0, "gps") to null), results)
        assertTrue(device.locationUpdateListeners.isEmpty())
    }

    @Test
    fun currentLocationTimesOutAfter30Seconds() {
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        providers(gps = false, network = true)
        LocationManager.getCurrentLocation(context, record)
        // With GPS off, the request listens on the network provider instead.
        assertEquals(1, device.getLocationUpdateListeners(NETWORK_PROVIDER).size)

        // Nothing is reported at 29 s and the error arrives at 30 s; the further 60 s shows that
        // it fires only once.
        idleFor(29)
        assertTrue(results.isEmpty())
        idleFor(1)
        idleFor(60)
        assertEquals(listOf(null to "No se pudo obtener la ubicación. Inténtalo nuevamente."), results)
        assertTrue(device.locationUpdateListeners.isEmpty())
    }

    @Test
    fun currentLocationMessagesAndCancel() {
        providers(gps = false, network = false)
        LocationManager.getCurrentLocation(context, record)
        // With no permission, the permission message comes back even though the providers are also
        // off. Once coarse is granted, the provider message follows.
        shadowOf(context).grantPermissions(ACCESS_COARSE_LOCATION)
        LocationManager.getCurrentLocation(context, record)
        assertEquals(
            listOf(null to "Debes conceder permisos de ubicación", null to "Activa el GPS o la ubicación del dispositivo"),
            results
        )

        results.clear()
        providers(gps = true, network = false)
        LocationManager.getCurrentLocation(context, record)
        // Cancelling removes the listener and the pending timeout, so no callback arrives 31 s
        // later.
        LocationManager.cancelLocationRequest(context)
        assertTrue(device.locationUpdateListeners.isEmpty())
        idleFor(31)
        assertTrue(results.isEmpty())
    }

    @Test
    fun helpersConvertLinkAndMeasure() {
        assertEquals(LocationData(-34.60, -58.38, 5f, 25.0, "gps"), LocationManager.convertLocation(fix("gps", -34.60, -58.38)))
        // A null provider is mapped to "unknown".
        assertEquals("unknown", LocationManager.convertLocation(fix(null, 0.0, 0.0)).provider)

        val here = LocationData(-34.6, -58.38, 5f, 0.0, "gps")
        // The link carries latitude, then longitude, written as -34.6,-58.38.
        assertEquals("https://www.google.com/maps?q=-34.6,-58.38", LocationManager.getMapsUrl(here))

        val origin = LocationData(0.0, 0.0, 0f, 0.0, "gps")
        val oneDegreeEast = LocationData(0.0, 1.0, 0f, 0.0, "gps")
        // One degree of longitude at the equator is about 111 319.5 m, and the test accepts
        // results within 1 m of that.
        assertEquals(111_319.5f, LocationManager.calculateDistance(origin, oneDegreeEast), 1f)
    }
}
