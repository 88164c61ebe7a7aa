/*
 * Keeps one shared byte queue that is filled either by a background thread reading the first
 * USB-serial port or by callbacks from a BleSeriale link, so leggi, scrivi and disponibili work
 * the same way over both paths. The choice between USB and Bluetooth, and the chosen radio's
 * address and name, are stored in shared preferences, and apri reads them again on every call.
 * ricorda must run first: until the context is set, the preference and USB methods return empty or
 * false, and apri throws. Bluetooth state changes under lucchettoBt, and each connection attempt
 * carries a giro number so callbacks from a replaced attempt are ignored.
 */
package com.lorlalio.ijvbbs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Il ponte verso la radio, via USB o via Bluetooth: per chi legge e scrive
 * è sempre la stessa coda di byte.
 */
object PonteUsb {

    private lateinit var contesto: Context
    /**
     * Both the USB reader and the Bluetooth callback use offer, so once 65536 bytes are waiting,
     * new bytes are dropped instead of blocking the producer.
     */
    private val coda = LinkedBlockingQueue<Byte>(65536)
    private var porta: UsbSerialPort? = null
    private var ascoltatore: Thread? = null

    @Volatile
    private var ascolta = false

    /* Preferenze: quale via usare e quale radio Bluetooth. */
    private const val PREF = "stazione"
    private const val PREF_SORGENTE = "sorgente" // "usb" o "ble"
    private const val PREF_BT_INDIRIZZO = "bt_indirizzo"
    private const val PREF_BT_NOME = "bt_nome"

    /**
     * Returns the localized text once ricorda has run, and the fallback text before that, so error
     * messages can be built at any time.
     */
    private fun scritta(id: Int, riserva: String): String =
        if (::contesto.isInitialized) contesto.getString(id) else riserva

    /* Istanziato al bisogno. */
    private val cercatore: UsbSerialProber by lazy { UsbSerialProber.getDefaultProber() }

    /**
     * Stores the application context rather than the caller's context.
     */
    fun ricorda(ctx: Context) {
        contesto = ctx.applicationContext
    }

    private fun prefs() =
        if (::contesto.isInitialized) contesto.getSharedPreferences(PREF, Context.MODE_PRIVATE) else null

    /** Via Bluetooth scelta, e con una radio a cui connettersi. */
    fun bluetoothScelto(): Boolean {
        // With no stored source the default is "usb", so Bluetooth counts only when "ble" was
        // saved and an address is also present.
        val p = prefs() ?: return false
        return p.getString(PREF_SORGENTE, "usb") == "ble" &&
                !p.getString(PREF_BT_INDIRIZZO, "").isNullOrEmpty()
    }

    fun nomeBluetooth(): String {
        // If no name was saved, the address is shown instead.
        val p = prefs() ?: return ""
        return p.getString(PREF_BT_NOME, "").orEmpty()
            .ifEmpty { p.getString(PREF_BT_INDIRIZZO, "").orEmpty() }
    }

    fun scegliUsb() {
        prefs()?.edit()?.putString(PREF_SORGENTE, "usb")?.apply()
        // Setting btAttivo to false here also stops any retry that is already scheduled, because
        // the retry checks btAttivo before calling collega.
        spegniBluetooth()
    }

    /**
     * Sceglie la via Bluetooth e la radio da usare; se il servizio è attivo
     * si connette subito.
     */
    fun scegliBluetooth(indirizzo: String, nome: String) {
        prefs()?.edit()
            ?.putString(PREF_SORGENTE, "ble")
            ?.putString(PREF_BT_INDIRIZZO, indirizzo)
            ?.putString(PREF_BT_NOME, nome)
            ?.apply()
        // The old link is stopped and any open USB port is closed before a new link is started,
        // and the new link starts only while ServizioStazione reports it is in service.
        spegniBluetooth()
        if (porta != null) chiudiUsb()
        if (ServizioStazione.inServizio) accendiBluetooth()
    }

    /* ── la via Bluetooth ─────────────────────────────────────────────────── */

    private val mano = Handler(Looper.getMainLooper())
    /**
     * Guards btAttivo, giro, ble and bleSu together, so a check and its update cannot interleave
     * with a callback.
     */
    private val lucchettoBt = Any()

    @Volatile
    private var ble: BleSeriale? = null

    @Volatile
    private var btAttivo = false

    // Si incrementa a ogni tentativo: le richieste di una connessione morta non
    // devono perseguitare quella nuova
    @Volatile
    private var giro = 0

