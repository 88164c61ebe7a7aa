package com.lorlalio.ijvbbs;

/**
 * R — accesso a risorse nei sorgenti, generalmente generato da Android aapt.
 * Non contiene dati sensibili; è un facilitatore per l'app.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class xml {
        private xml() {}
        public static int device_filter = 0x7f110000;
        public static int percorsi_file = 0x7f110001;
    }
}
