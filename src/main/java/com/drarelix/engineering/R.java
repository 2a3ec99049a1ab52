package com.drarelix.engineering;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        /** @drawable/ic_launcher_background */
        public static int ic_launcher_background = 0x7f070060;
        /** @drawable/ic_launcher_foreground */
        public static int ic_launcher_foreground = 0x7f070061;
        /** @drawable/ic_stat_portal */
        public static int ic_stat_portal = 0x7f070062;
        /** @drawable/splash */
        public static int splash = 0x7f070071;
    }
    public static final class mipmap {
        private mipmap() {}
        /** @mipmap/ic_launcher */
        public static int ic_launcher = 0x7f0c0000;
        /** @mipmap/ic_launcher_foreground */
        public static int ic_launcher_foreground = 0x7f0c0001;
        /** @mipmap/ic_launcher_round */
        public static int ic_launcher_round = 0x7f0c0002;
    }
    public static final class string {
        private string() {}
        /** @string/app_name */
        public static int app_name = 0x7f0d001c;
        /** @string/custom_url_scheme */
        public static int custom_url_scheme = 0x7f0d0024;
        /** @string/package_name */
        public static int package_name = 0x7f0d0026;
        /** @string/title_activity_main */
        public static int title_activity_main = 0x7f0d0029;
    }
    public static final class color {
        private color() {}
        /** @color/ic_launcher_background */
        public static int ic_launcher_background = 0x7f050038;
    }
    public static final class style {
        private style() {}
        /** @style/AppTheme */
        public static int AppTheme = 0x7f0e0005;
        /** @style/AppTheme.NoActionBar */
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        /** @style/AppTheme.NoActionBarLaunch */
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }
    public static final class layout {
        private layout() {}
        /** @layout/activity_main */
        public static int activity_main = 0x7f0b001c;
    }
    public static final class xml {
        private xml() {}
        /** @xml/config */
        public static int config = 0x7f100000;
        /** @xml/file_paths */
        public static int file_paths = 0x7f100001;
    }
}
