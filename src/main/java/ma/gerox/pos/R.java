package ma.gerox.pos;

/**
 * Resource IDs.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 0x7f110000;
        public static int usb_device_filter = 0x7f110001;
    }

    public static final class raw {
        private raw() {}
        public static int gerox_scan_success_loud = 0x7f0d0001;
        public static int gerox_not_found_single_beep = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070072;
    }

    public static final class color {
        private color() {}
        public static int gerox_background = 0x7f05003e;
        public static int gerox_navy = 0x7f05003f;
    }

    public static final class style {
        private style() {}
        public static int Theme_Gerox = 0x7f0f010a;
    }
}
