/*
 * Drives MainActivity under Robolectric with Italian resources: it picks the radio source through
 * a Bluetooth scan, runs the station over RadioBle, and checks PonteUsb's BLE link directly.
 * Before each test it sets up the station preferences, a fresh state from Ospite.casaNuova, a
 * detached USB radio, an enabled adapter and granted scan and connect permissions, and only then
 * builds the activity, so the first screen sees all of them. After each test PonteUsb is put back
 * on USB before Ospite.riordina, because PonteUsb is reached statically and its choice of link
 * would otherwise carry into the next test.
 */
package com.lorlalio.ijvbbs

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import com.chaquo.python.Python
import com.lorlalio.ijvbbs.radio.RadioBle
import com.lorlalio.ijvbbs.radio.RadioUsb
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowAlertDialog

/** Choosing the radio by Bluetooth scan and running the station over the BLE link. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it")
class BluetoothTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var schermo: ActivityController<MainActivity>
    private lateinit var pagina: View
    private val permessi = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @Before
    fun prima() {
        app.getSharedPreferences("stazione", Context.MODE_PRIVATE).edit().putString("sysop", "IK0ABC")
            .putString("lat", "41.9028").putString("lon", "12.4964").commit()
        Ospite.casaNuova(app)
        RadioUsb.stacca(app)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app).grantPermissions(*permessi)
        schermo = Robolectric.buildActivity(MainActivity::class.java).setup()
        pagina = schermo.get().window.decorView
    }

    @After
    fun dopo() {
        schermo.close()
        PonteUsb.scegliUsb()
        Ospite.riordina()
    }

    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun mostra(testo: String) = Ospite.vista(pagina, testo) != null
    /**
     * The source row shows "USB" or the BLE radio's name, depending on which link is chosen, so
     * either text finds it. Callers click its parent, the whole row.
     */
    private fun sorgente() = Ospite.vista(pagina, "USB") ?: Ospite.vista(pagina, RadioBle.NOME)

    /** Sorgente → Bluetooth; con la radio trovata la sceglie. */
    private fun scegliBluetooth() {
        (sorgente()!!.parent as View).performClick()
        // Item 1 of the source dialog is Bluetooth and item 0 is USB, as the switch back below
        // shows. The 4.5 s wait leaves time for the scan to end.
        shadowOf(dialogo()).clickOnItem(1)
        Ospite.aspetta(app, 4500)
    }

    @Test
    fun siSceglieLaRadioBluetoothELaStazioneLaUsa() {
        RadioBle.accendi(app)
        scegliBluetooth()
        assertEquals(listOf(RadioBle.NOME), (0 until dialogo().listView.adapter.count).map { dialogo().listView.adapter.getItem(it).toString() })
        shadowOf(dialogo()).clickOnItem(0)
        assertTrue(mostra(RadioBle.NOME))

        Ospite.vista(pagina, "Accendi la stazione")!!.performClick()
        Ospite.aspetta(app, 15000) { RadioBle.ricevute.isNotEmpty() }
        // The first frame is the beacon from the stored position. 41.9028 is 41° plus 0.9028 × 60
        // = 54.168', written 4154.17N, and 12.4964 gives 29.784', written 01229.78E.
        assertEquals("IK0ABC>APRS:!4154.17N/01229.78E-IJV BBS", RadioBle.ricevute.first())
        // A message addressed to the sysop gets a welcome reply as the second frame. The extra 1.2
        // s lets the screen refresh before the link and frequency texts are checked.
        RadioBle.manda("IW0BBB>IK0ABC:ciao via BLE")
        Ospite.aspetta(app, 5000) { RadioBle.ricevute.size >= 2 }
        Ospite.aspetta(app, 1200)
        assertEquals("IK0ABC>IW0BBB:Benvenuto nella BBS di IK0ABC", RadioBle.ricevute[1])
        assertTrue(mostra("Bluetooth IJV-BLE"))
        assertTrue(mostra("IK0ABC  ·  144.800 MHz"))

        // Tornando a USB il collegamento si chiude.
        (sorgente()!!.parent as View).performClick()
        shadowOf(dialogo()).clickOnItem(0)
        assertTrue(mostra("USB"))
        // Leaving Bluetooth must release the GATT link: the check passes if it is closed or no
        // longer connected.
        assertTrue(shadowOf(RadioBle.gatt).isClosed || !shadowOf(RadioBle.gatt).isConnected)
        assertFalse(PonteUsb.bluetoothScelto())
    }

    @Test
    fun senzaRadioNeiDintorniLaRicercaLoDice() {
        // RadioBle is not switched on here, so the scan finds no radio.
        scegliBluetooth()
        assertTrue(mostra("Nessuna radio IJV trovata"))
    }

    @Test
    fun iPermessiMancantiSiChiedonoEIlRifiutoLoDice() {
        // With both permissions denied, choosing Bluetooth makes the activity ask for both in one
        // request, which the test answers with two denials.
        shadowOf(app).denyPermissions(*permessi)
        (sorgente()!!.parent as View).performClick()
        shadowOf(dialogo()).clickOnItem(1)
        val richiesta = shadowOf(schermo.get()).lastRequestedPermission
        assertArrayEquals(permessi, richiesta.requestedPermissions)
        schermo.get().onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertTrue(mostra("Servono i permessi Bluetooth"))
    }

    @Test
    fun colBluetoothSpentoLaRicercaNonParte() {
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        (sorgente()!!.parent as View).performClick()
        shadowOf(dialogo()).clickOnItem(1)
        assertTrue(mostra("Il Bluetooth è spento"))
    }

    /**
     * Skips the screen: it chooses the BLE radio on PonteUsb and sets the engine language. It then
     * runs apri(9600) on its own thread while the test waits up to 3 s for aperta().
     */
    private fun collegaDirettamente(mtu: Int = 247) {
        RadioBle.accendi(app)
        RadioBle.mtu = mtu
        PonteUsb.scegliBluetooth(RadioBle.INDIRIZZO, RadioBle.NOME)
        Python.getInstance().getModule("stazione").callAttr("imposta_lingua", "it")
        Thread { PonteUsb.apri(9600) }.start()
        Ospite.aspetta(app, 3000) { PonteUsb.aperta() }
    }

    @Test
    fun conMtu23UnaScritturaDi50ByteVaInTrePezziEIlDtrSoloSulFronteDiSalita() {
        collegaDirettamente(mtu = 23)
        PonteUsb.scrivi(ByteArray(50) { 'A'.code.toByte() }, 1000)
        // A BLE write carries at most MTU minus 3 bytes, so an MTU of 23 gives 20-byte pieces and
        // 50 bytes go as 20, 20 and 10.
        assertEquals(listOf(20, 20, 10), RadioBle.scritture.map { it.size })
        RadioBle.scritture.clear()
        PonteUsb.dtr(true); PonteUsb.dtr(true); PonteUsb.dtr(false); PonteUsb.dtr(true)
        // The sequence true, true, false, true writes 0x12 twice, once for each rise to true. The
        // repeat and the drop to false write nothing.
        assertEquals(listOf(listOf<Byte>(0x12), listOf<Byte>(0x12)), RadioBle.scritture.map { it.toList() })
    }

    @Test
    fun unCollegamentoCadutoSiDiceESiRiprova() {
        collegaDirettamente()
        val primo = RadioBle.gatt
        RadioBle.cadi()
        // After cadi() the link reads as closed and leggi fails with the disconnect message.
        // Within 6 s PonteUsb reconnects by itself, through a new GATT object.
        assertFalse(PonteUsb.aperta())
        val errore = runCatching { PonteUsb.leggi(1, 10) }.exceptionOrNull()
        assertEquals("Bluetooth scollegato", errore?.message)
        Ospite.aspetta(app, 6000) { PonteUsb.aperta() }
        assertTrue(PonteUsb.aperta())
        assertTrue(RadioBle.gatt !== primo)
    }
}
