package com.pelvero.nativemodules.PelveroCamera;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_stat_name = 2131230899;

        public static int launch_screen_empty = 2131230913;
    }
}
