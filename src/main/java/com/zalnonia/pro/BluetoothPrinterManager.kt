/*
 * Keeps one shared Bluetooth socket to a thermal printer for the whole process. connect or
 * connectByMac opens an RFCOMM socket on the fixed service UUID and stores it with its device, and
 * print and its wrappers write raw bytes to that stored socket. The two volatile fields are set
 * together on success and cleared together by disconnectInternal, which runs before each new
 * connect, when the socket is found closed and after any write error. Callers must connect before
 * printing, or print throws IOException. Blocking socket work runs on Dispatchers.IO.
 */
package com.zalnonia.pro

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manager centralizado para impresoras térmicas Bluetooth.
 * Las impresoras térmicas BT clásicas usan el perfil estándar SPP (Serial Port Profile).
 * UUID fijo: 00001101-0000-1000-8000-00805F9B34FB
 */
object BluetoothPrinterManager {

    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Volatile because connect and print run on IO threads while the getters can be called from
     * any thread.
     */
    @Volatile
    private var bluetoothSocket: BluetoothSocket? = null

    @Volatile
    private var connectedDevice: BluetoothDevice? = null

    // ===== Permisos =====
    fun hasBluetoothPermission(context: Context): Boolean {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so older
        // versions always pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    // ===== Descubrimiento =====
    @SuppressLint("MissingPermission")
    fun getPairedPrinters(context: Context): List<BluetoothDevice> {
        if (!hasBluetoothPermission(context)) {
            throw SecurityException("Permiso Bluetooth no concedido")
        }
        val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IOException("Este dispositivo no tiene Bluetooth")
        if (!adapter.isEnabled) {
            throw IOException("Bluetooth está desactivado")
        }
        // Returns every bonded device, not only printers; devices with a null name sort as "" and
        // come first.
        return adapter.bondedDevices
            .sortedBy { it.name ?: "" }
    }

    // ===== Conexión =====
    @SuppressLint("MissingPermission")
    suspend fun connect(context: Context, device: BluetoothDevice): Boolean = withContext(Dispatchers.IO) {
        if (!hasBluetoothPermission(context)) {
            throw SecurityException("Permiso Bluetooth no concedido")
        }
        // Desconectar previa, por las dudas
        disconnectInternal()

        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IOException("Bluetooth no disponible")
        if (!adapter.isEnabled) {
            throw IOException("Bluetooth está desactivado")
        }
        // Ongoing discovery slows RFCOMM connections, so it is stopped before connecting.
        adapter.cancelDiscovery() // libera recursos

        var socket: BluetoothSocket? = null
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Blocks until the link opens or fails, which is why the whole function runs on
            // Dispatchers.IO.
            socket.connect()
            bluetoothSocket = socket
            connectedDevice = device
            true
        } catch (e: Exception) {
            // Any failure closes the half-open socket and resets state, then rethrows as
            // IOException, so the function returns true or throws and never returns false.
            try { socket?.close() } catch (_: Exception) {}
            bluetoothSocket = null
            connectedDevice = null
            throw IOException("No se pudo conectar con la impresora: ${e.message}", e)
        }
    }

    @SuppressLint("MissingPermission")
    suspend fun connectByMac(context: Context, macAddress: String): Boolean = withContext(Dispatchers.IO) {
        if (!hasBluetoothPermission(context)) {
            throw SecurityException("Permiso Bluetooth no concedido")
        }
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IOException("Bluetooth no disponible")
        // A malformed MAC string makes getRemoteDevice throw IllegalArgumentException, which is
        // not wrapped.
        val device = adapter.getRemoteDevice(macAddress)
        connect(context, device)
    }

    // ===== Impresión =====
    /** Envía bytes crudos a la impresora. Lanza IOException si algo falla. */
    suspend fun print(data: ByteArray) = withContext(Dispatchers.IO) {
        val socket = bluetoothSocket
        if (socket == null) {
            throw IOException("No hay impresora conectada")
        }
        // A stale socket is cleared so that isConnected() and the device getters report nothing
        // afterwards.
        if (!socket.isConnected) {
            disconnectInternal()
            throw IOException("La impresora está desconectada")
        }
        try {
            socket.outputStream.write(data)
            socket.outputStream.flush()
        } catch (e: Exception) {
            // After a failed write, later prints throw "No hay impresora conectada" until connect
            // succeeds again.
            disconnectInternal()
            throw IOException("Error al imprimir: ${e.message}", e)
        }
    }

    /** Envía texto plano con dos saltos de línea al final. */
    suspend fun printText(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // For example, "Hi" is sent as 48 69 0A 0A.
        print(bytes + byteArrayOf(0x0A, 0x0A))
    }

    /** Alias de print(), para mayor claridad cuando se envía código ESC/POS. */
    suspend fun printRaw(data: ByteArray) {
        print(data)
    }

    /** Alimenta papel (ESC d n, entre 1 y 10 líneas). */
    suspend fun feed(lines: Int = 3) {
        // For example, 0 becomes 1 and 25 becomes 10, keeping n within the printer's expected
        // range.
        val safeLines = lines.coerceIn(1, 10)
        val feedBytes = byteArrayOf(0x1B, 0x64, safeLines.toByte())
        print(feedBytes)
    }

    /** Desconecta la impresora. */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        disconnectInternal()
    }

    /**
     * Close errors are ignored because the fields are reset regardless, leaving the manager ready
     * for a new connect.
     */
    private fun disconnectInternal() {
        try { bluetoothSocket?.close() } catch (_: Exception) {}
        bluetoothSocket = null
        connectedDevice = null
    }

    // ===== Getters =====
    fun isConnected(): Boolean = bluetoothSocket?.isConnected == true
    fun getConnectedDeviceName(): String? = connectedDevice?.name
    fun getConnectedDeviceAddress(): String? = connectedDevice?.address
}