    @Volatile
    private var bleSu = false

    @Volatile
    private var ultimoMotivoBt = ""

    @Volatile
    private var dtrBt = false

    /**
     * The check and set of btAttivo happen under the lock, so repeated calls post only one
     * collega, which then runs on the main looper.
     */
    fun accendiBluetooth() {
        if (!bluetoothScelto()) return
        synchronized(lucchettoBt) {
            if (btAttivo) return
            btAttivo = true
        }
        mano.post { collega() }
    }

    fun spegniBluetooth() {
        val vecchio: BleSeriale?
        synchronized(lucchettoBt) {
            btAttivo = false
            // Bumping giro makes the pending timeout and any late callbacks of the closed link
            // stale.
            giro++
            vecchio = ble
            ble = null
            bleSu = false
        }
        try {
            vecchio?.chiudi()
        } catch (_: Exception) {
        }
    }

    @Volatile
    private var apertaBt = false

    /**
     * Does nothing when there is no context or address, when Bluetooth is off, or when a link
     * object already exists.
     */
    private fun collega() {
        if (!::contesto.isInitialized) return
        val indirizzo = prefs()?.getString(PREF_BT_INDIRIZZO, "").orEmpty()
        if (indirizzo.isEmpty()) return
        val mio: Int
        val b: BleSeriale
        synchronized(lucchettoBt) {
            if (!btAttivo || ble != null) return
            // For example, if giro is 3 this attempt becomes 4. A later spegniBluetooth raises
            // giro to 5, so data from this link is dropped and its statoBt calls return at once.
            mio = ++giro
            b = BleSeriale(
                contesto, indirizzo,
                { dati -> if (apertaBt && mio == giro) for (b2 in dati) coda.offer(b2) },
                { su, motivo -> statoBt(mio, su, motivo) }
            )
            ble = b
        }
        b.apri()
        /* Se dopo 40 secondi la connessione non è ancora su, questo giro si dà per caduto. */
        mano.postDelayed({
            // The timeout fires only for the same attempt and object, and only if the link never
            // reported being up.
            val caduto = synchronized(lucchettoBt) { mio == giro && ble === b && !bleSu }
            if (caduto) statoBt(mio, false, "Bluetooth connection timeout")
        }, 40_000)
    }

    /**
     * An up report only sets bleSu. A down report records the reason, detaches the link and closes
     * it outside the lock, then schedules collega again after 5 seconds.
     */
    private fun statoBt(mio: Int, su: Boolean, motivo: String) {
        val vecchio: BleSeriale?
        synchronized(lucchettoBt) {
            if (mio != giro) return // di un giro già passato
            if (su) {
                bleSu = true
                return
            }
            bleSu = false
            ultimoMotivoBt = motivo
            vecchio = ble
            ble = null
        }
        try {
            vecchio?.chiudi()
        } catch (_: Exception) {
        }
        /* Dopo una pausa si riprova, se il Bluetooth è ancora attivo. */
        mano.postDelayed({ if (btAttivo) collega() }, RIPROVA_MS)
    }

