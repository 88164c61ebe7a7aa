/*
 * Presses MainActivity's buttons under Italian resources: managing registered callsigns, the test
 * dialogs started by intent extras, taking the position from the phone, and quitting. Setup stores
 * only the sysop, makes a fresh state and detaches the USB radio. Each test attaches the radio if
 * it needs one and then opens the screen through apri. Every test must call apri, because dopo
 * closes the controller that apri sets.
 */
package com.lorlalio.ijvbbs

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import com.chaquo.python.Python
import com.lorlalio.ijvbbs.radio.RadioUsb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date

/** Callsigns, position, quit and the demo hook, from MainActivity's buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it")
class PulsantiTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var schermo: ActivityController<MainActivity>
    private lateinit var pagina: View

    @Before
    fun prima() {
        app.getSharedPreferences("stazione", Context.MODE_PRIVATE).edit().putString("sysop", "IK0ABC").commit()
        Ospite.casaNuova(app)
        RadioUsb.stacca(app)
    }

    @After
    fun dopo() {
        schermo.close()
        Ospite.riordina()
    }

    private fun apri(intent: Intent = Intent(app, MainActivity::class.java)) {
        schermo = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        pagina = schermo.get().window.decorView
        Ospite.aspetta(app, 200)
    }

    /**
     * Buttons without text are found by their content description.
     */
    private fun descritta(v: View, descrizione: String) = Ospite.trova(v) { it.contentDescription?.toString() == descrizione }

    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun voci() = (0 until dialogo().listView.adapter.count).map { dialogo().listView.adapter.getItem(it).toString() }
    private fun mostra(testo: String) = Ospite.vista(pagina, testo) != null
    /**
     * The engine's register, one line per callsign as callsign|flag|date, which the Gestisci
     * actions change.
     */
    private fun registro() = Python.getInstance().getModule("stazione").callAttr("elenco_nominativi").toString()

    @Test
    fun gestisciElencaChiSiEIscrittoViaRadioELoRifaOLoCancella() {
        RadioUsb.attacca(app, permesso = true)
        apri()
        Ospite.aspetta(app, 10000) { RadioUsb.ricevute.isNotEmpty() }
        RadioUsb.manda("IW0BBB>IK0ABC:ciao")
        RadioUsb.manda("IZ0CCC>IK0ABC:ciao")
        // Three frames mean the beacon plus one welcome per caller, so both callers are registered
        // by now.
        Ospite.aspetta(app, 8000) { RadioUsb.ricevute.size >= 3 }
        val oggi = SimpleDateFormat("dd/MM/yyyy").format(Date())

        (Ospite.vista(pagina, "Gestisci")!!.parent as View).performClick()
        // Gestisci lists each registered callsign with its date. Picking one offers redo or
        // delete, and redo sets its flag to 0 and clears its date.
        assertEquals(listOf("IW0BBB iscritto il $oggi", "IZ0CCC iscritto il $oggi"), voci())
        shadowOf(dialogo()).clickOnItem(0)
        assertEquals(listOf("Rifai l'iscrizione", "Cancella"), voci())
        shadowOf(dialogo()).clickOnItem(0)
        assertTrue(mostra("IW0BBB potrà iscriversi di nuovo"))
        assertEquals("IW0BBB|0|\nIZ0CCC|1|$oggi", registro())

        (Ospite.vista(pagina, "Gestisci")!!.parent as View).performClick()
        // A callsign that may register again is listed without a date.
        assertEquals("IW0BBB   ", voci()[0])
        shadowOf(dialogo()).clickOnItem(1)
        // The second click picks Cancella for IZ0CCC, which opens a confirmation; only the
        // positive button removes the entry.
        shadowOf(dialogo()).clickOnItem(1)
        assertEquals("Cancellare IZ0CCC?", shadowOf(dialogo()).title)
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ospite.aspetta(app, 100)
        assertTrue(mostra("IZ0CCC cancellato"))
        assertEquals("IW0BBB|0|", registro())
    }

    @Test
    fun conIlRegistroVuotoGestisciLoDice() {
        apri()
        (Ospite.vista(pagina, "Gestisci")!!.parent as View).performClick()
        assertTrue(mostra("Nessun nominativo nel registro"))
    }

    @Test
    fun laProvaChiamataMostraLErroreDelMotoreELasciaStareLAccensione() {
        RadioUsb.attacca(app, permesso = true)
        // The extras prova=chiamata and demo_call=N0NE open a dialog titled with that callsign.
        // Its first item fails in the engine because N0NE is not registered. After 2.5 s the
        // station service is still off, even though a radio is attached.
        apri(Intent(app, MainActivity::class.java).putExtra("prova", "chiamata").putExtra("demo_call", "N0NE"))
        assertEquals("N0NE", shadowOf(dialogo()).title)
        shadowOf(dialogo()).clickOnItem(0)
        assertTrue(mostra("Non riuscito: N0NE non è nel registro"))
        Ospite.aspetta(app, 2500)
        assertFalse(ServizioStazione.inServizio)
    }

    @Test
    fun laProvaProssimaMostraLOffertaDellaVersioneDopo() {
        // prova=prossima shows the new-version dialog, whose message names 1.1.
        apri(Intent(app, MainActivity::class.java).putExtra("prova", "prossima"))
        assertEquals("Nuova versione", shadowOf(dialogo()).title)
        assertTrue(shadowOf(dialogo()).message.toString().contains("1.1"))
    }

    @Test
    fun laPosizioneVieneDalTelefonoSoloColPermessoEConUnaPosizioneNota() {
        apri()
        val bottone = descritta(pagina, "Posizione dal telefono")!!
        // Without the location permission, the button asks for it and says to press again.
        bottone.performClick()
        assertTrue(mostra("Serve il permesso di posizione: concedilo e ripremi"))
        assertNotNull(shadowOf(schermo.get()).lastRequestedPermission)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bottone.performClick()
        // With the permission granted and GPS on but no last known location, it says the phone
        // does not know the position yet.
        assertTrue(mostra("Il telefono non conosce ancora la posizione"))

        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.902783; longitude = 12.496366; time = 1000 })
        bottone.performClick()
        assertTrue(mostra("Posizione presa dal telefono"))
        val campi = listOf("Latitudine", "Longitudine").map { h ->
            (Ospite.trova(pagina) { it is EditText && it.hint == h } as EditText).text.toString() }
        // Once a location is known, the fields are filled to five decimals with a decimal comma:
        // 41.902783 gives 41,90278 and 12.496366 rounds to 12,49637.
        assertEquals(listOf("41,90278", "12,49637"), campi)
    }

    @Test
    fun terminaChiedeFermaIlServizioEChiudeLApp() {
        RadioUsb.attacca(app, permesso = true)
        apri()
        // Waits for the service and the first beacon, so quitting is tested on a running station.
        Ospite.aspetta(app, 10000) { ServizioStazione.inServizio && RadioUsb.ricevute.isNotEmpty() }
        descritta(pagina, "Termina")!!.performClick()
        assertEquals("Chiudere IJV BBS?", shadowOf(dialogo()).title)
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ospite.aspetta(app, 100)
        assertFalse(ServizioStazione.inServizio)
        assertFalse(PonteUsb.aperta())
        // Confirming Termina stops the service, closes the port and finishes the activity.
        assertTrue(schermo.get().isFinishing)
    }
}
