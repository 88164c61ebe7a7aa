package com.lorlalio.ijvbbs;

/**
 * R — accesso a risorse nei sorgenti, generalmente generato da Android aapt.
 * Non contiene dati sensibili; è un facilitatore per l'app.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689520;
        public static int motto = 2131689613;
        public static int canale_notifica = 2131689550;
        public static int notifica_in_servizio = 2131689682;
        public static int notifica_in_servizio_senza_nome = 2131689683;
        public static int notifica_ferma = 2131689681;
        public static int agg_altra_app = 2131689501;
        public static int agg_serve_permesso = 2131689514;
        public static int agg_permesso_testo = 2131689509;
        public static int agg_piu_tardi = 2131689510;
        public static int agg_gia_ultima = 2131689503;
        public static int agg_finestra = 2131689502;
        public static int agg_non_valida = 2131689506;
        public static int agg_sito_muto = 2131689515;
        public static int agg_sito_risponde = 2131689516;
        public static int agg_non_riuscito = 2131689505;
        public static int agg_interrotto = 2131689504;
        public static int agg_nuova = 2131689507;
        public static int agg_nuova_testo = 2131689508;
        public static int agg_scarico = 2131689513;
        public static int agg_scaricati = 2131689511;
        public static int agg_scaricati_di = 2131689512;
        public static int agg_titolo = 2131689517;
        public static int giornale_di_bordo = 2131689567;
        public static int fatto_cancellato = 2131689564;
        public static int fatto_rifai = 2131689565;
        public static int azione_cancella = 2131689524;
        public static int azione_rifai = 2131689525;
        public static int annulla = 2131689519;
        public static int chiudi = 2131689557;
        public static int posizione_sconosciuta = 2131689695;
        public static int posizione_dal_telefono = 2131689692;
        public static int posizione_non_disponibile = 2131689693;
        public static int posizione_presa = 2131689694;
        public static int permesso_posizione = 2131689689;
        public static int stato_spenta = 2131689707;
        public static int python_non_parte = 2131689696;
        public static int modem_spento = 2131689612;
        public static int modem_bt_spenta = 2131689609;
        public static int modem_nessuna_radio = 2131689610;
        public static int modem_radio_spenta = 2131689611;
        public static int bt_spento = 2131689539;
        public static int bt_caduto = 2131689532;
        public static int bt_cerco = 2131689533;
        public static int bt_non_risponde = 2131689535;
        public static int bt_nessuno = 2131689534;
        public static int bt_scegli = 2131689537;
        public static int bt_scrittura = 2131689538;
        public static int bt_permesso = 2131689536;
        public static int sorgente_bt = 2131689703;
        public static int sorgente_usb = 2131689705;
        public static int sorgente_titolo = 2131689704;
        public static int usb_nessuna_radio = 2131689713;
        public static int usb_non_si_apre = 2131689714;
        public static int usb_manca_permesso = 2131689712;
        public static int usb_porta_chiusa = 2131689715;
        public static int attacca_radio_ripremi = 2131689523;
        public static int permesso_radio_ripremi = 2131689691;
        public static int permesso_radio_da_sola = 2131689690;
        public static int attacca_radio_da_sola = 2131689522;
        public static int gestisci = 2131689566;
        public static int nessuno_ancora = 2131689677;
        public static int cancellare_titolo = 2131689553;
        public static int cancellare_testo = 2131689552;
        public static int cancella = 2131689551;
        public static int termina_titolo = 2131689711;
        public static int termina_testo = 2131689710;
        public static int termina = 2131689709;
        public static int nominativi_titolo = 2131689679;
        public static int campo_sysop = 2131689549;
        public static int nominativi = 2131689678;
        public static int nessun_nominativo = 2131689676;
        public static int campo_lat = 2131689547;
        public static int campo_lon = 2131689548;
        public static int versione_attesa = 2131689716;
        public static int versione_riga = 2131689717;
        public static int versione_riga_data = 2131689718;
        public static int non_riuscito = 2131689680;
        public static int voce_iscritto = 2131689719;
        public static int accendi_stazione = 2131689499;
        public static int spegni_stazione = 2131689706;
        public static int accensione_in_corso = 2131689500;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 2131165350;
        public static int ic_launcher_bg = 2131165349;
        public static int ic_launcher_mono = 2131165351;
        public static int ic_radio = 2131165366;
        public static int ic_esci = 2131165341;
        public static int ic_entra = 2131165340;
        public static int ic_account = 2131165322;
        public static int ic_settings = 2131165370;
        public static int ic_info = 2131165347;
        public static int ic_bbs = 2131165327;
        public static int ic_bluetooth = 2131165328;
        public static int ic_usb = 2131165374;
        public static int ic_server = 2131165369;
        public static int ic_term = 2131165373;
        public static int ic_posizione = 2131165363;
        public static int ic_chevron = 2131165336;
        public static int ic_gruppo = 2131165345;
        public static int ic_map = 2131165357;
        public static int ic_back = 2131165326;
        public static int ic_casa = 2131165335;
        public static int ic_aprs = 2131165324;
        public static int ic_igate = 2131165346;
        public static int ic_frequenza = 2131165343;
        public static int ic_lingua = 2131165352;
        public static int ic_viste = 2131165375;
        public static int ic_email = 2131165339;
        public static int ic_lucchetto = 2131165353;
        public static int ic_fax = 2131165342;
        public static int ic_giornale = 2131165344;
        public static int ic_accendi = 2131165321;
        public static int ic_aggiorna = 2131165323;
        public static int ic_share = 2131165371;
        public static int ic_radar = 2131165365;
        public static int ic_pro = 2131165364;
        public static int ic_sstv = 2131165372;
        public static int ic_radio_map = 2131165367;
        public static int ic_msg = 2131165358;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int percorsi_file = 2131886081;
        public static int device_filter = 2131886080;
    }
}