    private fun apriBluetooth(): String {
        accendiBluetooth()
        // Checks bleSu every 100 ms for up to 12000 ms. For example, a link that comes up after
        // 3.2 s ends the wait after about 33 checks. An interrupt ends the wait early and falls
        // through to the check below.
        val limite = System.currentTimeMillis() + ATTESA_APERTURA_MS
        while (!bleSu && System.currentTimeMillis() < limite) {
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                break
            }
        }
        if (!bleSu) throw IOException(
            scritta(R.string.bt_non_risponde, "Bluetooth: the radio does not answer") +
                    if (ultimoMotivoBt.isNotEmpty()) " ($ultimoMotivoBt)" else ""
        )
        // Clears old bytes so a read sees only data that arrives after opening, and resets dtrBt
        // so the next dtr(true) sends the byte again.
        coda.clear()
        dtrBt = false
        apertaBt = true
        return "Bluetooth ${nomeBluetooth()}"
    }

    /** Le voci USB, o la sola radio Bluetooth scelta se è connessa. */
    fun elenco(): String {
        // In Bluetooth mode the list holds only the chosen radio, and only while it is connected.
        // USB entries are hex vendor and product ids joined by ";"; for example, vendor 4660 and
        // product 22136 give "1234:5678".
        if (bluetoothScelto()) return if (bleSu) "BLE ${nomeBluetooth()}" else ""
        if (!::contesto.isInitialized) return ""
        val man = contesto.getSystemService(Context.USB_SERVICE) as UsbManager
        return cercatore.findAllDrivers(man)
            .joinToString(";") { d -> String.format("%04X:%04X", d.device.vendorId, d.device.productId) }
    }

    /** Ha già il permesso USB la prima radio trovata? */
    fun haPermesso(): Boolean {
        if (!::contesto.isInitialized) return false
        val man = contesto.getSystemService(Context.USB_SERVICE) as UsbManager
        // Only the first driver found is checked, which is the same one apri opens.
        val d = cercatore.findAllDrivers(man).firstOrNull() ?: return false
        return man.hasPermission(d.device)
    }

    /** C'è una radio USB collegata, col permesso già acceso o ancora da chiedere? */
    fun radioAttaccata(): Boolean {
        if (!::contesto.isInitialized) return false
        val man = contesto.getSystemService(Context.USB_SERVICE) as UsbManager
        return cercatore.findAllDrivers(man).isNotEmpty()
    }

    /**
     * Chiede il permesso USB al sistema Android: true se c'è già, altrimenti
     * lo chiede e restituisce false.
     */
    fun chiediPermesso(): Boolean {
        if (!::contesto.isInitialized) return false
        val man = contesto.getSystemService(Context.USB_SERVICE) as UsbManager
        val d = cercatore.findAllDrivers(man).firstOrNull() ?: return false
        if (man.hasPermission(d.device)) return true
        // setPackage limits the reply broadcast to this app, and FLAG_UPDATE_CURRENT reuses the
        // same PendingIntent for request code 0.
        val pi = PendingIntent.getBroadcast(
            contesto, 0,
            Intent(AZIONE_PERMESSO).setPackage(contesto.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        man.requestPermission(d.device, pi)
        return false
    }

    /** Permesso già chiesto, per non aprire dialoghi a raffica. */
    @Volatile
    var richiestaAperta = false

    /**
     * Apre la prima scheda USB-seriale vista, o la via Bluetooth se è quella scelta.
     */
    fun apri(velocita: Int): String {
        if (!::contesto.isInitialized) throw IOException("app non pronta")
        if (bluetoothScelto()) return apriBluetooth()
        // Clearing apertaBt sends leggi, scrivi and dtr down the USB path.
        apertaBt = false
        val man = contesto.getSystemService(Context.USB_SERVICE) as UsbManager
        val driver = cercatore.findAllDrivers(man).firstOrNull()
            ?: throw IOException(contesto.getString(R.string.usb_nessuna_radio))
        // Without permission this always throws. A system request is made at most while no other
        // request is open and the user has not refused.
        if (!man.hasPermission(driver.device)) {
            /* Chiede solo se l'utente non l'ha già negato e se non c'è già una
             * richiesta aperta. */
            if (!MainActivity.usbNegato && !richiestaAperta) {
                richiestaAperta = true
                chiediPermesso()
            }
            throw IOException(contesto.getString(R.string.usb_manca_permesso))
        }
        val conn = man.openDevice(driver.device)
            ?: throw IOException(contesto.getString(R.string.usb_non_si_apre))

        val p = driver.ports.first()
        p.open(conn)
        // A port whose parameters the adapter refuses is closed again, so it is not left held.
        try {
            p.setParameters(velocita, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        } catch (e: Exception) {
            try {
                p.close()
            } catch (_: Exception) {
            }
            throw e
        }
        // Failures to set DTR and RTS are ignored, so the port still opens when these lines cannot
        // be set.
        try {
            p.dtr = true
        } catch (_: Exception) {
        }
        try {
            p.rts = true
        } catch (_: Exception) {
        }
        porta = p
        // The queue is cleared before the reader starts, so bytes from an earlier session do not
        // mix with the new ones.
        coda.clear()
        ascolta = true
        ascoltatore = Thread {
            val buf = ByteArray(1024)
            while (ascolta) {
                try {
                    // The read waits at most 100 ms, so the loop checks ascolta at least that
                    // often. When the read times out, n is 0 and nothing is queued.
                    val n = p.read(buf, 100)
                    for (i in 0 until n) coda.offer(buf[i])
                } catch (e: Exception) {
                    // chiudiUsb sets ascolta to false before closing the port, so the read error
                    // caused by closing ends the thread instead of starting a retry.
                    if (!ascolta) break
                    // Un errore di lettura non ferma l'ascolto: breve pausa e si riprova
                    try {
                        Thread.sleep(50)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
        }.apply {
            // As a daemon, the reader does not keep the process alive.
            isDaemon = true
            name = "radio-ascolto"
            start()
        }

        // For example, "1234:5678 a 9600 baud".
        return String.format("%04X:%04X a %d baud", driver.device.vendorId, driver.device.productId, velocita)
    }

    /**
     * A Bluetooth port counts as open only while the link is also up.
     */
    fun aperta(): Boolean = porta != null || (apertaBt && bleSu)

    /** Quanti byte ascoltati e non ancora chiesti. */
    fun disponibili(): Int = coda.size

    /** Aspetta il primo byte fino a [attesa] ms, poi svuota il resto senza aspettare. */
    fun leggi(quanti: Int, attesa: Int): ByteArray {
        if (apertaBt) {
            if (!bleSu) throw IOException(scritta(R.string.bt_caduto, "Bluetooth disconnected"))
        } else if (porta == null) throw IOException(scritta(R.string.usb_porta_chiusa, "porta chiusa"))
        val out = ArrayList<Byte>(minOf(quanti, 1024))
        // Waits up to attesa ms for the first byte and returns an empty array on timeout. For
        // example, with 5 bytes queued and quanti 3, it returns 3 at once and leaves 2 in the
        // queue.
        val primo = coda.poll(attesa.toLong(), TimeUnit.MILLISECONDS) ?: return ByteArray(0)
        out.add(primo)
        while (out.size < quanti) {
            val x = coda.poll() ?: break
            out.add(x)
        }
        return out.toByteArray()
    }

    /**
     * Over Bluetooth, a false result from BleSeriale.scrivi becomes an IOException. Over USB,
     * attesa is passed as the write timeout.
     */
    fun scrivi(dati: ByteArray, attesa: Int) {
        if (apertaBt) {
            val b = ble
            if (b == null || !bleSu) throw IOException(scritta(R.string.bt_caduto, "Bluetooth disconnected"))
            if (!b.scrivi(dati)) throw IOException(scritta(R.string.bt_scrittura, "Bluetooth: write failed"))
            return
        }
        porta?.write(dati, attesa) ?: throw IOException(scritta(R.string.usb_porta_chiusa, "porta chiusa"))
    }

    /** Via Bluetooth non c'è un piedino DTR: sul fronte di salita si manda il byte 0x12. */
    fun dtr(acceso: Boolean) {
        // Only a rising edge sends a byte. For example, the sequence true, true sends once, while
        // true, false, true sends twice.
        if (apertaBt) {
            if (acceso && !dtrBt) try {
                ble?.scrivi(byteArrayOf(0x12))
            } catch (_: Exception) {
            }
            dtrBt = acceso
            return
        }
        try {
            porta?.dtr = acceso
        } catch (_: Exception) {
        }
    }

    /**
     * There is no Bluetooth counterpart, and nothing happens when no USB port is open.
     */
    fun rts(acceso: Boolean) {
        try {
            porta?.rts = acceso
        } catch (_: Exception) {
        }
    }

    /**
     * Clears the software queue and both hardware buffers of the USB port.
     */
    fun svuota() {
        coda.clear()
        try {
            porta?.purgeHwBuffers(true, true)
        } catch (_: Exception) {
        }
    }

    fun chiudi() {
        apertaBt = false // la connessione Bluetooth resta su: si chiude solo la porta
        chiudiUsb()
    }

    /**
     * Stops the reader before the port is closed, so the reader does not keep retrying on a closed
     * port.
     */
    private fun chiudiUsb() {
        ascolta = false
        try {
            ascoltatore?.interrupt()
        } catch (_: Exception) {
        }
        ascoltatore = null
        try {
            porta?.close()
        } catch (_: Exception) {
        }
        porta = null
        // Clearing after the close drops any bytes the reader queued just before it stopped.
        coda.clear()
    }

    // Quanto si aspetta che la connessione Bluetooth sia su
    private const val ATTESA_APERTURA_MS = 12000L

    // Pausa prima di riprovare la connessione Bluetooth
    private const val RIPROVA_MS = 5000L

    /** Azione del broadcast di risposta alla richiesta di permesso USB. */
    const val AZIONE_PERMESSO = "com.lorlalio.ijvbbs.PERMESSO_USB"
}
