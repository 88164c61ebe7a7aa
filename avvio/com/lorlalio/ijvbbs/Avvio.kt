/*
 * The start command (see README): runs MainActivity under Robolectric, this machine's Android
 * host, with the radio stand-in on the USB cable. Sysop and position come from -Dijvbbs.sysop,
 * -Dijvbbs.lat and -Dijvbbs.lon, saved as the app's preferences before it starts. The app asks for
 * the USB permission and switches on by itself; the radio then hears a few packets. It prints what
 * the screen shows and what the radio received, saves a picture in target/ijvbbs.png, then presses
 * the switch again to turn the station off. With -Dijvbbs.radio=bluetooth the radio is the Bluetooth
 * stand-in instead: the source button's dialog picks Bluetooth, the scan finds the radio, it is
 * picked and the switch pressed; at the end USB is chosen again, which closes the link.
 * Avvio#aggiorna runs the update check against a site on this machine (Sito) that offers this
 * app's own package as version -Dijvbbs.nuova (default 9.9): offer, download, install permission,
 * installer.
 */
package com.lorlalio.ijvbbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.Manifest
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import com.lorlalio.ijvbbs.radio.RadioBle
import com.lorlalio.ijvbbs.radio.RadioUsb
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "it-rIT-w411dp-h891dp-xxhdpi")
class Avvio {

    private fun mostra(titolo: String, pagina: View) {
        println("\n=== $titolo ===")
        Ospite.testi(pagina).forEach { println("  " + it.replace("\n", "\n  ")) }
    }

    @Test
    fun avvia() {
        val app = RuntimeEnvironment.getApplication()
        val bluetooth = System.getProperty("ijvbbs.radio") == "bluetooth"
        app.getSharedPreferences("stazione", Context.MODE_PRIVATE).edit()
            .putString("sysop", System.getProperty("ijvbbs.sysop", "IK0BBS"))
            .putString("lat", System.getProperty("ijvbbs.lat", "41.9028"))
            .putString("lon", System.getProperty("ijvbbs.lon", "12.4964")).commit()
        if (bluetooth) {
            RadioBle.accendi(app)
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else RadioUsb.attacca(app, permesso = false)
        val manda: (String) -> Unit = if (bluetooth) RadioBle::manda else RadioUsb::manda
        val ricevute = if (bluetooth) RadioBle.ricevute else RadioUsb.ricevute

        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val pagina = c.get().window.decorView
            if (bluetooth) {
                // Sorgente → Bluetooth → la radio trovata dalla ricerca → accendi.
                (Ospite.vista(pagina, "USB")!!.parent as View).performClick()
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
                Ospite.aspetta(app, 4500)
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
                println("Il pulsante della sorgente dice: " + Ospite.vista(pagina, RadioBle.NOME)?.text)
                Ospite.vista(pagina, app.getString(R.string.accendi_stazione))!!.performClick()
            } else {
                // L'app chiede il permesso da sola: lo si concede come farebbe l'utente.
                Ospite.aspetta(app, 5000) { RadioUsb.richiesta != null }
                println("Richiesta di permesso USB: " + (RadioUsb.richiesta != null))
                RadioUsb.concediPermesso(app)
            }
            Ospite.aspetta(app, 15000) { ricevute.any { it.contains(">APRS:!") } }
            val sysop = app.getSharedPreferences("stazione", Context.MODE_PRIVATE).getString("sysop", "")
            manda("IZ0AAA>APRS,WIDE1-1:!4153.50N/01230.10E-Roma")
            manda("IW0BBB-7>$sysop:ciao BBS")
            manda("IK0CCC>CQ:chi c'e' in frequenza?")
            Ospite.aspetta(app, 4000) { ricevute.size >= 2 }
            Ospite.aspetta(app, 5000)   // l'avviso "accensione in corso" dura cinque secondi
            mostra("SCHERMO", pagina)
            val notifica = Ospite.servizio()?.let { shadowOf(it).lastForegroundNotification }
            println("\n=== NOTIFICA ===\n  " + (notifica?.extras?.getCharSequence("android.text") ?: "nessuna"))
            println("\n=== LA RADIO HA RICEVUTO ===")
            ricevute.toList().forEach { println("  $it") }

            val foto = Bitmap.createBitmap(pagina.width, pagina.height, Bitmap.Config.ARGB_8888)
            pagina.draw(Canvas(foto))
            val file = File("target/ijvbbs.png")
            file.outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("\nSchermata salvata in ${file.absolutePath}")

            // Ripremendo l'interruttore la stazione si spegne.
            val interruttore = Ospite.vista(pagina, app.getString(R.string.spegni_stazione))
            interruttore?.performClick()
            Ospite.aspetta(app, 3000) { !ServizioStazione.inServizio }
            Ospite.aspetta(app, 1500)
            mostra("DOPO AVER RIPREMUTO L'INTERRUTTORE", pagina)
            println("Porta della radio aperta: " + PonteUsb.aperta())
            if (bluetooth) {
                // Tornando a USB il collegamento Bluetooth si chiude.
                (Ospite.vista(pagina, RadioBle.NOME)!!.parent as View).performClick()
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
                Ospite.aspetta(app, 1500)
                println("Di nuovo USB; collegamento Bluetooth chiuso: " + shadowOf(RadioBle.gatt).isClosed)
            }
        }
        Ospite.riordina()
    }

    @Test
    fun aggiorna() {
        val app = RuntimeEnvironment.getApplication()
        Sito().use { sito ->
            sito.pubblica(System.getProperty("ijvbbs.nuova", "9.9"))
            System.setProperty("ijvbbs.sito", sito.indirizzo)
            println("Sito degli aggiornamenti: ${sito.indirizzo}")
            Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
                Ospite.aspetta(app, 1500)
                // Il pulsante tondo degli aggiornamenti, accanto al titolo.
                val titolo = c.get().window.decorView.let { Ospite.vista(it, "IJV BBS")!!.parent.parent as ViewGroup }
                titolo.getChildAt(1).performClick()
                Ospite.aspetta(app, 5000) { ShadowAlertDialog.getLatestAlertDialog() != null }
                var dialogo = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
                println("\n=== ${shadowOf(dialogo).title} ===\n  ${shadowOf(dialogo).message}")
                dialogo.getButton(AlertDialog.BUTTON_POSITIVE)?.let { ok ->
                    ok.performClick()
                    Ospite.aspetta(app, 10000) { ShadowAlertDialog.getLatestAlertDialog() !== dialogo &&
                        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() } != app.getString(R.string.agg_finestra) }
                    dialogo = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
                    println("\n=== ${shadowOf(dialogo).title} ===\n  ${shadowOf(dialogo).message}")
                    // L'utente concede "installa app sconosciute" e torna nell'app.
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    c.pause().resume()
                    val installa = shadowOf(app).nextStartedActivity
                    println("\n=== INSTALLER ===\n  ${installa?.action} ${installa?.data} ${installa?.type}")
                }
            }
            System.clearProperty("ijvbbs.sito")
        }
    }
}
