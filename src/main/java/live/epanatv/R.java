package live.epanatv;

public final class R {
    private R() {}

    public static final class color {
        public static int nuit = 0x7f03000c;
        public static int or = 0x7f03000d;
        private color() {}
    }

    public static final class drawable {
        public static int banner = 0x7f050000;
        public static int ic_chaine = 0x7f050052;
        public static int ic_direct = 0x7f050053;
        public static int ic_muet = 0x7f050054;
        public static int ic_plein_ecran = 0x7f050055;
        public static int ic_programme = 0x7f050056;
        public static int ic_son = 0x7f050057;
        public static int ic_titres = 0x7f050058;
        public static int logo = 0x7f050059;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0000;
        private string() {}
    }

    public static final class style {
        public static int Theme_EPana = 0x7f0d002a;
        private style() {}
    }
}
