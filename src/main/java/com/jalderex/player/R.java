package com.jalderex.player;

/**
 * R — Resource IDs.
 */
public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int player_root     = 2131165316;
        public static int player_webview  = 2131165317;
        public static int player_retry    = 2131165313;
        public static int player_retry_message = 2131165315;
        public static int player_retry_button  = 2131165314;
    }

    public static final class layout {
        private layout() {}
        public static int activity_player_fallback = 2131296256;
    }

    public static final class drawable {
        private drawable() {}
        public static int nexus_logo      = 2131034200;
        public static int ic_launcher_background = 2131034198;
        public static int ic_launcher_foreground = 2131034199;
        public static int usc_logo        = 2131034214;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int Theme_JaldeRex = 2131558445;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131689472;
    }
}
