/*
 * Exercises the station switch on MainActivity under Italian resources. It covers starting and
 * stopping through ServizioStazione, refusal without a radio or a sysop, starting by itself when
 * USB permission arrives, and engine texts in the phone's language. dopo closes the controller
 * that only apri sets, so every test opens the screen.
 */
package com.lorlalio.ijvbbs

import android.content.Context
import android.view.View
import com.lorlalio.ijvbbs.radio.RadioUsb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The switch, the auto-start and the engine's language, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it")
class StazioneTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var schermo: ActivityController<MainActivity>

    @Before
    fun prima() {
        // The beacon below still reads IK0ABC and 4154.17N, so the lowercase callsign is
        // upper-cased and the comma is read as a decimal mark on the way to the engine.
        app.getSharedPreferences("stazione", Context.MODE_PRIVATE).edit()
            .putString("sysop", "ik0abc").putString("lat", "41,9028").putString("lon", "12.4964").commit()
        Ospite.casaNuova(app)
    }

    @After
    fun dopo() {
        schermo.close()
        Ospite.riordina()
    }

    private fun apri(): View {
        schermo = Robolectric.buildActivity(MainActivity::class.java).setup()
        return schermo.get().window.decorView
    }


    private fun mostra(v: View, testo: String) = Ospite.vista(v, testo) != null

    @Test
    fun linterruttoreAccendeESpegneLaStazioneAttraversoIlServizio() {
        RadioUsb.attacca(app, permesso = true)
        val pagina = apri()
        Ospite.vista(pagina, "Accendi la stazione")!!.performClick()
        Ospite.aspetta(app, 10000) { RadioUsb.ricevute.isNotEmpty() }
        assertEquals(listOf("IK0ABC>APRS:!4154.17N/01229.78E-IJV BBS"), RadioUsb.ricevute.toList())
        Ospite.aspetta(app, 1500)
        // While running, the service holds a foreground notification naming the sysop.
        assertEquals("Stazione IK0ABC in servizio", shadowOf(Ospite.servizio()).lastForegroundNotification
            .extras.getCharSequence("android.text").toString())
        assertTrue(mostra(pagina, "IK0ABC  ·  144.800 MHz"))
        assertTrue(mostra(pagina, "0403:6001 a 9600 baud"))

        // Switching off stops the service and closes the port, and the button and status line
        // return to the stopped state.
        Ospite.vista(pagina, "Spegni la stazione")!!.performClick()
        Ospite.aspetta(app, 3000) { !ServizioStazione.inServizio }
        Ospite.aspetta(app, 1500)
        assertFalse(PonteUsb.aperta())
        assertTrue(mostra(pagina, "Accendi la stazione"))
        assertTrue(mostra(pagina, "Radio collegata, stazione spenta"))
    }

    @Test
    fun senzaRadioIlPulsanteChiedeDiAttaccarla() {
        RadioUsb.stacca(app)
        val pagina = apri()
        Ospite.vista(pagina, "Accendi la stazione")!!.performClick()
        assertTrue(mostra(pagina, "Attacca la radio e ripremi"))
        // Without a radio the press only shows a hint and starts no service.
        assertTrue(shadowOf(app).nextStartedService == null)
    }

    @Test
    fun conIlSysopVuotoLaStazioneRestaSpentaEDiceIlPerche() {
        RadioUsb.attacca(app, permesso = true)
        // An empty sysop replaces the setup's value before the screen opens. The engine's refusal
        // reaches the screen, the service stays down and nothing is sent.
        app.getSharedPreferences("stazione", Context.MODE_PRIVATE).edit().putString("sysop", "").commit()
        val pagina = apri()
        Ospite.vista(pagina, "Accendi la stazione")!!.performClick()
        Ospite.aspetta(app, 8000) { mostra(pagina, "Manca il nominativo del sysop: stazione non accesa") }
        assertTrue(mostra(pagina, "Manca il nominativo del sysop: stazione non accesa"))
        assertFalse(ServizioStazione.inServizio)
        assertTrue(RadioUsb.ricevute.isEmpty())
    }

    @Test
    fun siAccendeDaSolaQuandoIlPermessoUsbArriva() {
        // With the radio attached but no permission, the activity asks for it (richiesta turns
        // non-null) and says the station will start by itself. Granting the permission starts the
        // service, and the beacon goes out.
        RadioUsb.attacca(app, permesso = false)
        val pagina = apri()
        Ospite.aspetta(app, 3000) { RadioUsb.richiesta != null }
        assertTrue(mostra(pagina, "Concedi il permesso USB: la stazione si accende da sola"))
        RadioUsb.concediPermesso(app)
        Ospite.aspetta(app, 10000) { RadioUsb.ricevute.isNotEmpty() }
        assertTrue(ServizioStazione.inServizio)
        assertEquals("IK0ABC>APRS:!4154.17N/01229.78E-IJV BBS", RadioUsb.ricevute.first())
    }

    @Test
    @Config(qualifiers = "en")
    fun iTestiDelMotoreSeguonoLaLinguaDelTelefono() {
        RadioUsb.stacca(app)
        val pagina = apri()
        Ospite.aspetta(app, 1100)
        assertTrue(mostra(pagina, "Nobody yet"))
    }
}
