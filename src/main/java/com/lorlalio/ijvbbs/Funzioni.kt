package com.lorlalio.ijvbbs

/**
 * Qui si accendono o spengono le parti opzionali del programma.
 */
object Funzioni {

    /**
     * Connessione Bluetooth (e mascherina di avvio con dispositivi associati).
     */
    const val BLUETOOTH = true
}
