package com.prideza.gpsnap;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int launch_background = 0x7f080072;
        public static final int splash_bg = 0x7f080086;

        private drawable() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0f001d;

        private string() {}
    }

    public static final class style {
        public static final int LaunchTheme = 0x7f1000a1;
        public static final int NormalTheme = 0x7f1000a2;

        private style() {}
    }

    public static final class xml {
        public static final int file_path = 0x7f120000;
        public static final int network_security_config = 0x7f120003;

        private xml() {}
    }
}
