package com.rallavel.tvbrowser;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int btn_menu = 2131230812;

        public static int m_home = 2131230911;
        public static int m_reload = 2131230913;
        public static int m_shields = 2131230915;
        public static int m_clear = 2131230909;
        public static int m_desktop = 2131230910;
        public static int m_zoom_in = 2131230916;
        public static int m_zoom_out = 2131230917;
        public static int m_bookmarks = 2131230908;
        public static int m_add_bookmark = 2131230906;
        public static int m_search_engine = 2131230914;
        public static int m_pointer = 2131230912;
        public static int m_address = 2131230907;

        public static int url_bar = 2131231040;
        public static int progress = 2131230950;
        public static int cursor = 2131230834;
        public static int shield_badge = 2131230978;
        public static int toast = 2131231029;
        public static int web = 2131231050;

        public static int menu_panel = 2131230920;
        public static int menu_stat = 2131230921;
        public static int toolbar = 2131231031;
        public static int fullscreen_host = 2131230871;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2131165264;
        public static int app_banner = 2131165263;  // drawable/app_banner
        public static int progress_bar = 2131165295;
        public static int urlbar_bg = 2131165301;
        public static int menu_item_bg = 2131165280;
        public static int menu_scrim = 2131165281;
        public static int badge_bg = 2131165265;    // drawable/badge_bg
        public static int toast_bg = 2131165297;
        public static int toolbar_scrim = 2131165298;
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131492892;
        public static int url_hint = 2131492915;
        public static int menu = 2131492912;
        public static int m_home = 2131492905;
        public static int m_reload = 2131492907;
        public static int m_shields = 2131492909;
        public static int m_clear = 2131492903;
        public static int m_desktop = 2131492904;
        public static int m_zoom_in = 2131492910;
        public static int m_zoom_out = 2131492911;
        public static int m_bookmarks = 2131492902;
        public static int m_add_bookmark = 2131492900;
        public static int m_search_engine = 2131492908;
        public static int m_pointer = 2131492906;
        public static int m_address = 2131492901;
        private string() {}
    }

    public static final class color {
        private color() {}
        public static int ember = 2131034159;
        public static int ember_dim = 2131034160;
        public static int ink = 2131034167;
        public static int ink_soft = 2131034168;
        public static int paper = 2131034184;
        public static int muted = 2131034181;
    }

    public static final class style {
        private style() {}
        public static int Theme_Ember = 2131558667;
        public static int Theme_Ember_Dialog = 2131558668;
        public static int MenuItem = 2131558561;
    }
}
