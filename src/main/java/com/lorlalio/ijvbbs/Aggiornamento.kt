/*
 * Checks a text file on the site for the newest version number and, if it is higher than the local
 * version from motore, offers to download and install the new APK. Network work runs on plain
 * background threads, and every result is posted back through mano, so the shared fields inCorso,
 * rimandata and apkPronto are only changed on the main thread. The flow is controlla, then
 * dopoControllo, then scarica, then installa. When Android 8+ still lacks the per-app install
 * permission, the APK is kept in apkPronto and ripresa finishes the install later. The downloaded
 * package is checked to have this app's package name before the installer opens.
 */
package com.lorlalio.ijvbbs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Controllo automatico (e manuale) di nuove versioni.
 *
 * Come funziona: sul sito c'e' un file testuale con dentro solo il numero della versione piu'
 * recente (es. "1.5"). Il programma lo legge in background e, se e' piu' recente di questa
 * versione, chiede di scaricare e installare l'APK nuovo.
 */
class Aggiornamento(private val att: Activity,
                    private val motore: () -> String) {

    /**
     * OGNI_MS works out to 6 × 3,600,000 = 21,600,000 ms, which is six hours.
     */
    companion object {
        /** Ogni quanto al massimo interrogare il sito: evita richieste inutili. */
        const val OGNI_MS = 6L * 60 * 60 * 1000

        // file sul sito: un puntatore alla versione e l'APK vero e proprio
        private val SITO: String
            get() = System.getProperty("ijvbbs.sito") ?: "https://download-host.example/download/"
        /**
         * Both the version file and the APK sit under the same SITO prefix, so moving the download
         * folder only needs that one value changed; the system property ijvbbs.sito overrides it.
         */
        private val VERSIONE get() = SITO + "IJV_BBS_android.version"
        private val APK      get() = SITO + "IJV_BBS_android.apk"
    }

    /**
     * Bound to the main looper so that work posted from background threads can touch dialogs,
     * views and the fields below.
     */
    private val mano = Handler(Looper.getMainLooper())
    /**
     * Only scarica sets this flag, so controlla is blocked while a download runs, but not while
     * another check is in progress.
     */
    private var inCorso = false                 // evita scaricamenti doppi
    /**
     * Holds the one online version the user postponed; automatic checks stay silent only for that
     * exact string.
     */
    private var rimandata = ""                  // versione gia' rimandata con "Piu' tardi"

    /**
     * Controlla se c'e' una versione piu' recente. manuale=true se l'ha chiesto l'utente:
     * allora riferisce sempre l'esito, anche "sei gia' aggiornato" o "sito non raggiungibile".
     */
    fun controlla(manuale: Boolean = false) {
        if (inCorso) return
        // The local version is read before leaving the main thread, and then passed along with the
        // result.
        val qui = motore()                      // letta nel thread principale
        thread {
            // Any failure, whether network, timeout, non-200 status or parsing, becomes the empty
            // string, which the format check in dopoControllo then rejects.
            val online = try { leggi(VERSIONE).trim() } catch (e: Throwable) { "" }
            mano.post { dopoControllo(online, qui, manuale) }
        }
    }

    private fun dopoControllo(online: String, qui: String, manuale: Boolean) {
        // The result can arrive after the activity has started closing, and a dialog must not be
        // shown on it.
        if (att.isFinishing) return
        // At least two dot-separated numbers are required: "1.5" and "2.0.3" pass, while "15", ""
        // or an HTML error page do not.
        if (!online.matches(Regex("""\d+(\.\d+)+"""))) {
            if (manuale) avviso(att.getString(R.string.agg_titolo),
                                att.getString(R.string.agg_sito_muto))
            return
        }
        // A local version of "?" is never compared, so no update is offered; for example, online
        // "1.12" against local "1.9" does offer one.
        if (qui != "?" && piuNuova(online, qui)) {
            // A manual check ignores the postponement, and a later online version such as "1.6"
            // after "1.5" was postponed prompts again.
            if (!manuale && online == rimandata) return   // l'utente aveva scelto "Piu' tardi"
            AlertDialog.Builder(att)
                .setTitle(att.getString(R.string.agg_nuova))
                .setMessage(att.getString(R.string.agg_nuova_testo, online, qui))
                .setPositiveButton("OK") { _, _ -> scarica(online) }
                .setNegativeButton(att.getString(R.string.agg_piu_tardi)) { _, _ ->
                    rimandata = online
                }
                .setCancelable(false)
                .show()
        } else if (manuale) {
            avviso(att.getString(R.string.agg_titolo),
                   att.getString(R.string.agg_gia_ultima, qui))
        }
    }

    /** Scarica l'APK (con avanzamento) e apre l'installer. */
    private fun scarica(versione: String) {
        // Set before the dialog and thread start, and cleared only in the posted completion block,
        // whether the download succeeds or fails.
        inCorso = true
        val msg = TextView(att).apply {
            setPadding(56, 32, 56, 16)
            text = att.getString(R.string.agg_scarico, versione)
        }
        val finestra = AlertDialog.Builder(att)
            .setTitle(att.getString(R.string.agg_finestra))
            .setView(msg)
            .setCancelable(false)
            .show()

        thread {
            val esito: Any = try {
                val dir = File(att.cacheDir, "aggiornamento")
                dir.mkdirs()
                // Clears older downloads so that the cache holds at most this one APK.
                dir.listFiles()?.forEach { it.delete() }      // via eventuali residui
                val file = File(dir, "IJV_BBS_android.apk")
                val c = apri(APK)
                try {
                    // The server returns -1 when no Content-Length is sent; in that case the
                    // progress text shows only the megabytes received so far.
                    val dim = c.contentLengthLong
                    c.inputStream.use { ins ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(65536)
                            var preso = 0L
                            var ultimo = 0L
                            while (true) {
                                val n = ins.read(buf); if (n < 0) break
                                out.write(buf, 0, n)
                                preso += n
                                val adesso = System.currentTimeMillis()
                                // Because ultimo starts at 0, the first chunk always updates the
                                // text; after that, updates are throttled to about one every 300
                                // ms.
                                if (adesso - ultimo > 300) {
                                    ultimo = adesso
                                    val t = if (dim > 0)
                                        att.getString(R.string.agg_scaricati_di,
                                                      preso / 1048576.0, dim / 1048576.0)
                                    else
                                        att.getString(R.string.agg_scaricati, preso / 1048576.0)
                                    // The text is built on this thread, but only the view
                                    // assignment is posted to the main thread.
                                    mano.post { msg.text = t }
                                }
                            }
                        }
                    }
                    // If the length was known, a file of a different size means the stream ended
                    // early, and it is reported as interrupted.
                    if (dim > 0 && file.length() != dim)
                        throw RuntimeException(att.getString(R.string.agg_interrotto))

                    // Controllo di sicurezza: ciò che abbiamo scaricato deve essere
                    // davvero QUESTA applicazione, altrimenti rischiamo di installare
                    // un'altra cosa al suo posto.
                    val arch = att.packageManager.getPackageArchiveInfo(file.path, 0)
                        ?: throw RuntimeException(att.getString(R.string.agg_non_valida))
                    // getPackageArchiveInfo returns null for a file Android cannot parse, and a
                    // different package name is rejected as well, so only an APK for this app
                    // continues.
                    if (arch.packageName != att.packageName)
                        throw RuntimeException(
                            att.getString(R.string.agg_altra_app, arch.packageName))
                    // The value is either the File or, from the outer catch, the Throwable; typing
                    // it as Any lets the main thread pick a branch with is.
                    file
                } finally { c.disconnect() }
            } catch (t: Throwable) { t }

            mano.post {
                inCorso = false
                // Any exception from dismissing is ignored so that the result is still handled.
                try { finestra.dismiss() } catch (e: Throwable) {}
                if (esito is File) installa(esito)
                else avviso(att.getString(R.string.agg_non_riuscito),
                            (esito as Throwable).message ?: esito.toString())
            }
        }
    }

    // APK scaricato in attesa del consenso all'installazione
    private var apkPronto: File? = null

    /** Apre l'installazione dell'APK scaricato, con il consenso di Android di turno. */
    private fun installa(file: File) {
        // Before Android 8 no per-app permission exists, so the installer opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !att.packageManager.canRequestPackageInstalls()) {
            // Da Android 8 serve un consenso PER APP ("installa app sconosciute").
            // L'APK resta in cache: al ritorno nel programma (ripresa())
            // l'installazione riparte da sola, l'utente non deve ripetere nulla.
            apkPronto = file
            AlertDialog.Builder(att)
                .setTitle(att.getString(R.string.agg_serve_permesso))
                .setMessage(att.getString(R.string.agg_permesso_testo))
                .setPositiveButton("OK") { _, _ ->
                    att.startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + att.packageName)))
                }
                .setNegativeButton(att.getString(R.string.annulla)) { _, _ -> apkPronto = null }
                .show()
            return
        }
        // Cleared first, so that a later ripresa does not start the same install again.
        apkPronto = null
        // The authority must match the one declared for the FileProvider, because the installer
        // receives a content URI instead of a file path.
        val uri = FileProvider.getUriForFile(att, att.packageName + ".file", file)
        att.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                      Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Al ritorno nel programma: se il consenso e' stato dato, installa il pronto. */
    fun ripresa() {
        val f = apkPronto ?: return
        // The cached file may be gone by now, for example if the cache was cleared, so the pending
        // install is dropped.
        if (!f.exists()) { apkPronto = null; return }
        // If the permission is still missing, apkPronto is kept and the next resume checks again,
        // without showing a dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            att.packageManager.canRequestPackageInstalls())
            installa(f)
    }

    // ---- internet + confronto versioni ----

    private fun apri(indirizzo: String): HttpURLConnection {
        val c = URL(indirizzo).openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 30000
        // The same motore string as the local version is sent in the User-Agent.
        c.setRequestProperty("User-Agent", "IJV-BBS-Android/" + motore())
        // Reading responseCode performs the request; any status other than 200 disconnects and
        // throws, so a returned connection always needs disconnecting by the caller.
        val stato = c.responseCode
        if (stato != 200) {
            c.disconnect()
            throw RuntimeException(att.getString(R.string.agg_sito_risponde, stato))
        }
        return c
    }

    private fun leggi(indirizzo: String): String {
        val c = apri(indirizzo)
        // Reads the whole body as one string, and the connection is closed even if reading throws.
        try { return c.inputStream.bufferedReader().use { it.readText() } }
        finally { c.disconnect() }
    }

    /** true se "a" e' una versione piu' recente di "b" (es. 1.12 > 1.9; segmenti mancanti = 0). */
    private fun piuNuova(a: String, b: String): Boolean {
        // Segments that are not numbers count as 0, so "1.x" compares like "1.0".
        val pa = a.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until max(pa.size, pb.size)) {
            val va = pa.getOrElse(i) { 0 }
            val vb = pb.getOrElse(i) { 0 }
            // The first differing segment decides the result, so "1.12" beats "1.9" because 12 >
            // 9, and shorter lists are padded with 0.
            if (va != vb) return va > vb
        }
        // Equal versions such as "1.5" and "1.5.0" give false, so no update is offered for them.
        return false
    }

    private fun avviso(titolo: String, testo: String) {
        // This runs on the same guard as dopoControllo, because it may be called from a posted
        // download result.
        if (att.isFinishing) return
        AlertDialog.Builder(att)
            .setTitle(titolo)
            .setMessage(testo)
            .setPositiveButton("OK", null)
            .show()
    }

    fun mostraPerProva(online: String) {
        dopoControllo(online, motore(), true)
    }
}
