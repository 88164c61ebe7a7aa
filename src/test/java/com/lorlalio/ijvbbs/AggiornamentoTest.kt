package com.lorlalio.ijvbbs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The update check against a site on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it")
class AggiornamentoTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sito = Sito()

    @Before
    fun prima() {
        System.setProperty("ijvbbs.sito", sito.indirizzo)
        ShadowAlertDialog.reset()
    }

    @After
    fun dopo() {
        System.clearProperty("ijvbbs.sito")
        sito.close()
    }

    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    private fun titolo() = dialogo()?.let { shadowOf(it).title.toString() }
    private fun messaggio() = dialogo()?.let { shadowOf(it).message.toString() }

    /** Aspetta che si apra un dialogo diverso da quello di adesso. */
    private fun aspettaDialogo(): AlertDialog? {
        val prima = dialogo()
        Ospite.aspetta(app, 8000) { dialogo() !== prima && titolo() != "Aggiornamento" }
        return dialogo()
    }

    private fun controlla(qui: String, manuale: Boolean): Aggiornamento {
        val att = Robolectric.buildActivity(Activity::class.java).setup().get()
        att.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        return Aggiornamento(att) { qui }.also { it.controlla(manuale) }
    }

    @Test
    fun unaVersionePiuNuovaSiScaricaESiInstallaDopoIlPermesso() {
        sito.pubblica("1.1")
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            Ospite.aspetta(app, 9000) { dialogo() != null }
            assertEquals("Nuova versione", titolo())
            assertTrue(messaggio()!!.startsWith("È uscita la versione 1.1 (qui c'è la 1.0)"))
            dialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            aspettaDialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Ospite.aspetta(app, 100)
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            c.pause().resume()
            val installa = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installa.action)
            assertEquals("content://com.lorlalio.ijvbbs.file/aggiornamento/IJV_BBS_android.apk", installa.data.toString())
            assertEquals("application/vnd.android.package-archive", installa.type)
        }
        Ospite.riordina()
    }

    @Test
    fun leVersioniSiConfrontanoNumeroPerNumero() {
        sito.pubblica("1.12")
        controlla("1.9", manuale = false)
        assertEquals("Nuova versione", aspettaDialogo()?.let { titolo() })
        sito.pubblica("1.5.0")
        controlla("1.5", manuale = true)
        assertEquals("Hai già l'ultima versione (1.5).", aspettaDialogo()?.let { messaggio() })
    }

    @Test
    fun unTestoCheNonEUnaVersioneOUnSitoCheDice404EUnSitoMuto() {
        sito.pagine["IJV_BBS_android.version"] = "<html>1.2</html>".toByteArray()
        controlla("1.0", manuale = true)
        assertEquals("Il sito degli aggiornamenti non risponde.", aspettaDialogo()?.let { messaggio() })
        sito.pagine.clear()
        controlla("1.0", manuale = true)
        assertEquals("Il sito degli aggiornamenti non risponde.", aspettaDialogo()?.let { messaggio() })
        controlla("1.0", manuale = false)
        Ospite.aspetta(app, 1500)
        assertEquals("Il sito degli aggiornamenti non risponde.", messaggio())
    }

    @Test
    fun piuTardiZittisceIlControlloAutomaticoMaNonQuelloAMano() {
        sito.pubblica("2.0")
        val agg = controlla("1.0", manuale = false)
        aspettaDialogo()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Ospite.aspetta(app, 100)
        ShadowAlertDialog.reset()
        agg.controlla(false)
        Ospite.aspetta(app, 1500)
        assertNull(dialogo())
        agg.controlla(true)
        assertEquals("Nuova versione", aspettaDialogo()?.let { titolo() })
    }

    @Test
    fun unoScaricamentoTroncatoOUnAltraAppNonSiInstallano() {
        sito.pubblica("2.0")
        sito.troncaApk = true
        controlla("1.0", manuale = true)
        aspettaDialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Scaricamento interrotto", aspettaDialogo()?.let { messaggio() })

        sito.troncaApk = false
        sito.pubblica("2.0", "target/altra.apk")
        controlla("1.0", manuale = true)
        aspettaDialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Aggiornamento non riuscito", aspettaDialogo()?.let { titolo() })
        assertEquals("Il file scaricato è un'altra app (com.esempio.altra)", messaggio())
    }
}
