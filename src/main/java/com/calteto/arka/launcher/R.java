package com.calteto.arka.launcher;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131099748;
        public static int ic_launcher_foreground = 2131099749;
        public static int ic_stat_music = 2131099750;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558430;
        public static int share_label = 2131558519;

        public static int reader_share_label = 2131558516;
    }

    public static final class style {
        private style() {}

        public static int Theme_ArkaHome        = 2131624205;
        public static int Theme_ArkaHome_Glass  = 2131624206;
    }

    public static final class color {
        private color() {}

        public static int home_bg = 2130968628;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
    }

    public static final class font {
        private font() {}

        public static int inter                  = 2131165184;
        public static int jetbrains_mono_regular = 2131165187;
        public static int jetbrains_mono_medium  = 2131165186;
        public static int jetbrains_mono_bold    = 2131165185;
    }
}
