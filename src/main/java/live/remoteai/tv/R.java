package live.remoteai.tv;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f040001;
        public static int accessibility_description = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {}

        public static int remote_ai_hero = 0x7f020000;
        public static int tv_icon_foreground = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int tv_icon = 0x7f030001;
        public static int tv_banner = 0x7f030000;
    }

    public static final class color {
        private color() {}

        public static int remote_ai_icon_background = 0x7f010000;
    }

    public static final class style {
        private style() {}

        public static int RemoteAITheme = 0x7f050000;
    }

    public static final class xml {
        private xml() {}

        public static int remote_ai_accessibility = 0x7f060000;
    }
}
