package com.selberix.sgzhg.unitysdk;

public final class R {
    private R() {}

    public static final class style {
        public static final int BaseUnityTheme = 0x7f0c00a4;
        public static final int UnityThemeSelector = 0x7f0c0129;
        public static final int UnityThemeSelector_Translucent = 0x7f0c012a;
    }
    public static final class string {
        public static final int game_view_content_description = 0x7f0b0052;
    }
    public static final class id {
        public static final int unitySurfaceView = 0x7f07011e;
    }
    public static final class drawable {
        public static final int app_banner = 0x7f060056;
    }
}
