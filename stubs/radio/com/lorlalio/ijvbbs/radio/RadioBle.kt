/*
 * Stand-in for the radio modem on Bluetooth LE (a device, not rebuilt), played through
 * Robolectric's Bluetooth shadows. It advertises as "IJV-BLE" to a scan and offers the serial
 * service (0000ff12: write fff2, notify fff3 with its CCCD); it answers the GATT chain (connect,
 * services, notifications, MTU up to mtu), says who it is ("IJV <MHz>") on the 0x12 byte that
 * stands for DTR, sends the lines given to manda as notifications, and keeps what the app writes:
 * every write in scritture, the text lines in ricevute. cadi drops the link. Its shadow is named
 * in robolectric.properties.
 */
package com.lorlalio.ijvbbs.radio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lorlalio.ijvbbs.BleSeriale
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadow.api.Shadow
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

object RadioBle {
    const val NOME = "IJV-BLE"
    const val INDIRIZZO = "00:11:22:33:44:55"
    var frequenza = "144.800"
    /** L'MTU più grande che la radio accetta. */
    @Volatile var mtu = 247
    val ricevute: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val scritture: MutableList<ByteArray> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var gatt: BluetoothGatt? = null
        private set
    private val riga = StringBuilder()
    private val daMandare = LinkedBlockingQueue<ByteArray>()
    @Volatile private var notifica: BluetoothGattCharacteristic? = null

    init {
        thread(isDaemon = true, name = "radio-ble") {
            while (true) {
                val dati = daMandare.take()
                val g = gatt ?: continue
                val notifica = notifica ?: continue
                for (i in dati.indices step 20)
                    Shadow.extract<ShadowBluetoothGatt>(g).gattCallback?.onCharacteristicChanged(
                        g, notifica, dati.copyOfRange(i, minOf(dati.size, i + 20)))
            }
        }
    }

    private fun adattatore(ctx: Context): BluetoothAdapter =
        ctx.getSystemService(BluetoothManager::class.java)!!.adapter

    /** Il Bluetooth del telefono acceso e la radio accesa, pronta a farsi trovare. */
    fun accendi(ctx: Context) {
        ricevute.clear(); scritture.clear(); daMandare.clear(); riga.setLength(0); gatt = null; mtu = 247
        val a = adattatore(ctx)
        shadowOf(a).setEnabled(true)
        val radio = a.getRemoteDevice(INDIRIZZO)
        val annuncio = byteArrayOf((NOME.length + 1).toByte(), 0x09) + NOME.toByteArray()
        shadowOf(a.bluetoothLeScanner).addScanResult(ScanResult(radio, ScanRecord.parseFromBytes(annuncio), -50, 0))
        (Shadow.extract<ShadowBluetoothDevice>(radio)).setGattConnectionInterceptor { g -> collega(g) }
    }

    private fun collega(g: BluetoothGatt) {
        val servizio = BluetoothGattService(BleSeriale.SERVIZIO, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val scrivi = BluetoothGattCharacteristic(BleSeriale.SCRIVI,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notifica = BluetoothGattCharacteristic(BleSeriale.NOTIFICA,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notifica.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        servizio.addCharacteristic(scrivi)
        servizio.addCharacteristic(notifica)
        val ombra = Shadow.extract<ShadowBluetoothGatt>(g)
        ombra.addDiscoverableService(servizio)
        ombra.allowCharacteristicNotification(notifica)
        this.notifica = notifica
        gatt = g
        // La radio risponde poco dopo, come farebbe Android dal suo filo.
        Handler(Looper.getMainLooper()).post { ombra.notifyConnection(INDIRIZZO) }
    }

    /** La radio ha sentito [riga] e la passa all'app. */
    fun manda(riga: String) {
        daMandare.put((riga + "\r\n").toByteArray())
    }

    /** Il collegamento cade, come quando la radio si allontana. */
    fun cadi() {
        gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(INDIRIZZO) }
    }

    private fun scritto(dati: ByteArray) {
        scritture.add(dati.copyOf())
        for (b in dati) when (b.toInt()) {
            0x12 -> manda("IJV $frequenza")   // il DTR: la radio riparte e dice chi è
            '\n'.code -> { ricevute.add(riga.toString()); riga.setLength(0) }
            '\r'.code -> {}
            else -> riga.append(b.toInt().toChar())
        }
    }

    @Implements(BluetoothGatt::class)
    class Gatt : ShadowBluetoothGatt() {
        @RealObject lateinit var vera: BluetoothGatt

        @Implementation
        override fun requestMtu(richiesto: Int): Boolean {
            gattCallback?.onMtuChanged(vera, minOf(richiesto, mtu), BluetoothGatt.GATT_SUCCESS) ?: return false
            return true
        }

        @Implementation
        override fun writeCharacteristic(c: BluetoothGattCharacteristic, valore: ByteArray, tipo: Int): Int {
            if (vera === gatt && c.uuid == BleSeriale.SCRIVI) scritto(valore)
            return super.writeCharacteristic(c, valore, tipo)
        }
    }
}
