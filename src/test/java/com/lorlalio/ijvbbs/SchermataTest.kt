package com.lorlalio.ijvbbs

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SchermataTest {

    private fun testi(v: android.view.View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) testi(v.getChildAt(i), out)
        return out
    }

    @Test
    fun laSchermataSiApreConLeSueSeiSezioniELaRigaDellaVersione() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            val radice = c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
            val pagina = radice.getChildAt(1) as LinearLayout
            assertEquals(6, pagina.childCount)
            val t = testi(pagina)
            println(t)
            assertTrue(t.contains("MODEM"))
            assertTrue(t.contains("USB"))
            assertTrue(t.any { it.startsWith("Motore ") && it.contains("app 0.6.3") })
        }
    }
}
