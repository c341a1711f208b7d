package cz.obnoto.android.dochazka.ui;

public final class R {
    private R() {

    }

    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background=0x7f060029;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_action_next_item=0x7f08006f;
        public static int ic_action_previous_item=0x7f080070;
        public static int ic_action_remove=0x7f080071;
        public static int ic_cdv_splashscreen=0x7f080072;
    }

    public static final class id {
        private id() {}

        public static int camera_container=0x7f09004c;
        public static int camera_loader=0x7f09004d;
        public static int camera_loader_spinner=0x7f09004e;
        public static int frame_camera_cont=0x7f090073;
        public static int frame_container=0x7f090074;
        public static int frame_view=0x7f090075;
        public static int picture_view=0x7f0900a2;
        public static int video_view=0x7f0900f7;
    }

    public static final class layout {
        private layout() {}

        public static int camera_activity=0x7f0c001e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0e0000;
    }

    public static final class string {
        private string() {}

        public static int activity_name=0x7f10001b;
        public static int app_name=0x7f10001d;
        public static int com_google_firebase_crashlytics_mapping_file_id=0x7f100037;
        public static int default_web_client_id=0x7f100050;
        public static int diag_google_webview_cancel=0x7f100051;
        public static int diag_google_webview_message=0x7f100052;
        public static int diag_google_webview_proceed=0x7f100053;
        public static int diag_google_webview_title=0x7f100054;
        public static int firebase_database_url=0x7f100055;
        public static int gcm_defaultSenderId=0x7f100056;
        public static int google_api_key=0x7f100057;
        public static int google_app_id=0x7f100058;
        public static int google_crash_reporting_api_key=0x7f100059;
        public static int google_storage_bucket=0x7f10005a;
        public static int launcher_name=0x7f100062;
        public static int project_id=0x7f1000ac;
    }

    public static final class style {
        private style() {}

        public static int CameraPreviewTheme=0x7f1100a8;
        public static int Theme_App_SplashScreen=0x7f110104;
    }

    public static final class xml {
        private xml() {}

        public static int cdv_core_file_provider_paths=0x7f130000;
        public static int config=0x7f130001;
        public static int device_admin=0x7f130002;
        public static int file_paths=0x7f130003;
        public static int localnotification_provider_paths=0x7f130005;
        public static int usb_device_filter=0x7f130007;
    }
}
