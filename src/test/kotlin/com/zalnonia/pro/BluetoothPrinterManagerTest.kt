/*
 * Drives BluetoothPrinterManager through Robolectric's Bluetooth shadows: listing bonded devices,
 * connecting by MAC and writing to the printer socket. grantAndEnable has to run before any call
 * that should reach the adapter. The manager keeps its connection between calls, so the @After
 * disconnect makes sure no test starts out connected. printerSocket returns the socket the manager
 * will get, which lets a test close it or read from its sink before connecting.
 */
package com.zalnonia.pro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val mac = "00:11:22:33:44:55"

    private fun grantAndEnable() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /** The printer's socket: Robolectric hands out one socket for every RFCOMM request. */
    private fun printerSocket(): BluetoothSocket =
        adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    @After
    fun disconnect() = runBlocking {
        BluetoothPrinterManager.disconnect()
    }

    @Test
    fun pairedPrintersAreSortedByName() {
        // Without BLUETOOTH_CONNECT, the listing throws SecurityException rather than returning an
        // empty list.
        assertThrows(SecurityException::class.java) { BluetoothPrinterManager.getPairedPrinters(context) }
        grantAndEnable()
        // The index gives addresses ending in 0, 1 and 2. The third device has a null name and is
        // expected first, so a null name sorts ahead of any text.
        val devices = listOf("Zebra ZQ", "Alpha 58", null).mapIndexed { i, name ->
            adapter.getRemoteDevice("00:00:00:00:00:0$i").also { shadowOf(it).setName(name) }
        }
        shadowOf(adapter).setBondedDevices(devices.toSet())

        assertEquals(listOf(null, "Alpha 58", "Zebra ZQ"), BluetoothPrinterManager.getPairedPrinters(context).map { it.name })

        // With the adapter off, the listing fails with IOException, which is a separate case from
        // the permission failure.
        shadowOf(adapter).setEnabled(false)
        assertThrows(IOException::class.java) { BluetoothPrinterManager.getPairedPrinters(context) }
    }

    @Test
    fun connectByMacReportsTheDeviceUntilDisconnect() = runBlocking {
        grantAndEnable()
        shadowOf(adapter.getRemoteDevice(mac)).setName("PT-210")

        assertTrue(BluetoothPrinterManager.connectByMac(context, mac))
        assertTrue(BluetoothPrinterManager.isConnected())
        assertEquals("PT-210", BluetoothPrinterManager.getConnectedDeviceName())
        assertEquals(mac, BluetoothPrinterManager.getConnectedDeviceAddress())

        BluetoothPrinterManager.disconnect()
        assertFalse(BluetoothPrinterManager.isConnected())
        assertNull(BluetoothPrinterManager.getConnectedDeviceName())
        assertNull(BluetoothPrinterManager.getConnectedDeviceAddress())
    }

    @Test
    fun failedConnectLeavesNothingConnected() = runBlocking {
        grantAndEnable()
        // The socket is closed before connectByMac runs, so the connect attempt on it throws.
        printerSocket().close() // a closed socket fails to connect

        assertThrows(IOException::class.java) { runBlocking { BluetoothPrinterManager.connectByMac(context, mac) } }
        assertFalse(BluetoothPrinterManager.isConnected())
        assertNull(BluetoothPrinterManager.getConnectedDeviceAddress())
    }

    @Test
    fun printSendsTheExactBytes() = runBlocking {
        // Printing before any connection throws IOException.
        assertThrows(IOException::class.java) { runBlocking { BluetoothPrinterManager.printText("nada") } }
        grantAndEnable()
        // The sink is taken before connecting and receives every byte the manager writes to the
        // socket.
        val sink = shadowOf(printerSocket()).outputStreamSink
        BluetoothPrinterManager.connectByMac(context, mac)

        BluetoothPrinterManager.printText("Total: 12,50 €")
        BluetoothPrinterManager.feed(0)
        BluetoothPrinterManager.feed(25)
        BluetoothPrinterManager.printRaw(byteArrayOf(0x1B, 0x40))

        // printText's output ends in two newlines, and the € takes several bytes in UTF-8. The
        // feed count lands as the third byte and is held to 1..10: feed(0) sends 1 and feed(25)
        // sends 10. printRaw passes its bytes through unchanged.
        val expected = "Total: 12,50 €\n\n".toByteArray(Charsets.UTF_8) +
            byteArrayOf(0x1B, 0x64, 1) + byteArrayOf(0x1B, 0x64, 10) + byteArrayOf(0x1B, 0x40)
        assertArrayEquals(expected, sink.readNBytes(expected.size))
        // Nothing beyond the expected bytes was written.
        assertEquals(0, sink.available())
    }
}
