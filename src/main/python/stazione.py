# -*- coding: utf-8 -*-
"""The station engine: it talks to the radio through PonteUsb, one TNC2 text line at a time.

avvia opens the radio, restarts it with a DTR pulse so it says who it is ("IJV <MHz>"), sends the
position beacon and starts the reader thread; the reader logs every line, keeps the callsigns heard
since switch-on, subscribes whoever calls the station and answers with a welcome. The registry of
callsigns is a JSON file in HOME. Written for both Python 3 (Chaquopy) and Jython 2.7.
"""
from __future__ import unicode_literals

import io
import json
import os
import threading
import time

try:
    from java.lang import Throwable as _ErroreJava
except ImportError:
    _ErroreJava = Exception
ERRORI = (Exception, _ErroreJava)

VERSIONE = "1.0"
VELOCITA = 9600
OGNI_BEACON = 30 * 60   # secondi
PARLA_PER = 3           # secondi di traffico che fanno "parla"

TESTI = {
    "it": {
        "accesa": "Stazione %s accesa",
        "spenta": "Stazione spenta",
        "manca_sysop": "Manca il nominativo del sysop: stazione non accesa",
        "radio_no": "Radio non aperta: %s",
        "radio": "Radio aperta: %s",
        "radio_dice": "La radio è su %s MHz",
        "beacon_no": "Nessuna posizione: niente beacon",
        "beacon_errore": "Posizione non valida (%s, %s): niente beacon",
        "iscritto": "%s si è iscritto",
        "benvenuto": "Benvenuto nella BBS di %s",
        "nessuno": "Nessuno ancora",
        "sconosciuto": "%s non è nel registro",
        "liberato": "%s potrà iscriversi di nuovo",
        "cancellato": "%s cancellato dal registro",
        "errore_lettura": "Errore di lettura: %s",
        "errore_invio": "Errore di invio: %s",
    },
    "en": {
        "accesa": "Station %s on",
        "spenta": "Station off",
        "manca_sysop": "No sysop callsign: the station is not started",
        "radio_no": "Radio not opened: %s",
        "radio": "Radio open: %s",
        "radio_dice": "The radio is on %s MHz",
        "beacon_no": "No position: no beacon",
        "beacon_errore": "Invalid position (%s, %s): no beacon",
        "iscritto": "%s subscribed",
        "benvenuto": "Welcome to the BBS of %s",
        "nessuno": "Nobody yet",
        "sconosciuto": "%s is not in the registry",
        "liberato": "%s may subscribe again",
        "cancellato": "%s deleted from the registry",
        "errore_lettura": "Read error: %s",
        "errore_invio": "Send error: %s",
    },
}

_lingua = "it"
_chiave = threading.Lock()
_giornale = []
_sentiti = []           # (nominativo, "HH:MM"), il più recente per primo
_acceso = False
_sysop = ""
_modem = ""
_frequenza = ""
_errore = ""
_posizione = None       # la riga del beacon, se la posizione è buona
_ultimo_beacon = 0.0
_ultimo_traffico = 0.0
_basta = threading.Event()
_lettore = None


def _t(chiave):
    return TESTI[_lingua][chiave]


def _ponte():
    from com.lorlalio.ijvbbs import PonteUsb
    return PonteUsb.INSTANCE


def _messaggio(e):
    m = getattr(e, "getMessage", None)
    return "%s" % (m() if m else e)


def _scrivi(testo):
    with _chiave:
        _giornale.append("%s %s" % (time.strftime("%H:%M:%S"), testo))


def versione():
    return VERSIONE


def imposta_lingua(codice):
    global _lingua
    _lingua = "it" if ("%s" % codice).lower().startswith("it") else "en"


# ── il registro dei nominativi ──────────────────────────────────────────────

def _file_registro():
    return os.path.join(os.environ.get("HOME") or os.path.expanduser("~"), "nominativi.json")


def _registro():
    try:
        with io.open(_file_registro(), encoding="utf-8") as f:
            return json.loads(f.read())
    except (IOError, OSError, ValueError):
        return {}


def _salva(registro):
    with io.open(_file_registro(), "w", encoding="utf-8") as f:
        f.write("%s" % json.dumps(registro, sort_keys=True))


def elenco_nominativi():
    r = _registro()
    return "\n".join("%s|%s|%s" % (c, r[c].get("iscritto", 0), r[c].get("data", "")) for c in sorted(r))


def _cambia(call, cancella):
    call = ("%s" % call).strip().upper()
    r = _registro()
    if call not in r:
        return _t("sconosciuto") % call
    if cancella:
        del r[call]
    else:
        r[call] = {"iscritto": 0, "data": ""}
    _salva(r)
    _scrivi(_t("cancellato" if cancella else "liberato") % call)
    return ""


def libera_nominativo(call):
    return _cambia(call, False)


def cancella_nominativo(call):
    return _cambia(call, True)


# ── la radio ────────────────────────────────────────────────────────────────

def _gradi(testo, limite, larghezza, su, giu):
    """"41,9" con limite 90 dà "4154.00N"; ValueError se non è un numero o è fuori scala."""
    v = float(testo.replace(",", "."))
    if not -limite <= v <= limite:
        raise ValueError(testo)
    centesimi = int(abs(v) * 6000 + 0.5)
    return "%0*d%02d.%02d%s" % (larghezza, centesimi // 6000, centesimi % 6000 // 100,
                                centesimi % 100, su if v >= 0 else giu)


