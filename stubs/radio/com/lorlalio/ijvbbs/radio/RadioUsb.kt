/*
 * Stand-in for the radio modem on the USB cable (a device, not rebuilt), played through
 * Robolectric's USB shadows. It shows up as a CDC-ACM serial device (0403:6001); when the app
 * raises DTR it says who it is ("IJV 144.800"), then it hands the app the TNC2 lines given to
 * manda and keeps every line the app sends in ricevute. A permission request is kept until
 * concediPermesso answers it, as the system dialog would. Its serial side talks at 9600 baud only,
 * and each interface is held by one connection at a time, as on a phone. Its shadows are named in
 * robolectric.properties.
 */
package com.lorlalio.ijvbbs.radio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

object RadioUsb {

    var frequenza = "144.800"
    /** Le righe che l'app ha mandato alla radio. */
    val ricevute: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var richiesta: PendingIntent? = null
        private set
    @Volatile private var connessione: UsbDeviceConnection? = null
    private val daMandare = LinkedBlockingQueue<ByteArray>()
    /** Le interfacce prese, e da quale connessione. */
    private val prese = java.util.concurrent.ConcurrentHashMap<Int, UsbDeviceConnection>()

    val dispositivo: UsbDevice by lazy {
        val controllo = UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1)
        controllo.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)))
        val dati = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        dati.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configurazione = UsbConfiguration(1, "IJV", 0x80, 50)
        configurazione.setInterfaces(arrayOf(controllo, dati))
        UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "IJV", "IJV radio", "1.0",
            arrayOf(configurazione), "IJV0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(pacchetto: String?) = "IJV0001"
            })
    }

    init {
        // Un solo filo scrive verso l'app, e resta vivo: la pipe di Robolectric lo vuole.
        thread(isDaemon = true, name = "radio-usb") {
            while (true) {
                val dati = daMandare.take()
                var i = 0
                while (i < dati.size) {
                    val c = connessione ?: break
                    val pezzo = dati.copyOfRange(i, minOf(dati.size, i + 512))
                    try { shadowOf(c).writeIncomingData(pezzo); i += pezzo.size }
                    catch (e: IllegalStateException) { Thread.sleep(20) }   // porta non ancora in ascolto
                }
            }
        }
    }

    fun attacca(ctx: Context, permesso: Boolean) {
        ricevute.clear(); daMandare.clear(); prese.clear(); richiesta = null; connessione = null
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dispositivo, permesso)
    }

    fun stacca(ctx: Context) {
        shadowOf(ctx.getSystemService(UsbManager::class.java)).removeUsbDevice(dispositivo)
        connessione = null
    }

    /** Risponde sì alla richiesta di permesso, come il dialogo di Android. */
    fun concediPermesso(ctx: Context) {
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dispositivo, true)
        richiesta?.send(ctx, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, dispositivo)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        richiesta = null
    }

    /** La radio ha sentito [riga] e la passa all'app. */
    fun manda(riga: String) {
        daMandare.put((riga + "\r\n").toByteArray())
    }

    private fun ascolta(c: UsbDeviceConnection) {
        val uscita = shadowOf(c).outgoingDataStream
        thread(isDaemon = true, name = "radio-usb-ascolta") {
            val riga = StringBuilder()
            while (connessione === c) {
                val b = try { uscita.read() } catch (e: IOException) {
                    // Il filo che scriveva è finito: se ne aspetta un altro.
                    if (e.message == "Pipe closed") break
                    Thread.sleep(20); continue
                }
                if (b < 0) break
                if (b == '\n'.code) { ricevute.add(riga.toString()); riga.setLength(0) }
                else if (b != '\r'.code) riga.append(b.toChar())
            }
        }
    }

    @Implements(UsbManager::class)
    class Gestore : ShadowUsbManager() {
        @Implementation
        override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
            super.openDevice(device).also { if (device == dispositivo) connessione = it }

        @Implementation
        fun requestPermission(device: UsbDevice, pi: PendingIntent) {
            if (device == dispositivo) richiesta = pi
        }
    }

    @Implements(UsbDeviceConnection::class)
    class Collegamento : ShadowUsbDeviceConnection() {
        @RealObject lateinit var vera: UsbDeviceConnection
        private var dtr = false
        private var inAscolto = false

        /** SET_CONTROL_LINE_STATE: al fronte di salita del DTR la radio riparte e dice chi è. */
        @Implementation
        override fun controlTransfer(tipo: Int, richiesta: Int, valore: Int, indice: Int, buffer: ByteArray?,
                                     lunghezza: Int, attesa: Int): Int {
            if (vera === connessione && !inAscolto) { inAscolto = true; ascolta(vera) }
            // SET_LINE_CODING: un'altra velocità che 9600 baud viene rifiutata.
            if (richiesta == 0x20 && buffer != null &&
                java.nio.ByteBuffer.wrap(buffer).order(java.nio.ByteOrder.LITTLE_ENDIAN).int != 9600) return -1
            if (richiesta == 0x22 && vera === connessione) {
                val alto = valore and 1 != 0
                if (alto && !dtr) manda("IJV $frequenza")
                dtr = alto
            }
            return super.controlTransfer(tipo, richiesta, valore, indice, buffer, lunghezza, attesa)
        }

        /** Un'interfaccia già presa da un'altra connessione non si prende. */
        @Implementation
        override fun claimInterface(u: UsbInterface, forza: Boolean): Boolean =
            (prese.putIfAbsent(u.id, vera) ?: vera) === vera && super.claimInterface(u, forza)

        @Implementation
        override fun releaseInterface(u: UsbInterface): Boolean {
            prese.remove(u.id, vera)
            return super.releaseInterface(u)
        }
    }
}
