package kr.galrirel.keeper;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int gray_300 = 0x7f05005e;
        public static int gray_400 = 0x7f05005f;
        public static int ic_launcher_background = 0x7f050062;
        public static int purple_200 = 0x7f0502dd;
        public static int purple_500 = 0x7f0502de;
        public static int purple_700 = 0x7f0502df;
        public static int teal_200 = 0x7f0502ec;
        public static int teal_700 = 0x7f0502ed;
        public static int white = 0x7f0502f2;
    }

    public static final class drawable {
        private drawable() {}

        public static int _ripple_white_oval = 0x7f070029;
        public static int _splash = 0x7f07002a;
        public static int baseline_more_vert_24 = 0x7f07007c;
        public static int baseline_restart_alt_24 = 0x7f07007d;
        public static int ic_eye_24r = 0x7f070094;
        public static int ic_launcher_background = 0x7f070096;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int ic_launcher_foreground_k = 0x7f070098;
        public static int ic_launcher_foreground_q = 0x7f070099;
        public static int ic_rocket_launch_28l = 0x7f0700a1;
        public static int ic_window_minimize_28l = 0x7f0700a3;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class menu {
        private menu() {}

        public static int popup_menu = 0x7f0d0000;
    }

    public static final class id {
        private id() {}

        public static int btnReboot = 0x7f080059;
        public static int itemQuit = 0x7f0800cf;
        public static int itemRestart = 0x7f0800d0;
        public static int ivMinimize = 0x7f0800d2;
        public static int ivMore = 0x7f0800d3;
        public static int ivRocket = 0x7f0800d4;
        public static int llMonitoring = 0x7f0800e1;
        public static int llTitle = 0x7f0800e2;
        public static int swMonitoring = 0x7f080192;
        public static int tvMonitoringLabel = 0x7f0801c3;
        public static int tvVersion = 0x7f0801c4;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int base_url = 0x7f10001e;
    }

    public static final class style {
        private style() {}

        public static int SplashTheme = 0x7f110198;
        public static int Theme_SpacePlayerKeeper = 0x7f110277;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
