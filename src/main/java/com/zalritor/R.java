package com.zalritor;

public final class R {
    private R() { }

    public static final class id {
        private id() { }
        public static int root = 2131230863;
        public static int web = 2131230927;
        public static int preview = 2131230854;
    }

    public static final class style {
        private style() { }
        public static int Theme_Zalritor = 2131689740;
    }

    public static final class xml {
        private xml() { }
        public static int file_paths = 2131820544;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131623964;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131492864;
    }
}
