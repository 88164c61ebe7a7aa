/*
 * Builds MainActivity with default settings and no stored preferences, then lets the main looper
 * run 3 s of posted work before reading the screen. The use block closes the controller
 * afterwards.
 */
package com.lorlalio.ijvbbs

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
/** The control screen opens and the heartbeat fills it from the engine. */
class SchermataTest {

    @Test
    fun laSchermataSiApreConLeSueSeiSezioniELaRigaDellaVersione() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            val radice = c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
            // The page is the second child of the content root's FrameLayout, and its six children
            // are the sections.
            val pagina = radice.getChildAt(1) as LinearLayout
            assertEquals(6, pagina.childCount)
            val t = Ospite.testi(pagina)
            assertTrue(t.contains("MODEM"))
            assertTrue(t.contains("USB"))
            assertTrue(t.any { it.startsWith("Motore 1.0 · app 0.6.3") })
        }
    }
}
