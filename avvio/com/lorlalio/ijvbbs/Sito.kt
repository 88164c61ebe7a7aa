/*
 * A small update site on 127.0.0.1 (a plain HTTP/1.0 server on a free port), which the start
 * command and the tests point ijvbbs.sito at: it serves the files put in pagine, answers 404 for
 * the rest, and with troncaApk sends only half of the APK while announcing all of it.
 */
package com.lorlalio.ijvbbs

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class Sito : AutoCloseable {
    val pagine = ConcurrentHashMap<String, ByteArray>()
    @Volatile var troncaApk = false
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true, name = "sito") {
            while (!server.isClosed) {
                try {
                    server.accept().use { s ->
                        val richiesta = s.getInputStream().bufferedReader().readLine() ?: return@use
                        val nome = richiesta.split(" ").getOrElse(1) { "" }.removePrefix("/")
                        val dati = pagine[nome]
                        val uscita = s.getOutputStream()
                        if (dati == null) uscita.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
                        else {
                            uscita.write("HTTP/1.0 200 OK\r\nContent-Length: ${dati.size}\r\n\r\n".toByteArray())
                            uscita.write(if (troncaApk && nome.endsWith(".apk")) dati.copyOf(dati.size / 2) else dati)
                        }
                        uscita.flush()
                    }
                } catch (_: IOException) { }
            }
        }
    }

    val indirizzo get() = "http://127.0.0.1:${server.localPort}/"

    /** Serve il pacchetto di questa app, fatto da aapt, come versione [versione]. */
    fun pubblica(versione: String, apk: String = "target/ijvbbs.ap_") {
        pagine["IJV_BBS_android.version"] = (versione + "\n").toByteArray()
        pagine["IJV_BBS_android.apk"] = java.io.File(apk).readBytes()
    }

    override fun close() = server.close()
}