def _beacon_da(lat, lon):
    lat, lon = ("%s" % lat).strip(), ("%s" % lon).strip()
    if not lat and not lon:
        _scrivi(_t("beacon_no"))
        return None
    try:
        return "%s>APRS:!%s/%s-IJV BBS" % (_sysop, _gradi(lat, 90, 2, "N", "S"),
                                           _gradi(lon, 180, 3, "E", "W"))
    except ValueError:
        _scrivi(_t("beacon_errore") % (lat, lon))
        return None


def _invia(riga):
    global _ultimo_traffico
    try:
        _ponte().scrivi((riga + "\n").encode("utf-8"), 1000)
        _ultimo_traffico = time.time()
        _scrivi("> " + riga)
    except ERRORI as e:
        _scrivi(_t("errore_invio") % _messaggio(e))


def _manda_beacon():
    global _ultimo_beacon
    _ultimo_beacon = time.time()
    if _posizione:
        _invia(_posizione)


def _tnc2(riga):
    """"SRC>DEST,PATH:testo" dà (SRC, DEST, PATH, testo), una riga d'altro tipo None."""
    testa, due_punti, testo = riga.partition(":")
    sorgente, freccia, resto = testa.partition(">")
    destinazione = resto.split(",")[0]
    if not due_punti or not freccia or not sorgente or not destinazione or " " in testa:
        return None
    return sorgente.upper(), destinazione.upper(), resto[len(destinazione) + 1:], testo


def _ricevi(riga):
    global _ultimo_traffico, _frequenza
    _ultimo_traffico = time.time()
    if riga.startswith("IJV "):
        _frequenza = riga[4:].strip()
        _scrivi(_t("radio_dice") % _frequenza)
        return
    _scrivi("< " + riga)
    pacchetto = _tnc2(riga)
    if pacchetto is None:
        return
    sorgente, destinazione = pacchetto[0], pacchetto[1]
    with _chiave:
        _sentiti[:] = [(sorgente, time.strftime("%H:%M"))] + [s for s in _sentiti if s[0] != sorgente]
    if destinazione != _sysop:
        return
    r = _registro()
    if not r.get(sorgente, {}).get("iscritto"):
        r[sorgente] = {"iscritto": 1, "data": time.strftime("%d/%m/%Y")}
        _salva(r)
        _scrivi(_t("iscritto") % sorgente)
    _invia("%s>%s:%s" % (_sysop, sorgente, _t("benvenuto") % _sysop))


def _ascolta(basta):
    resto = bytearray()
    while not basta.is_set():
        try:
            dati = _ponte().leggi(256, 200)
        except ERRORI as e:
            if basta.is_set():
                break
            _scrivi(_t("errore_lettura") % _messaggio(e))
            basta.wait(1)
            continue
        resto.extend(v % 256 for v in dati)
        fine = resto.find(b"\n")
        while fine >= 0:
            riga = bytes(resto[:fine]).decode("utf-8", "replace").replace("\r", "").strip()
            del resto[:fine + 1]
            if riga:
                _ricevi(riga)
            fine = resto.find(b"\n")
        if time.time() - _ultimo_beacon >= OGNI_BEACON:
            _manda_beacon()


def avvia(sysop, lat, lon):
    global _acceso, _sysop, _modem, _frequenza, _errore, _posizione, _lettore, _basta
    if _acceso:
        return ""
    sysop = ("%s" % sysop).strip().upper()
    if not sysop:
        _errore = _t("manca_sysop")
        _scrivi(_errore)
        return _errore
    ponte = _ponte()
    try:
        _modem = "%s" % ponte.apri(VELOCITA)
    except ERRORI as e:
        _errore = _t("radio_no") % _messaggio(e)
        _scrivi(_errore)
        return _errore
    _sysop, _frequenza, _errore = sysop, "", ""
    with _chiave:
        del _sentiti[:]
    _scrivi(_t("radio") % _modem)
    # La radio riparte col DTR e dice chi è.
    ponte.dtr(False)
    time.sleep(0.1)
    ponte.dtr(True)
    _acceso = True
    _scrivi(_t("accesa") % sysop)
    _posizione = _beacon_da(lat, lon)
    _manda_beacon()
    _basta = threading.Event()
    _lettore = threading.Thread(target=_ascolta, args=(_basta,), name="stazione-lettore")
    _lettore.daemon = True
    _lettore.start()
    return ""


def ferma():
    global _acceso, _modem, _frequenza, _lettore
    _basta.set()
    if _lettore is not None:
        _lettore.join(2)
        _lettore = None
    _ponte().chiudi()
    era_acceso = _acceso
    _acceso, _modem, _frequenza = False, "", ""
    if era_acceso:
        _scrivi(_t("spenta"))


def acceso():
    return _acceso


def stato():
    if _acceso:
        return _t("accesa") % _sysop
    return _errore or _t("spenta")


def modem():
    return _modem


def modem_stato():
    if not _acceso or not _ponte().aperta():
        return "spento"
    return "parla" if time.time() - _ultimo_traffico < PARLA_PER else "zitto"


def nome():
    return _sysop if _acceso else ""


def frequenza():
    return _frequenza


def nominativi():
    with _chiave:
        if not _sentiti:
            return _t("nessuno")
        return "\n".join("%s  %s" % s for s in _sentiti)


def quante_righe():
    with _chiave:
        return len(_giornale)


def righe(da):
    with _chiave:
        return "\n".join(_giornale[int(da):])
