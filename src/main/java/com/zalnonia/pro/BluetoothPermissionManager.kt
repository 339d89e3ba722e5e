/*
 * Works out which runtime permissions Bluetooth use needs on the running Android version, and
 * combines them with adapter presence and on/off state into yes/no checks and a status message.
 * requiredPermissions feeds hasPermissions, which canConnect, canDiscover, isEnabled and getStatus
 * build on. getAdapter underlies isSupported and isEnabled. Every check re-queries the system each
 * time and keeps no state.
 */
package com.zalnonia.pro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object BluetoothPermissionManager {

    fun requiredPermissions(needsDiscovery: Boolean = false): Array<String> {
        // From Android 12 on, connecting needs BLUETOOTH_CONNECT, and discovery also needs
        // BLUETOOTH_SCAN.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (needsDiscovery) {
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            } else {
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            }
        } else {
            // Before Android 12, discovery needs location access
            if (needsDiscovery) {
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            } else {
                // With an empty array, all in hasPermissions returns true, so on older versions
                // plain connecting needs no runtime grant.
                arrayOf()
            }
        }
    }

    fun hasPermissions(
        context: Context,
        needsDiscovery: Boolean = false
    ): Boolean {
        return requiredPermissions(needsDiscovery).all { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun getAdapter(context: Context): BluetoothAdapter? {
        // The safe cast yields null when the service is missing, which isSupported reads as no
        // Bluetooth.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return bluetoothManager?.adapter
    }

    fun isSupported(context: Context): Boolean {
        return getAdapter(context) != null
    }

    fun isEnabled(context: Context): Boolean {
        val adapter = getAdapter(context) ?: return false

        return try {
            // From Android 12 on, reading isEnabled requires BLUETOOTH_CONNECT, so a missing grant
            // reports disabled instead of reading the adapter. The catch covers a
            // SecurityException raised anyway.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !hasPermissions(context)
            ) {
                false
            } else {
                adapter.isEnabled
            }
        } catch (e: SecurityException) {
            false
        }
    }

    fun canConnect(context: Context): Boolean {
        return isSupported(context) &&
            isEnabled(context) &&
            hasPermissions(context)
    }

    fun canDiscover(context: Context): Boolean {
        return isSupported(context) &&
            isEnabled(context) &&
            hasPermissions(context, true)
    }

    fun getStatus(context: Context): String {
        // Permissions are checked before the enabled state because isEnabled returns false without
        // the grant on Android 12 and later. Checking it first would wrongly report Bluetooth as
        // off.
        return when {
            !isSupported(context) ->
                "Este dispositivo no tiene Bluetooth"

            !hasPermissions(context) ->
                "Falta conceder permiso Bluetooth"

            !isEnabled(context) ->
                "Bluetooth está desactivado"

            else ->
                "Bluetooth disponible"
        }
    }
}
