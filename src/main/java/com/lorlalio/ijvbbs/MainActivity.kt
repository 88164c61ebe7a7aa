/*
 * Builds the station's whole control screen in code and keeps it in step with a Python module
 * named "stazione", which it polls once a second from a heartbeat on the main looper for status,
 * modem state, callsigns, station name, frequency and new log lines. The on/off switch goes
 * through premuto, which checks the chosen radio source (USB or Bluetooth), its permissions and
 * its presence, then saves sysop and position and starts or stops ServizioStazione by intent
 * action. USB permission answers arrive through a broadcast receiver and Bluetooth ones through
 * onRequestPermissionsResult, and both can call premuto again, so a granted permission can switch
 * the station on without another tap. Short notices from avvisa hold the status line for five
 * seconds before the heartbeat writes over it. onCreate has to build the views before it starts
 * Python, the heartbeat and the receiver, because all of them write to lateinit views.
 */
package com.lorlalio.ijvbbs

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.lorlalio.ijvbbs.ui.Scritta
import com.lorlalio.ijvbbs.ui.SfondoIJV
import com.lorlalio.ijvbbs.ui.Stile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * One main-looper handler carries the heartbeat, the periodic update check and the delayed
     * auto-start, so all of them run on the UI thread, including their Python calls.
     */
    private val orologio = Handler(Looper.getMainLooper())

    private lateinit var statoRiga: TextView
    private lateinit var spiaModem: TextView
    private lateinit var interruttore: TextView
    private lateinit var iconaModem: FrameLayout
    /**
     * Last colour given to the modem icon; it starts at 0, so the first call with any non-zero
     * colour repaints.
     */
    private var tintaAttuale = 0
    private lateinit var nomeStazione: TextView
    /**
     * Uptime in milliseconds until which the status line belongs to a notice; 0 means no notice is
     * pending.
     */
    private var avvisoFinoA = 0L
    private lateinit var chiCe: TextView
    private lateinit var prefsStazione: android.content.SharedPreferences
    private lateinit var sysop: EditText
    private lateinit var lat: EditText
    private lateinit var lon: EditText
    /**
     * Nullable so that the first pulsanteStazione call always paints the switch, whichever state
     * it reports.
     */
    private var accesoMostrato: Boolean? = null
    private lateinit var giornale: TextView
    private lateinit var rullo: ScrollView
    /**
     * Number of log lines already appended to giornale; it is also the start index passed to the
     * module's "righe".
     */
    private var righeViste = 0
    /**
     * When true, the delayed auto-start does nothing.
     */
    private var inProva = false
    /**
     * Set only by the auto-start path just before it asks for USB permission. The receiver reads
     * it and clears it, so a permission asked for by a manual press never switches the station on
     * by itself.
     */
    private var accendiAlPermesso = false

    /**
     * Handles the USB permission broadcast without reading its extras, because it asks
     * PonteUsb.haPermesso for the outcome. It always clears the pending-request flag. A grant
     * switches on only if auto-start asked for it, USB is still the source, the radio is still
     * attached and the service is not yet running. A refusal is recorded in usbNegato.
     */
    private val rispostaPermesso = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The flag is copied before it is cleared, so that premuto, called below, starts with
            // the flag already false.
            val volevoAccendere = accendiAlPermesso
            accendiAlPermesso = false
            PonteUsb.richiestaAperta = false
            if (PonteUsb.haPermesso()) {
                usbNegato = false
                if (volevoAccendere && !PonteUsb.bluetoothScelto() && PonteUsb.radioAttaccata()
                    && !ServizioStazione.inServizio) {
                    premuto(prefsStazione)   // hai appena detto sì: accendi da solo
                }
            } else {
                usbNegato = true
            }
        }
    }

    /**
     * Gives "?" both when Python has not started and when the call throws. The heartbeat reads "?"
     * as a sign to try scriviVersione again.
     */
    private fun versioneMotore(): String = try {
        if (Python.isStarted())
            Python.getInstance().getModule("stazione").callAttr("versione").toString()
        else "?"
    } catch (t: Throwable) { "?" }

    /**
     * Puts the engine version, the app's versionName and the last-update time (formatted "dd/MM
     * HH:mm" in the Italian locale) into one line. If reading the update time fails, the date is
     * empty and the shorter resource string without a date is used. motoreMostrato records which
     * engine version was shown.
     */
    private fun scriviVersione() {
        val motore = versioneMotore()
        val data = try {
            val ms = packageManager.getPackageInfo(packageName, 0).lastUpdateTime
            SimpleDateFormat("dd/MM HH:mm", Locale.ITALY).format(Date(ms))
        } catch (t: Throwable) { "" }
        val versione = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (t: Throwable) { "?" }
        motoreMostrato = motore
        rigaVersione.text = if (data.isEmpty())
            getString(R.string.versione_riga, motore, versione)
        else
            getString(R.string.versione_riga_data, motore, versione, data)
    }

    private lateinit var pbSorgente: LinearLayout

    /**
     * Refreshes the source button from the saved choice. The first child is cast to ImageView only
     * if it is one, and the label shows the Bluetooth device name, or "Bluetooth" when that name
     * is empty, or "USB".
     */
    private fun mostraSorgente() {
        val bt = PonteUsb.bluetoothScelto()
        (pbSorgente.getChildAt(0) as? ImageView)?.setImageResource(
            if (bt) R.drawable.ic_bluetooth else R.drawable.ic_usb
        )
        Stile.scrittaDi(pbSorgente)?.text = if (bt) PonteUsb.nomeBluetooth().ifEmpty { "Bluetooth" } else "USB"
    }

    /**
     * Stop callback returned by BleSeriale.cerca while a scan runs. It is cleared when the scan
     * ends or is cancelled, and it is called in onDestroy.
     */
    private var fermaRicerca: (() -> Unit)? = null
    private lateinit var aggiornamento: Aggiornamento
    private var motoreMostrato = "?"

    /**
     * Item 0 switches to USB and refreshes the button at once. Item 1 goes through
     * sceltaBluetooth, which may first need permissions and a scan.
     */
    private fun sceltaSorgente() {
        AlertDialog.Builder(this)
            .setTitle(R.string.sorgente_titolo)
            .setItems(arrayOf(getString(R.string.sorgente_usb), getString(R.string.sorgente_bt))) { _, i ->
                if (i == 0) {
                    PonteUsb.scegliUsb()
                    mostraSorgente()
                } else {
                    sceltaBluetooth()
                }
            }
            .setNegativeButton(R.string.annulla, null).show()
    }

    /**
     * Asks for any missing Bluetooth permissions with RICHIESTA_BT_SCELTA and returns.
     * onRequestPermissionsResult calls this method again once every permission is granted. With
     * permissions in place but the adapter off, it only posts a notice.
     */
    private fun sceltaBluetooth() {
        val permessi = BleSeriale.permessi().filter {
            androidx.core.content.ContextCompat.checkSelfPermission(this, it) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        if (permessi.isNotEmpty()) {
            androidx.core.app.ActivityCompat.requestPermissions(this, permessi.toTypedArray(), RICHIESTA_BT_SCELTA)
            return
        }
        if (!BleSeriale.acceso(this)) { avvisa(getString(R.string.bt_spento)); return }
        // Each pair is (name, address), in the order the scan reports them.
        val trovati = mutableListOf<Pair<String, String>>()
        // Not cancellable, so the scan can only end through the Cancel button, which also stops
        // the scan, or through the 4000 ms timeout.
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.bt_scegli)
            .setMessage(R.string.bt_cerco)
            .setNegativeButton(R.string.annulla) { _, _ -> fermaRicerca?.invoke(); fermaRicerca = null }
            .setCancelable(false).show()
        fermaRicerca = BleSeriale.cerca(this, 4000,
            { nome, ind -> trovati.add(nome to ind) },
            {
                fermaRicerca = null
                // If the waiting dialog was already cancelled, or the activity is finishing, the
                // results are dropped.
                if (!dlg.isShowing || isFinishing) return@cerca
                dlg.dismiss()
                if (trovati.isEmpty()) { avvisa(getString(R.string.bt_nessuno)); return@cerca }
                AlertDialog.Builder(this)
                    .setTitle(R.string.bt_scegli)
                    .setItems(trovati.map { it.first }.toTypedArray()) { _, i ->
                        val (nome, ind) = trovati[i]
                        PonteUsb.scegliBluetooth(ind, nome)
                        mostraSorgente()
                    }
                    .setNegativeButton(R.string.annulla, null).show()
            }
        )
    }

    companion object {
        /**
         * True after the user refuses USB permission. It stops auto-start from asking again. It is
         * reset on a later grant and by a manual press, which is the only path that asks again
         * after a refusal.
         */
        @Volatile var usbNegato = false
        /**
         * Separate codes tell onRequestPermissionsResult which Bluetooth flow to resume: reopening
         * the device picker or switching the station on.
         */
        private const val RICHIESTA_BT_SCELTA = 8
        private const val RICHIESTA_BT_ACCENDI = 9
        /**
         * Passes the language code of the first configured locale, for example "it", to the
         * module's imposta_lingua. It does nothing before Python starts, and any error is
         * swallowed.
         */
        fun impostaLingua(ctx: Context) {
            try {
                if (!Python.isStarted()) return
                val lingua = ctx.resources.configuration.locales.get(0).language
                Python.getInstance().getModule("stazione").callAttr("imposta_lingua", lingua)
            } catch (t: Throwable) { }
        }
    }
    /**
     * Checks for updates and then reposts itself every Aggiornamento.OGNI_MS, which is six hours.
     * onCreate posts the first run 8 seconds after start.
     */
    private val controlloAggiornamenti = object : Runnable {
        override fun run() {
            aggiornamento.controlla()
            orologio.postDelayed(this, Aggiornamento.OGNI_MS)
        }
    }
    private lateinit var rigaVersione: TextView

    /**
     * Shows a notice for five seconds. For example, a call at uptime 100,000 ms sets the deadline
     * to 105,000, and heartbeats before then leave the status text alone.
     */
    private fun avvisa(txt: String) {
        statoRiga.text = txt
        avvisoFinoA = SystemClock.uptimeMillis() + 5000
    }

    private fun dp(v: Int): Int = Stile.dp(this, v)

    /** Il battito del cuore: ogni secondo la pagina parla di nuovo col modulo. */
    private val battito = object : Runnable {
        override fun run() {
            // The whole tick is inside try so that one failing Python call skips the rest of that
            // tick and never stops the reposting at the end.
            try {
                if (Python.isStarted()) {
                    val m = Python.getInstance().getModule("stazione")
                    if (motoreMostrato == "?") scriviVersione()   // il motore si è appena alzato
                    // Lo stato pulsa, ma non sopra un avviso fresco.
                    if (SystemClock.uptimeMillis() >= avvisoFinoA) {
                        statoRiga.text = m.callAttr("stato").toString()
                    }
                    // "modem" is the text to display and "modem_stato" is a state word. Only the
                    // state word "spento" replaces the text with one of three local messages:
                    // Bluetooth device off, USB radio off, or no radio at all.
                    val modem = m.callAttr("modem").toString()
                    val umore = m.callAttr("modem_stato").toString()
                    val bt = PonteUsb.bluetoothScelto()
                    // A chosen Bluetooth device counts as an attached radio, so with Bluetooth the
                    // off state tints red, not grey.
                    val attaccata = bt || PonteUsb.radioAttaccata()
                    spiaModem.text = if (umore != "spento") {
                        modem
                    } else if (bt) {
                        getString(R.string.modem_bt_spenta, PonteUsb.nomeBluetooth())
                    } else if (attaccata) {
                        getString(R.string.modem_radio_spenta)
                    } else {
                        getString(R.string.modem_nessuna_radio)
                    }
                    // "parla" tints green and "zitto" gold. Any other state tints red when a radio
                    // is present and grey when none is.
                    tintaModem(when (umore) {
                        "parla" -> Stile.VERDE
                        "zitto" -> Stile.ORO
                        else -> if (attaccata) Stile.ROSSO else Stile.TESTO_3
                    })
                    chiCe.text = m.callAttr("nominativi").toString()
                    val nome = m.callAttr("nome").toString()
                    val freq = m.callAttr("frequenza").toString()
                    // With both values, the result is for example "ABC  ·  144.800 MHz". With only
                    // a name, it is the name alone. With no name, the motto is shown.
                    nomeStazione.text = when {
                        nome.isNotEmpty() && freq.isNotEmpty() -> "$nome  ·  $freq MHz"
                        nome.isNotEmpty() -> nome
                        else -> getString(R.string.motto)
                    }
                    // Fetches only the new log lines. For example, if the module reports 12 lines
                    // and 10 were seen, righe(10) returns the last two, they are appended with a
                    // trailing newline, and righeViste becomes 12. The scroll is posted so that it
                    // runs after the new text is laid out.
                    val quante = m.callAttr("quante_righe").toInt()
                    if (quante > righeViste) {
                        val nuove = m.callAttr("righe", righeViste).toString()
                        if (nuove.isNotEmpty()) {
                            giornale.append(nuove + "\n")
                            rullo.post { rullo.fullScroll(ScrollView.FOCUS_DOWN) }
                        }
                        righeViste = quante
                    }
                    // The switch follows the module's "acceso" value, so a press changes its look
                    // only once the engine reports the new state.
                    pulsanteStazione(m.callAttr("acceso").toBoolean())
                }
            } catch (t: Throwable) {
                // Il battito continua comunque.
            }
            orologio.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives PonteUsb this activity before any other code in this class queries it.
        PonteUsb.ricorda(this)
        // The "stazione" preferences keep sysop, lat and lon between runs. The field copy serves
        // the receiver and the permission callback, which have no local prefs.
        val prefs = getSharedPreferences("stazione", Context.MODE_PRIVATE)
        prefsStazione = prefs

        window.statusBarColor = Stile.FONDO_ALTO
        window.navigationBarColor = Stile.FONDO

        fun pieno() = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Builds a rounded, single-line input field. The icon, when given, goes at the start and
        // is tinted with the secondary text colour.
        fun campo(suggerimento: String, icona: Int?, tipo: Int) =
            EditText(this).apply {
                hint = suggerimento
                inputType = tipo
                setSingleLine(true)
                textSize = 15f
                setTextColor(Stile.TESTO)
                setHintTextColor(Stile.TESTO_3)
                background = GradientDrawable().apply {
                    cornerRadius = Stile.dp(context, 14f).toFloat()
                    setColor(Stile.SUPERFICIE_2)
                    setStroke(maxOf(1, Stile.dp(context, 1f)), Stile.BORDO)
                }
                if (icona != null) {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(icona, 0, 0, 0)
                    compoundDrawableTintList = ColorStateList.valueOf(Stile.TESTO_2)
                    compoundDrawablePadding = Stile.dp(context, 10f)
                }
                val v = Stile.dp(context, 12f); setPadding(v, v, v, v)
            }

        // The page is a vertical column. Its six direct children, in this order, are header, modem
        // card, switch, sysop and position card, callsigns card and log card. The cascade below
        // picks them by index 0 to 5, so adding or reordering children changes what it animates.
        val pagina = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        text = "IJV BBS"; textSize = 12f; setTextColor(Stile.ARANCIO)
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        letterSpacing = 0.25f
                    })
                    addView(TextView(context).apply {
                        text = getString(R.string.motto); textSize = 24f
                        setTextColor(Stile.TESTO)
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        // The title view is kept in a field so the heartbeat can replace the motto
                        // with the station's name.
                        maxLines = 2; nomeStazione = this
                    })
                    addView(TextView(context).apply {
                        text = getString(R.string.versione_attesa)
                        textSize = 11f; setTextColor(Stile.TESTO_3)
                        setPadding(0, dp(2), 0, 0); rigaVersione = this
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Controlla gli aggiornamenti.
                addView(Stile.tondo(context, R.drawable.ic_aggiorna, Stile.TESTO_2, 44f).apply {
                    // The click listeners use aggiornamento, which is assigned near the end of
                    // onCreate. Clicks can only arrive after onCreate has returned.
                    setOnClickListener { aggiornamento.controlla(true) }
                })
                // Termina: ferma il servizio e chiude l'app.
                addView(Stile.tondo(context, R.drawable.ic_accendi, Stile.ROSSO, 44f).apply {
                    contentDescription = getString(R.string.termina)
                    setOnClickListener { chiediTermina() }
                }, LinearLayout.LayoutParams(dp(44), dp(44)).apply { leftMargin = dp(10) })
            }, pieno().apply { bottomMargin = dp(12) })

            // Modem: stato e sorgente.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = Stile.vetro(context, Stile.CELESTE, 22f)
                setPadding(dp(16), dp(14), dp(16), dp(14))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(Stile.iconaFunzione(context, R.drawable.ic_radio, Stile.TESTO_3, 46f)
                        .also { iconaModem = it })
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(14), 0, 0, 0)
                        addView(TextView(context).apply {
                            text = "MODEM"; textSize = 11f; setTextColor(Stile.TESTO_3)
                            letterSpacing = 0.12f
                        })
                        addView(TextView(context).apply {
                            text = getString(R.string.modem_spento)
                            textSize = 15f; setTextColor(Stile.TESTO)
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            spiaModem = this
                        })
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // Sorgente: USB o Bluetooth.
                    addView(Stile.pulsanteIcona(context, "USB", R.drawable.ic_usb, false, Stile.CELESTE, 13f).also {
                        it.setOnClickListener { sceltaSorgente() }
                        it.visibility = if (Funzioni.BLUETOOTH) View.VISIBLE else View.GONE; pbSorgente = it
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)).apply { leftMargin = dp(8) })
                    mostraSorgente()
                })
                addView(TextView(context).apply {
                    text = getString(R.string.stato_spenta)
                    textSize = 13f; setTextColor(Stile.TESTO_2)
                    setPadding(0, dp(10), 0, 0); statoRiga = this
                })
            }, pieno())

            // Interruttore della stazione.
            addView(Scritta(context).apply {
                text = getString(R.string.accendi_stazione)
                textSize = 16f
                setTextColor(Stile.SU_ARANCIO)
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                letterSpacing = 0.04f
                gravity = Gravity.CENTER
                background = Stile.primario(context)
                setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_accendi, 0, 0, 0)
                compoundDrawableTintList = ColorStateList.valueOf(Stile.SU_ARANCIO)
                setPadding(dp(20), 0, dp(20), 0)
                isClickable = true
                setOnClickListener { premuto(prefs) }
                Stile.animaPressione(this, 0.97f)
                interruttore = this
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)).apply {
                topMargin = dp(12) })

            // Sysop e posizione.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = Stile.vetro(context, null, 22f)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                // The sysop field shows capitals while typing, and premuto uppercases the value
                // again when it saves it.
                addView(campo(getString(R.string.campo_sysop), R.drawable.ic_account, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS).apply {
                    setText(prefs.getString("sysop", "")); sysop = this
                }, pieno())
                // lat and lon are created first and placed later, in one row with the position
                // button, each taking an equal share of the width.
                lat = campo(getString(R.string.campo_lat), null, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    .apply { setText(prefs.getString("lat", "")) }
                lon = campo(getString(R.string.campo_lon), null, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    .apply { setText(prefs.getString("lon", "")) }
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(lat, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(lon, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { leftMargin = dp(8) })
                    // Il punto prende la posizione dal telefono: niente da scrivere.
                    addView(Stile.tondo(context, R.drawable.ic_posizione, Stile.ARANCIO, 46f).apply {
                        contentDescription = getString(R.string.posizione_dal_telefono)
                        setOnClickListener { prendiPosizione() }
                    }, LinearLayout.LayoutParams(dp(46), dp(46)).apply { leftMargin = dp(8) })
                }, pieno().apply { topMargin = dp(8) })
            }, pieno().apply { topMargin = dp(12) })

            // I nominativi.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = Stile.vetro(context, Stile.VIOLA, 22f)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(Stile.iconaFunzione(context, R.drawable.ic_gruppo, Stile.VIOLA, 34f))
                    addView(TextView(context).apply {
                        text = getString(R.string.nominativi); textSize = 16f
                        setTextColor(Stile.TESTO)
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setPadding(dp(10), 0, 0, 0)
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(Stile.pulsanteIcona(context, getString(R.string.gestisci), null, false, Stile.VIOLA, 13f).also {
                        it.setOnClickListener { gestisciNominativi() }
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)))
                })
                // The callsign list scrolls inside its card. The card's weight of 2 against the
                // log card's weight of 1 gives it two thirds of the leftover height.
                chiCe = TextView(context).apply {
                    text = getString(R.string.nessuno_ancora); textSize = 14f
                    setTextColor(Stile.TESTO); typeface = Typeface.MONOSPACE
                    setPadding(dp(2), dp(10), dp(2), 0)
                }
                addView(ScrollView(context).apply {
                    addView(chiCe)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f)
                .apply { topMargin = dp(12) })

            // Il giornale di bordo.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = Stile.vetro(context, null, 22f)
                setPadding(dp(14), dp(10), dp(14), dp(10))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(Stile.icona(context, R.drawable.ic_giornale, Stile.TESTO_3, 18f))
                    addView(TextView(context).apply {
                        text = getString(R.string.giornale_di_bordo); textSize = 11f
                        setTextColor(Stile.TESTO_3); letterSpacing = 0.12f
                        setPadding(dp(8), 0, 0, 0)
                    })
                })
                // The log text is selectable so lines can be copied. Its ScrollView is kept in
                // rullo for the auto-scroll in the heartbeat.
                giornale = TextView(context).apply {
                    textSize = 10f; setTextColor(Stile.TESTO_2)
                    setTextIsSelectable(true); typeface = Typeface.MONOSPACE
                    setPadding(0, dp(6), 0, 0)
                }
                rullo = ScrollView(context).apply { addView(giornale) }
                addView(rullo, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                .apply { topMargin = dp(12) })
        }
        // Lo sfondo sotto, la pagina sopra.
        val schermo = FrameLayout(this).apply {
            addView(SfondoIJV(this@MainActivity),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(pagina, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        // The six page sections get a staggered entrance with a 50 ms step.
        Stile.cascata(listOf(pagina.getChildAt(0), pagina.getChildAt(1), pagina.getChildAt(2),
            pagina.getChildAt(3), pagina.getChildAt(4), pagina.getChildAt(5)), 50L)

        rigaVersione.setOnClickListener { aggiornamento.controlla(true) }
        setContentView(schermo)
        // Listens for the USB permission action. As the receiver is not exported, broadcasts from
        // other apps are not delivered to it.
        androidx.core.content.ContextCompat.registerReceiver(this, rispostaPermesso,
            android.content.IntentFilter(PonteUsb.AZIONE_PERMESSO),
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED)

        // Python starts after the layout, because a start failure is written into giornale. The
        // version line is written next, then the heartbeat begins, and the auto-start attempt
        // comes last.
        avviaPython()
        scriviVersione()
        orologio.post(battito)
        accendiDaSola(prefs)

        // The updater gets a lambda so it reads the engine version each time it needs it.
        aggiornamento = Aggiornamento(this) { versioneMotore() }
        orologio.postDelayed(controlloAggiornamenti, 8000)

        prova(intent)
    }

    private fun prova(i: Intent) {
        val aiuto = mapOf<String, () -> Unit>(
            "nominativi" to { provaNominativi(this) }, "chiamata" to { provaChiamata(this, i) },
            "prossima" to { provaProssima(this) }, "termina" to { provaTermina(this) },
            "scorri" to { provaScorri(this) })[i.getStringExtra("prova")] ?: return
        inProva = true
        window.decorView.post(aiuto)
    }

    private fun provaNominativi(c: MainActivity) = c.gestisciNominativi()
    private fun provaChiamata(c: MainActivity, i: Intent) =
        c.azioniSuNominativo(i.getStringExtra("demo_call") ?: "N2CALL")
    private fun provaProssima(c: MainActivity) {
        val demo = Python.getInstance().getModule("demo_bbs")
        c.aggiornamento.mostraPerProva(demo.callAttr("prossima").toString())
    }
    private fun provaTermina(c: MainActivity) = c.chiediTermina()
    private fun provaScorri(c: MainActivity) {
        val l = c.giornale.layout ?: return
        val y = c.giornale.height - c.rullo.height - c.giornale.paddingTop
        if (y <= 0) return
        var riga = l.getLineForVertical(y)
        val testo = c.giornale.text
        // Se la riga in cima è la continuazione di una riga spezzata, si sale di una quando ci sta tutto.
        val ultima = maxOf(0, l.lineCount - 2)
        if (riga > 0 && l.getLineStart(riga) > 0 && testo[l.getLineStart(riga) - 1] != '\n') {
            if (l.getLineBottom(ultima) - l.getLineTop(riga - 1) <=
                c.rullo.height - c.giornale.paddingTop) riga--
        }
        c.rullo.scrollTo(0, l.getLineTop(riga) + c.giornale.paddingTop)
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        prova(intent)
    }
    /**
     * ripresa is called only once aggiornamento exists.
     */
    override fun onResume() {
        super.onResume()
        if (::aggiornamento.isInitialized) aggiornamento.ripresa()
    }

    /** Poco dopo l'avvio prova ad accendere la stazione da sola, se la radio è pronta. */
    private fun accendiDaSola(prefs: android.content.SharedPreferences) {
        orologio.postDelayed({
            if (inProva || ServizioStazione.inServizio) return@postDelayed
            if (PonteUsb.bluetoothScelto()) {
                // Da sola solo se i permessi Bluetooth ci sono già.
                if (!BleSeriale.permessiDati(this)) {
                    avvisa(getString(R.string.bt_permesso)); return@postDelayed
                }
                if (!BleSeriale.acceso(this)) { avvisa(getString(R.string.bt_spento)); return@postDelayed }
                premuto(prefs)
                return@postDelayed
            }
            if (!PonteUsb.radioAttaccata()) {
                avvisa(getString(R.string.attacca_radio_da_sola)); return@postDelayed
            }
            // If USB permission was refused earlier, it only posts a notice. Otherwise it sets
            // accendiAlPermesso before asking, so the receiver switches on after a yes.
            if (!PonteUsb.haPermesso()) {
                if (usbNegato) { avvisa(getString(R.string.permesso_radio_ripremi)); return@postDelayed }
                accendiAlPermesso = true
                PonteUsb.chiediPermesso()
                avvisa(getString(R.string.permesso_radio_da_sola))   // dopo il sì la accende
                return@postDelayed
            }
            premuto(prefs)
        }, 1200)
    }

    /**
     * If Python fails to start, the error goes into the log and the language is not set. Later
     * calls that check Python.isStarted then skip their work.
     */
    private fun avviaPython() {
        try {
            if (!Python.isStarted()) {
                Python.start(AndroidPlatform(this))
            }
        } catch (t: Throwable) {
            giornale.append(getString(R.string.python_non_parte, t.message) + "\n")
            return
        }
        impostaLingua(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the two Bluetooth codes are handled here. Other codes, such as the location
        // request, stop at this point, so after granting location the user taps the position
        // button again.
        if (requestCode != RICHIESTA_BT_SCELTA && requestCode != RICHIESTA_BT_ACCENDI) return
        // An empty result, which can come from an interrupted request, counts as a refusal, as
        // does any single denied permission.
        if (grantResults.isEmpty() ||
            grantResults.any { it != android.content.pm.PackageManager.PERMISSION_GRANTED }) {
            avvisa(getString(R.string.bt_permesso))
            return
        }
        if (requestCode == RICHIESTA_BT_SCELTA) {
            sceltaBluetooth()
        } else if (!ServizioStazione.inServizio) {
            premuto(prefsStazione)
        }
    }

    /**
     * Asks for confirmation before quitting. If the service is running, it is first sent the FERMA
     * action, then it is stopped, and the task is removed from recents.
     */
    private fun chiediTermina() {
        AlertDialog.Builder(this)
            .setTitle(R.string.termina_titolo)
            .setMessage(R.string.termina_testo)
            .setPositiveButton(R.string.termina) { _, _ ->
                // Prima il servizio, poi l'app.
                if (ServizioStazione.inServizio) startService(
                    Intent(this, ServizioStazione::class.java).setAction("com.lorlalio.ijvbbs.FERMA"))
                stopService(Intent(this, ServizioStazione::class.java))
                finishAndRemoveTask()
            }
            .setNegativeButton(R.string.annulla, null).show()
    }



    /**
     * Works as a toggle. A running service gets FERMA. Otherwise the checks follow the saved
     * source: Bluetooth needs its permissions and the adapter on, and USB needs an attached radio
     * and permission.
     */
    private fun premuto(prefs: android.content.SharedPreferences) {
        if (ServizioStazione.inServizio) {
            startService(Intent(this, ServizioStazione::class.java)
                .setAction("com.lorlalio.ijvbbs.FERMA"))
        } else {
            if (PonteUsb.bluetoothScelto()) {
                val mancano = BleSeriale.permessi().filter {
                    androidx.core.content.ContextCompat.checkSelfPermission(this, it) !=
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                }
                if (mancano.isNotEmpty()) {
                    androidx.core.app.ActivityCompat.requestPermissions(this, mancano.toTypedArray(), RICHIESTA_BT_ACCENDI)
                    avvisa(getString(R.string.bt_permesso)); return
                }
                if (!BleSeriale.acceso(this)) { avvisa(getString(R.string.bt_spento)); return }
            } else if (!PonteUsb.radioAttaccata()) {
                avvisa(getString(R.string.attacca_radio_ripremi))
                return
            } else if (!PonteUsb.haPermesso()) {
                // A manual press clears the refusal flag and the auto-start flag. A yes to this
                // request therefore does not switch on by itself, and the notice asks for another
                // press.
                usbNegato = false
                accendiAlPermesso = false
                PonteUsb.chiediPermesso()
                avvisa(getString(R.string.permesso_radio_ripremi))
                return
            }
            // The same trimmed values, with sysop uppercased, are both saved and sent as extras,
            // so the next run shows what the service was started with.
            prefs.edit().putString("sysop", sysop.text.toString().trim().uppercase())
                .putString("lat", lat.text.toString().trim())
                .putString("lon", lon.text.toString().trim()).apply()
            val avvio = Intent(this, ServizioStazione::class.java)
                .setAction("com.lorlalio.ijvbbs.AVVIA")
                .putExtra("sysop", sysop.text.toString().trim().uppercase())
                .putExtra("lat", lat.text.toString().trim())
                .putExtra("lon", lon.text.toString().trim())
            // From API 26 the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(avvio) else startService(avvio)
            avvisa(getString(R.string.accensione_in_corso))
        }
    }

    /**
     * Each line from elenco_nominativi is read as "name|flag|date". Missing fields become "?", "0"
     * or "". A flag of "1" uses the subscribed-entry format. For example, "AB1CD|0" shows "AB1CD"
     * followed by three spaces and an empty date.
     */
    private fun gestisciNominativi() {
        val elenco = Python.getInstance().getModule("stazione")
            .callAttr("elenco_nominativi").toString()
        // Blank lines are removed before the dialog is built, so item index i also indexes voci.
        val voci = elenco.split("\n").filter { it.isNotBlank() }
        if (voci.isEmpty()) { avvisa(getString(R.string.nessun_nominativo)); return }
        val righe = voci.map { riga ->
            val c = riga.split("|")
            val nome = c.getOrElse(0) { "?" }
            val data = c.getOrElse(2) { "" }
            if (c.getOrElse(1) { "0" } == "1")
                getString(R.string.voce_iscritto, nome, data)
            else "$nome   $data"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.nominativi_titolo))
            .setItems(righe) { _, i -> azioniSuNominativo(voci[i].split("|")[0]) }
            .setNegativeButton(getString(R.string.chiudi), null).show()
    }

    /**
     * Item 0 calls libera_nominativo straight away. Item 1 calls cancella_nominativo only after a
     * second confirmation dialog.
     */
    private fun azioniSuNominativo(call: String) {
        val azioni = arrayOf(
            getString(R.string.azione_rifai),
            getString(R.string.azione_cancella))
        AlertDialog.Builder(this).setTitle(call).setItems(azioni) { _, i ->
            if (i == 0) {
                esegui(call, "libera_nominativo", getString(R.string.fatto_rifai, call))
            } else {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.cancellare_titolo, call))
                    .setMessage(getString(R.string.cancellare_testo))
                    .setPositiveButton(getString(R.string.cancella)) { _, _ ->
                        esegui(call, "cancella_nominativo", getString(R.string.fatto_cancellato, call))
                    }
                    .setNegativeButton(getString(R.string.annulla), null).show()
            }
        }
        .setNegativeButton(getString(R.string.annulla), null).show()
    }

    /**
     * Calls the named module function with the callsign. An empty result means success and shows
     * the success text; any other result is shown as the error.
     */
    private fun esegui(call: String, funzione: String, fatto: String) {
        val errore = Python.getInstance().getModule("stazione")
            .callAttr(funzione, call).toString()
        avvisa(if (errore.isEmpty()) fatto else getString(R.string.non_riuscito, errore))
    }

    /**
     * Without fine location permission, it asks for fine and coarse location and returns, and a
     * second tap is needed after granting.
     */
    private fun prendiPosizione() {
        val perm = androidx.core.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.ACCESS_FINE_LOCATION)
        if (perm != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION), 7)
            avvisa(getString(R.string.permesso_posizione))
            return
        }
        try {
            // No new fix is requested. It takes the newest last-known location across all enabled
            // providers, compared by time, and null means no provider has one.
            val lm = getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            val fix = lm.getProviders(true)
                .mapNotNull { lm.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
            if (fix == null) { avvisa(getString(R.string.posizione_sconosciuta)); return }
            // Five decimals, formatted with the device's default locale.
            lat.setText(String.format("%.5f", fix.latitude))
            lon.setText(String.format("%.5f", fix.longitude))
            avvisa(getString(R.string.posizione_presa))
        } catch (t: Throwable) {
            avvisa(getString(R.string.posizione_non_disponibile, t.message))
        }
    }


    /** Il modem vive: il suo contenitore prende il tono di ciò che fa in quel momento. */
    private fun tintaModem(c: Int) {
        if (c == tintaAttuale) return
        tintaAttuale = c
        iconaModem.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Stile.alfa(c, 0.95f), Stile.alfa(c, 0.55f))
        ).apply { cornerRadius = Stile.dp(this@MainActivity, 14.72f).toFloat() }
    }

    /**
     * Repaints only when the state changes. When on, the switch reads "spegni" on red glass with
     * red text and icon. When off, it returns to the primary style.
     */
    private fun pulsanteStazione(acceso: Boolean) {
        if (accesoMostrato == acceso) return
        accesoMostrato = acceso
        interruttore.text = getString(if (acceso) R.string.spegni_stazione else R.string.accendi_stazione)
        val tinta = if (acceso) Stile.ROSSO else Stile.SU_ARANCIO
        interruttore.background = if (acceso) {
            Stile.pulsanteVetro(this, Stile.ROSSO)
        } else {
            Stile.primario(this)
        }
        interruttore.setTextColor(tinta)
        interruttore.compoundDrawableTintList = ColorStateList.valueOf(tinta)
    }

    /**
     * Each teardown step is wrapped so a failure in one does not skip the others. The heartbeat,
     * update and auto-start runnables are removed so they stop touching this activity's views.
     */
    override fun onDestroy() {
        try { unregisterReceiver(rispostaPermesso) } catch (t: Throwable) {}
        try { fermaRicerca?.invoke() } catch (t: Throwable) {}
        orologio.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
