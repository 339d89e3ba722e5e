package com.zalnonia.pro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's use of the managers: store the printer, connect to it, print a ticket. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun printTicket() = runBlocking {
        // The host's part: the app's context, Bluetooth permission granted and Bluetooth on.
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

        AppSettingsManager.setPrinterAddress(context, "00:11:22:33:44:55")
        AppSettingsManager.setPaperWidth(context, 58)

        BluetoothPrinterManager.connectByMac(context, AppSettingsManager.getPrinterAddress(context)!!)
        BluetoothPrinterManager.printText("Ticket #1  total 12.50")
        BluetoothPrinterManager.feed(3)

        println("Connected to: ${BluetoothPrinterManager.getConnectedDeviceAddress()}")
        println("Bluetooth: ${BluetoothPermissionManager.getStatus(context)}")
        println("Paper width: ${AppSettingsManager.getPaperWidth(context)} mm")
        BluetoothPrinterManager.disconnect()
    }
}
