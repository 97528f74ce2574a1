package io.github.calbevik.scda;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130771975;
        public static int ic_launcher_foreground = 2130771976;
        public static int ic_launcher_monochrome = 2130771977;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130837504;
    }
}
