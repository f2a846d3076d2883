package omd.android.scan;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131230921;

        private drawable() {
        }
    }

    public static final class string {
        public static int RFID_IdTronic = 2131820549;
        public static int RFID_NordicId = 2131820550;
        public static int app_name = 2131820607;
        public static int scan_excp_adapter_init = 2131821010;
        public static int scan_excp_device_type_not_detected = 2131821011;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131886088;
        public static int AppTheme = 2131886089;

        private style() {
        }
    }
}
