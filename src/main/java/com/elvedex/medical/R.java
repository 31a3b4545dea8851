package com.elvedex.medical;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int title_activity_main = 2131624002;
        public static int project_id = 2131623999;
        public static int gcm_defaultSenderId = 2131623993;
        public static int default_web_client_id = 2131623990;
        public static int app_name = 2131623964;
        public static int google_app_id = 2131623995;
        public static int google_api_key = 2131623994;
        public static int google_crash_reporting_api_key = 2131623996;
        public static int google_storage_bucket = 2131623997;
        public static int firebase_database_url = 2131623992;
    }

    public static final class color {

        private color() {
        }

        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int colorAccent = 2131034155;
    }

    public static final class raw {

        private raw() {
        }

        public static int ringtone = 2131558401;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int AppTheme_NoActionBar = 2131689478;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int splash = 2131165315;
        public static int ic_notification = 2131165300;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class xml {

        private xml() {
        }

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
