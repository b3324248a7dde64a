package org.lanmelia.android;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int launcher_backdrop = 0x7f010000;
        public static int launcher_button = 0x7f010001;
        public static int launcher_card = 0x7f010002;
        public static int launcher_logo = 0x7f010003;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_launcher = 0x7f030000;

        private layout() {}
    }

    public static final class string {
        public static int launcher_checking = 0x7f050000;
        public static int launcher_choose = 0x7f050001;
        public static int launcher_credits = 0x7f050002;
        public static int launcher_description = 0x7f050003;
        public static int launcher_logo = 0x7f050004;
        public static int launcher_platform = 0x7f050005;
        public static int launcher_title = 0x7f050006;
        public static int launcher_unavailable = 0x7f050007;

        private string() {}
    }

    public static final class xml {
        public static int locales_config = 0x7f060000;

        private xml() {}
    }

    public static final class id {
        public static int choose_game = 0x7f020000;
        public static int launcher_credits = 0x7f020001;
        public static int launcher_panel = 0x7f020002;
        public static int launcher_status = 0x7f020003;

        private id() {}
    }
}
