package com.Cytatra.LT3REU;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034168;
    }

    public static final class id {
        private id() {}

        public static int glView = 2131230806;
    }

    public static final class layout {
        private layout() {}

        public static int main = 2131427359;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {}

        public static int language = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int title_activity_main = 2131623975;
        public static int touch_here = 2131623976;
    }

    public static final class style {
        private style() {}

        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131689737;
    }
}
