/*
 * Checks which Bluetooth permissions BluetoothPermissionManager asks for and what state it
 * reports. The first test grants permissions one at a time through the Robolectric shadow and also
 * lowers Build.VERSION.SDK_INT to R to get the older permission set. The second walks the status
 * text through missing permission, adapter off, adapter on and no Bluetooth hardware.
 */
package com.zalnonia.pro

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.os.Build
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BluetoothPermissionManagerTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun permissionsFollowTheSdkLevelAndDiscovery() {
        // At the SDK level the test runs on, connecting needs only BLUETOOTH_CONNECT, and
        // discovery adds BLUETOOTH_SCAN after it.
        assertArrayEquals(arrayOf(BLUETOOTH_CONNECT), BluetoothPermissionManager.requiredPermissions())
        assertArrayEquals(
            arrayOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN),
            BluetoothPermissionManager.requiredPermissions(needsDiscovery = true)
        )

        assertFalse(BluetoothPermissionManager.hasPermissions(context))
        shadowOf(context).grantPermissions(BLUETOOTH_CONNECT)
        assertTrue(BluetoothPermissionManager.hasPermissions(context))
        // CONNECT alone passes the plain check but not the discovery check, which also needs SCAN.
        assertFalse(BluetoothPermissionManager.hasPermissions(context, needsDiscovery = true))
        shadowOf(context).grantPermissions(BLUETOOTH_SCAN)
        assertTrue(BluetoothPermissionManager.hasPermissions(context, needsDiscovery = true))

        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is overwritten by reflection; the finally block
        // puts the real value back even if an assertion fails, so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            // On R, connecting needs no runtime permission, and discovery asks for
            // ACCESS_FINE_LOCATION instead of SCAN.
            assertArrayEquals(arrayOf<String>(), BluetoothPermissionManager.requiredPermissions())
            assertArrayEquals(
                arrayOf(ACCESS_FINE_LOCATION),
                BluetoothPermissionManager.requiredPermissions(needsDiscovery = true)
            )
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun statusTellsEachState() {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        assertTrue(BluetoothPermissionManager.isSupported(context))
        // The adapter is on but CONNECT is missing, so the permission message is expected, and
        // isEnabled is false even though the adapter itself is enabled.
        assertEquals("Falta conceder permiso Bluetooth", BluetoothPermissionManager.getStatus(context))
        assertFalse(BluetoothPermissionManager.isEnabled(context))
        assertFalse(BluetoothPermissionManager.canConnect(context))

        shadowOf(context).grantPermissions(BLUETOOTH_CONNECT)
        adapter.setEnabled(false)
        // With CONNECT now granted, the adapter being off is what the status reports, and
        // canConnect is still false.
        assertEquals("Bluetooth está desactivado", BluetoothPermissionManager.getStatus(context))
        assertFalse(BluetoothPermissionManager.canConnect(context))

        adapter.setEnabled(true)
        assertEquals("Bluetooth disponible", BluetoothPermissionManager.getStatus(context))
        assertTrue(BluetoothPermissionManager.isEnabled(context))
        assertTrue(BluetoothPermissionManager.canConnect(context))
        // canConnect needs only CONNECT, while canDiscover stays false until SCAN is granted too.
        assertFalse(BluetoothPermissionManager.canDiscover(context))
        shadowOf(context).grantPermissions(BLUETOOTH_SCAN)
        assertTrue(BluetoothPermissionManager.canDiscover(context))

        // Without Bluetooth hardware the unsupported message is reported, even though permission
        // is granted and the adapter was left enabled.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertFalse(BluetoothPermissionManager.isSupported(context))
        assertEquals("Este dispositivo no tiene Bluetooth", BluetoothPermissionManager.getStatus(context))
    }
}
