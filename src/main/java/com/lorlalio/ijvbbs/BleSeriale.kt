/*
 * Carries raw bytes both ways over a Bluetooth LE GATT link and never looks inside them. apri
 * starts the connection, and the callbacks then run a fixed chain: connect, discover services,
 * enable notifications through a descriptor write, request a larger MTU, then pronto marks the
 * link open and reports it through stato. Notifications are copied and passed to ricevi. scrivi
 * cuts outgoing data into chunks and sends one at a time, blocking on the semaphore until
 * onCharacteristicWrite or a disconnect releases it. Main-looper timers give up on a silent
 * connect, retry discovery once and carry on if no MTU reply arrives; the companion handles
 * permissions and a name-prefix scan.
 */
package com.lorlalio.ijvbbs

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Corridoio seriale su Bluetooth LE: porta i byte dalla radio a questa parte
 * e di nuovo su, senza sapere nulla del protocollo che ci passa dentro.
 */
class BleSeriale(
    private val ctx: Context,
    /** Indirizzo MAC della radio. */
    val indirizzo: String,
    /** Arrivano i byte letti dalla radio. */
    private val ricevi: (ByteArray) -> Unit,
    /** Cambia lo stato: collegato o no, con un motivo leggibile. */
    private val stato: (Boolean, String) -> Unit
) {
    /**
     * Identifies the current connection; timers and callbacks compare against it, so ones left
     * over from an earlier connection do nothing.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var car: BluetoothGattCharacteristic? = null
    /**
     * Starts at the payload of the default 23-byte MTU and is raised by onMtuChanged, for example
     * MTU 247 gives 244, capped to 128.
     */
    private var pezzo = 20 // quanto sta in una scrittura, MTU negoziata meno 3
    @Volatile var aperto = false
        private set

    // Una scrittura alla volta, e si aspetta che Android abbia finito prima di
    // darne un'altra.
    private val scritto = Semaphore(0)
    /**
     * Cleared by scrivi before each chunk and set by onCharacteristicWrite just before it releases
     * scritto, so a wait woken by a disconnect or chiudi reads as a failure.
     */
    @Volatile private var esitoScrittura = true
    /**
     * Set by chiudi so that the disconnect it causes is not reported through stato, and so that no
     * later step reopens the link.
     */
    @Volatile private var chiuso = false
    private val unoAllaVolta = Any()

    private val cb = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, esito: Int, nuovo: Int) {
            if (nuovo == BluetoothProfile.STATE_CONNECTED && esito == BluetoothGatt.GATT_SUCCESS) {
                // Un collegamento più svelto.
                runCatching { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
                cercaServizi(g, true)
            } else {
                // A late callback from an older connection only closes that one, so it cannot
                // clear or report on a newer one.
                if (gatt != g) { runCatching { g.close() }; return }
                // Read before clearing, so the message can tell a dropped working link from an
                // attempt that never completed.
                val eraAperto = aperto
                aperto = false
                runCatching { g.close() }
                // Cleared only if it is still the current connection, so a late callback from an
                // older connection cannot drop a newer one.
                if (gatt == g) gatt = null
                if (!chiuso) {
                    stato(false, if (eraAperto) "Bluetooth disconnected"
                                 else "Bluetooth connection failed (" + esito + ")")
                }
                // Wakes a writer blocked in scrivi instead of leaving it to wait out its 3
                // seconds.
                scritto.release() // che nessuno aspetti sul morto
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, esito: Int) {
            // Si cercano caratteristiche, non servizi: prima nel servizio
            // seriale, se c'è, poi in tutti gli altri.
            val servizi = listOfNotNull(g.getService(SERVIZIO)) + g.services
            // The serial service comes first in the list, so its characteristics win over
            // same-UUID ones elsewhere; seeing that service twice does no harm.
            val scrivi = servizi.firstNotNullOfOrNull { it.getCharacteristic(SCRIVI) }
            val notifica = servizi.firstNotNullOfOrNull { it.getCharacteristic(NOTIFICA) }
            if (scrivi == null || notifica == null) {
                stato(false, "not an IJV radio (no serial service)")
                chiudi(); return
            }
            car = scrivi
            g.setCharacteristicNotification(notifica, true)
            // A null result means the notify characteristic has no CCCD, and then the code goes
            // straight to the MTU step. Otherwise acceso only says the write was queued, and its
            // result arrives in onDescriptorWrite.
            val acceso = notifica.getDescriptor(CCCD)?.let { d ->
                runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION")
                        g.writeDescriptor(d)
                    }
                }.getOrDefault(false)
            } ?: run {
                chiediMtu(g); return
            }
            if (!acceso) { stato(false, "Bluetooth notifications not started"); chiudi() }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, esito: Int) {
            // Once notifications are confirmed the chain moves on to the MTU request; a refusal
            // ends the connection.
            if (esito != BluetoothGatt.GATT_SUCCESS) {
                stato(false, "Bluetooth notifications refused ($esito)")
                chiudi(); return
            }
            chiediMtu(g)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, esito: Int) {
            // A failed MTU exchange keeps the current chunk size; an MTU of 100 gives 97, and
            // anything at or below 23 gives 20. pronto runs either way.
            if (esito == BluetoothGatt.GATT_SUCCESS) pezzo = (mtu - 3).coerceIn(20, PEZZO_MAX)
            pronto()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, esito: Int) {
            esitoScrittura = esito == BluetoothGatt.GATT_SUCCESS
            scritto.release()
        }

        @Deprecated("Android 12 e prima")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Both overloads copy the bytes before handing them over and drop empty notifications.
            c.value?.takeIf { it.isNotEmpty() }?.let { ricevi(it.copyOf()) }
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, valore: ByteArray) {
            if (valore.isNotEmpty()) ricevi(valore.copyOf())
        }
    }

    /**
     * Returns at once; the outcome arrives later through stato.
     */
    fun apri() {
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val dev = try { mgr?.adapter?.getRemoteDevice(indirizzo) } catch (e: Exception) { null }
        if (dev == null) { stato(false, "Bluetooth device not found"); return }
        // Reset here so callbacks from this new attempt report their status again.
        chiuso = false
        val g = try {
            dev.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) { null }
        if (g == null) { stato(false, "Bluetooth connection not started (off or no permission)"); return }
        gatt = g
        // Se la radio non risponde in tempo, si rinuncia.
        Handler(Looper.getMainLooper()).postDelayed({ scaduto(g) }, TEMPO_COLLEGAMENTO_MS)
    }

    /**
     * Runs 10 seconds after apri and does nothing if the link opened, was closed, or a later apri
     * replaced gatt.
     */
    @Synchronized private fun scaduto(g: BluetoothGatt) {
        if (gatt == g && !aperto && !chiuso) {
            stato(false, "Bluetooth: no answer from the radio")
            chiudi()
        }
    }

    // Se la ricerca dei servizi non parte, si riprova una volta sola.
    private fun cercaServizi(g: BluetoothGatt, ancora: Boolean) {
        // A retry that is still pending stops here if the connection changed or was closed in the
        // meantime.
        if (gatt != g || chiuso) return
        if (runCatching { g.discoverServices() }.getOrDefault(false)) return
        // The first failure retries after 500 ms with ancora false; a second failure closes the
        // connection.
        if (ancora) {
            Handler(Looper.getMainLooper()).postDelayed({ cercaServizi(g, false) }, 500)
        } else {
            stato(false, "Bluetooth: service search not started")
            chiudi()
        }
    }

    @Throws(InterruptedException::class)
    fun scrivi(dati: ByteArray): Boolean {
        // The lock makes concurrent callers take turns, so chunks from different calls never
        // interleave.
        return synchronized(unoAllaVolta) {
            var i = 0
            while (i < dati.size) {
                // Read again for every chunk, so a close between chunks ends the loop with false.
                val g = gatt ?: return false
                val c = car ?: return false
                if (!aperto) return false
                // Takes at most pezzo bytes, and never more than PEZZO_MAX or what is left; for 50
                // bytes with pezzo 20 the chunks are 20, 20 and 10.
                val tocca = dati.copyOfRange(i, min(i + pezzo, min(PEZZO_MAX, dati.size - i) + i))
                // Drops releases left over from earlier events, such as a callback arriving after
                // a timeout, so the wait below is for this chunk's callback.
                scritto.drainPermits()
                esitoScrittura = false
                // Uses acknowledged writes when the characteristic allows them, otherwise writes
                // without response.
                val tipo = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                val partita = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeCharacteristic(c, tocca, tipo) == BluetoothStatusCodes.SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        run { c.writeType = tipo; c.value = tocca; g.writeCharacteristic(c) }
                    }
                } catch (e: Exception) { false }
                if (!partita) return false
                // A timeout or a failed status abandons the rest and returns false; earlier chunks
                // may already have been sent.
                if (!scritto.tryAcquire(3, TimeUnit.SECONDS) || !esitoScrittura) return false
                i += tocca.size
            }
            true
        }
    }

    /**
     * chiuso is set first so the disconnect callback stays silent, and gatt is cleared so pending
     * timers see a different connection.
     */
    fun chiudi() {
        chiuso = true; aperto = false
        scritto.release()
        val g = gatt; gatt = null; car = null
        g?.let {
            runCatching { it.disconnect() }
            // Si chiude dopo un secondo, lasciando ad Android il tempo di staccare.
            Handler(Looper.getMainLooper()).postDelayed({ runCatching { it.close() } }, 1000)
        }
    }

    // Un MTU più grande evita di tagliare a pezzi ogni trama. La radio può
    // anche non rispondere: allora si va avanti con quello che c'è.
    private fun chiediMtu(g: BluetoothGatt) {
        // If the MTU request cannot even be issued, the link opens straight away with the current
        // chunk size.
        val partita = runCatching { g.requestMtu(247) }.getOrDefault(false)
        if (!partita) { pronto(); return }
        // If onMtuChanged does not arrive within 2 seconds, the link opens anyway; pronto ignores
        // the second call.
        Handler(Looper.getMainLooper()).postDelayed({ if (gatt == g) pronto() }, 2000)
    }

    /**
     * Synchronized and guarded so the MTU callback and the fallback timer together report
     * connected only once, and never after chiudi.
     */
    @Synchronized private fun pronto() {
        if (aperto || chiuso) return
        aperto = true
        stato(true, "Bluetooth connected")
    }

    companion object {
        const val PREFISSO = "IJV"   // del nome annunciato dalla radio
        /**
         * Upper bound on chunk size, used both for pezzo and in scrivi.
         */
        const val PEZZO_MAX = 128
        const val TEMPO_COLLEGAMENTO_MS = 10_000L

        // Servizio e caratteristiche della seriale.
        val SERVIZIO: UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")
        val SCRIVI: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        val NOTIFICA: UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * On API 31 and later the scan and connect permissions are required; earlier versions need
         * fine location for scanning.
         */
        fun permessi(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        /**
         * True only if every permission from permessi is granted.
         */
        fun permessiDati(ctx: Context): Boolean =
            permessi().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

        /**
         * False when there is no BluetoothManager or no adapter.
         */
        fun acceso(ctx: Context): Boolean =
            (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter?.isEnabled == true

        /**
         * Cerca per [ms] millisecondi le radio il cui nome annunciato comincia
         * con [PREFISSO]; ritorna la funzione che ferma la ricerca prima.
         */
        fun cerca(ctx: Context, ms: Long,
                  trovato: (nome: String, indirizzo: String) -> Unit,
                  fine: () -> Unit): () -> Unit {
            val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val sc = mgr?.adapter?.bluetoothLeScanner
            val mano = Handler(Looper.getMainLooper())
            // With no scanner, fine is still posted and the returned stopper does nothing.
            if (sc == null) { mano.post { fine() }; return {} }
            // Deduplicates by address, because a scan reports the same radio many times.
            val visti = HashSet<String>()
            val cb = object : ScanCallback() {
                override fun onScanResult(tipo: Int, r: ScanResult) {
                    // Prefers the advertised name and falls back to the device's name; results
                    // with no name at all are skipped.
                    val nome = r.scanRecord?.deviceName
                        ?: runCatching { r.device.name }.getOrNull() ?: return
                    if (!nome.startsWith(PREFISSO, ignoreCase = true)) return
                    val indirizzo = r.device.address
                    if (visti.add(indirizzo)) {
                        mano.post { trovato(nome, indirizzo) }
                    }
                }
            }
            // Makes the stopper idempotent, so stopScan and fine happen once whether the caller or
            // the timer runs it first.
            var finita = false
            val ferma = {
                if (!finita) {
                    finita = true
                    runCatching { sc.stopScan(cb) }
                    mano.post { fine() }
                }
            }
            try {
                // A null filter list scans everything; the name prefix is checked in the callback.
                sc.startScan(null, ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
            } catch (e: Exception) { finita = true; mano.post { fine() }; return {} }
            // Stops the scan by itself after ms milliseconds unless the caller stops it earlier.
            mano.postDelayed({ ferma() }, ms)
            return ferma
        }
    }
}
