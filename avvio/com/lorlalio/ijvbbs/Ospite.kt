/*
 * What Android itself does for the app, which Robolectric leaves to its caller: it runs the
 * services the app starts (ServizioStazione) and lets the main looper go on while the engine's
 * threads work. Used by the start command (Avvio) and by the tests.
 */
package com.lorlalio.ijvbbs

import android.app.Application
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

object Ospite {
    private var servizio: ServiceController<ServizioStazione>? = null
    private var avvii = 0

    /** Passa ai servizi gli intent che l'app ha mandato loro. */
    fun consegnaServizi(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            var c = servizio
            if (c == null || shadowOf(c.get() as Service).isStoppedBySelf) {
                c?.destroy()
                c = Robolectric.buildService(ServizioStazione::class.java, intent).create()
                servizio = c
            }
            c!!.withIntent(intent).startCommand(0, ++avvii)
        }
    }

    fun servizio(): ServizioStazione? = servizio?.get()

    /**
     * Lascia andare il tempo del looper per [ms] millisecondi, a passi di 100, servizi compresi, o
     * finché [finche] non è vero.
     */
    fun aspetta(app: Application, ms: Long, finche: () -> Boolean = { false }) {
        var passato = 0L
        while (passato < ms && !finche()) {
            consegnaServizi(app)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)   // il tempo vero per i fili del motore e della radio
            passato += 100
        }
        consegnaServizi(app)
    }

    /**
     * Python parte una volta sola per processo: a ogni prova, che è un'app installata da capo, la
     * sua casa torna la cartella dei file di questa app.
     */
    fun casaNuova(app: Application) {
        if (!com.chaquo.python.Python.isStarted()) return
        org.python.core.__builtin__.__import__("os").__getattr__("environ").__setitem__(
            org.python.core.Py.newUnicode("HOME"), org.python.core.Py.newUnicode(app.filesDir.absolutePath))
    }

    /** La prima vista della pagina per cui [cerca] è vero. */
    fun trova(v: android.view.View, cerca: (android.view.View) -> Boolean): android.view.View? {
        if (cerca(v)) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) trova(v.getChildAt(i), cerca)?.let { return it }
        return null
    }

    /** La scritta della pagina che dice [testo]. */
    fun vista(v: android.view.View, testo: String): android.widget.TextView? =
        trova(v) { it is android.widget.TextView && it.text.toString() == testo } as android.widget.TextView?

    /** Tutte le scritte non vuote della pagina, nell'ordine in cui si leggono. */
    fun testi(v: android.view.View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v is android.widget.TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) testi(v.getChildAt(i), out)
        return out
    }

    /** Spegne tutto quello che una prova ha lasciato acceso. */
    fun riordina() {
        try { com.chaquo.python.Python.getInstance().getModule("stazione").callAttr("ferma") } catch (t: Throwable) { }
        servizio?.destroy()
        servizio = null
        ServizioStazione.inServizio = false
    }
}
