package com.calvano.sattimer;

/**
 * Wrapper class for all resources.
 */
public final class R {
    private R() {
    }
    public static final class drawable {
        private drawable() {
        }
        public static final int border = 2130837504;
        public static final int ic_launcher_background = 2130837505;
        public static final int ic_launcher_foreground = 2130837506;
    }
    public static final class mipmap {
        private mipmap() {
        }
        public static final int ic_launcher = 2131099648;
        public static final int ic_launcher_round = 2131099649;
    }
    public static final class layout {
        private layout() {
        }
        public static final int activity_main = 2130968576;
        public static final int dialog_countdown = 2130968577;
        public static final int event_layout = 2130968578;
    }
    public static final class color {
        private color() {
        }
        public static final int colorAccent = 2130771968;
        public static final int colorPrimary = 2130771969;
        public static final int colorPrimaryDark = 2130771970;
        public static final int ic_launcher_background = 2130771971;
    }
    public static final class id {
        private id() {
        }
        public static final int capture = 2130903040;
        public static final int clear_events = 2130903041;
        public static final int corrected_time = 2130903042;
        public static final int countdown_time = 2130903043;
        public static final int device_time_delta = 2130903044;
        public static final int event_list = 2130903045;
        public static final int gps_info = 2130903046;
        public static final int hour = 2130903047;
        public static final int lat_long_alt = 2130903048;
        public static final int menu_about = 2130903049;
        public static final int menu_change_theme = 2130903050;
        public static final int menu_change_timezone = 2130903051;
        public static final int menu_countdown = 2130903052;
        public static final int menu_help = 2130903053;
        public static final int menu_occultation = 2130903054;
        public static final int minute = 2130903055;
        public static final int second = 2130903056;
    }
    public static final class menu {
        private menu() {
        }
        public static final int menu = 2131034112;
    }
    public static final class string {
        private string() {
        }
        public static final int about_string = 2131165184;
        public static final int app_name = 2131165185;
        public static final int help_string = 2131165186;
        public static final int occultation_string = 2131165187;
    }
    public static final class style {
        private style() {
        }
        public static final int AlertDialogNight = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int ButtonStyle = 2131230722;
        public static final int MyTheme_ActionBarStyle = 2131230723;
        public static final int NightButtonStyle = 2131230724;
        public static final int NightTheme = 2131230725;
        public static final int TextViewStyle = 2131230726;
    }
}
