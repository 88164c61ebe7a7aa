/*
 * Checks the Python module "stazione" directly, with no screen, over the RadioUsb radio attached
 * with permission. Setup starts Python only when it has not yet started, since it starts once per
 * process. It then sets Italian and stores the log's line count in inizio, so giornale() returns
 * only the lines this test adds. Tests that restart the station move inizio again, so each start
 * is checked on its own.
 */
package com.lorlalio.ijvbbs

import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.lorlalio.ijvbbs.radio.RadioUsb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date

/** The rules the engine rests on, over the USB radio stand-in. */
@RunWith(RobolectricTestRunner::class)
class MotoreTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var m: PyObject

    @Before
    fun prima() {
        PonteUsb.ricorda(app)
        if (!Python.isStarted()) Python.start(AndroidPlatform(app))
        Ospite.casaNuova(app)
        m = Python.getInstance().getModule("stazione")
        m.callAttr("imposta_lingua", "it")
        RadioUsb.attacca(app, permesso = true)
        inizio = m.callAttr("quante_righe").toInt()
    }

    @After
    fun dopo() = Ospite.riordina()

    private var inizio = 0
    private fun giornale() = m.callAttr("righe", inizio).toString()

    private fun accendi(lat: String = "41.9028", lon: String = "12.4964") {
        // avvia returns an empty string when the station starts and a reason otherwise. The
        // lowercase callsign comes out upper-case in the frames.
        assertEquals("", m.callAttr("avvia", "ik0abc", lat, lon).toString())
        // La radio dice chi è all'apertura e di nuovo dopo l'impulso di DTR.
        aspetta { giornale().split("\n").count { it.endsWith("La radio è su 144.800 MHz") } == 2 }
    }

    private fun aspetta(finche: () -> Boolean) {
        // Polls every 20 ms for up to 5 s and never fails by itself; the assertion after it
        // reports a timeout.
        val fine = System.currentTimeMillis() + 5000
        while (!finche() && System.currentTimeMillis() < fine) Thread.sleep(20)
    }

    @Test
    fun ilBeaconPrendeSiaIlPuntoSiaLaVirgolaEIlSegno() {
        // Both decimal marks are accepted and the sign picks the hemisphere, so "-12.4964" gives
        // 01229.78W. Below, -33.8688 is 33° 52.128', written 3352.13S, and 151.2093 gives
        // 15112.56E.
        accendi("41,9028", "-12.4964")
        aspetta { RadioUsb.ricevute.isNotEmpty() }
        assertEquals(listOf("IK0ABC>APRS:!4154.17N/01229.78W-IJV BBS"), RadioUsb.ricevute.toList())
        m.callAttr("ferma")
        RadioUsb.attacca(app, permesso = true)
        inizio = m.callAttr("quante_righe").toInt()
        accendi("-33.8688", "151.2093")
        aspetta { RadioUsb.ricevute.isNotEmpty() }
        assertEquals("IK0ABC>APRS:!3352.13S/15112.56E-IJV BBS", RadioUsb.ricevute.first())
    }

    @Test
    fun unaPosizioneSbagliataFinisceNelGiornaleELaStazioneRestaAccesa() {
        // Latitude 91 is out of range, "nord" is not a number, and empty fields mean no position.
        // Each case is logged and the station stays on, and after 300 ms nothing has been sent.
        accendi("91", "12")
        assertTrue(m.callAttr("acceso").toBoolean())
        assertTrue(giornale().contains("Posizione non valida (91, 12): niente beacon"))
        m.callAttr("ferma")
        inizio = m.callAttr("quante_righe").toInt()
        accendi("nord", "12")
        assertTrue(giornale().contains("Posizione non valida (nord, 12): niente beacon"))
        m.callAttr("ferma")
        inizio = m.callAttr("quante_righe").toInt()
        accendi("", "")
        assertTrue(giornale().contains("Nessuna posizione: niente beacon"))
        Thread.sleep(300)
        assertTrue(RadioUsb.ricevute.isEmpty())
    }

    @Test
    fun unaVelocitaCheLaRadioRifiutaLasciaLaPortaLiberaPerLaVoltaDopo() {
        // The radio refuses 4800 baud, so apri fails. The port must still be left closed, or the
        // 9600 start inside accendi could not open it.
        assertTrue(runCatching { PonteUsb.apri(4800) }.isFailure)
        assertFalse(PonteUsb.aperta())
        accendi()
    }

    @Test
    fun conIlSysopVuotoNonSiAccende() {
        // A blank sysop is refused before the port is opened, so the modem stays "spento".
        assertEquals("Manca il nominativo del sysop: stazione non accesa",
            m.callAttr("avvia", "  ", "41.9", "12.5").toString())
        assertFalse(m.callAttr("acceso").toBoolean())
        assertFalse(PonteUsb.aperta())
        assertEquals("spento", m.callAttr("modem_stato").toString())
    }

    @Test
    fun soloLeRigheTnc2SonoPacchettiEChiChiamaLaStazioneSiIscriveERiceveIlBenvenuto() {
        // Only lines of the form source>destination:text are packets; the noise line is just
        // logged. A message to the sysop registers its sender once, upper-cased, as
        // IW0BBB-7|1|today's date. Both senders then appear in the heard list.
        accendi("", "")
        RadioUsb.manda("IZ0AAA>APRS,WIDE1-1:!4153.50N/01230.10E-Roma")
        RadioUsb.manda("rumore sul canale")
        RadioUsb.manda("iw0bbb-7>IK0ABC:ciao BBS")
        aspetta { RadioUsb.ricevute.isNotEmpty() }
        assertEquals(listOf("IK0ABC>IW0BBB-7:Benvenuto nella BBS di IK0ABC"), RadioUsb.ricevute.toList())
        val oggi = SimpleDateFormat("dd/MM/yyyy").format(Date())
        assertEquals("IW0BBB-7|1|$oggi", m.callAttr("elenco_nominativi").toString())
        val sentiti = m.callAttr("nominativi").toString().split("\n").map { it.substringBefore(" ") }
        assertEquals(listOf("IW0BBB-7", "IZ0AAA"), sentiti)
        assertTrue(giornale().contains("< rumore sul canale"))

        // Chi è già iscritto riceve il benvenuto, ma non si iscrive di nuovo.
        RadioUsb.manda("IW0BBB-7>IK0ABC:di nuovo")
        aspetta { RadioUsb.ricevute.size == 2 }
        assertEquals(1, giornale().split("\n").count { it.endsWith("IW0BBB-7 si è iscritto") })
    }

    @Test
    fun loStatoDelModemSegueIlTraffico() {
        assertEquals("spento", m.callAttr("modem_stato").toString())
        accendi()
        // The modem reads "parla" right after the start, "zitto" once 3.2 s pass without traffic,
        // and "spento" after ferma.
        assertEquals("parla", m.callAttr("modem_stato").toString())
        Thread.sleep(3200)
        assertEquals("zitto", m.callAttr("modem_stato").toString())
        m.callAttr("ferma")
        assertEquals("spento", m.callAttr("modem_stato").toString())
    }

    @Test
    fun righeDaDaSoloLeRigheNuoveConLOra() {
        val prima = m.callAttr("quante_righe").toInt()
        accendi("", "")
        val nuove = m.callAttr("righe", prima).toString().split("\n")
        // righe(prima) returns exactly the lines after index prima, each prefixed with an HH:MM:SS
        // time. The first of them is the radio-open line.
        assertEquals(m.callAttr("quante_righe").toInt() - prima, nuove.size)
        assertTrue(nuove.all { it.matches(Regex("""\d\d:\d\d:\d\d .+""")) })
        assertTrue(nuove.first().endsWith("Radio aperta: 0403:6001 a 9600 baud"))
    }
}
