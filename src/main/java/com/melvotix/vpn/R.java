package com.melvotix.vpn;

public final class R {

    public static final class drawable {
        public static final int bg_gradient = 0x7f020009;
        public static final int bg_banner = 0x7f020000;
        public static final int bg_pulse_ring = 0x7f020011;
        public static final int bg_power_btn_on = 0x7f020010;
        public static final int bg_power_btn_off = 0x7f02000f;
        public static final int bg_card = 0x7f020003;
        public static final int bg_pill_connected = 0x7f02000c;
        public static final int bg_pill_connecting = 0x7f02000d;
        public static final int bg_pill_disconnected = 0x7f02000e;
        public static final int bg_icon_btn = 0x7f02000b;
        public static final int bg_gradient_dark = 0x7f02000a;
        public static final int bg_pulse_ring_cyber = 0x7f020012;
        public static final int bg_card_dark = 0x7f020006;
        public static final int bg_dialog = 0x7f020007;
        public static final int bg_dialog_dark = 0x7f020008;
        public static final int bg_status_disconnected = 0x7f020015;
        public static final int bg_status_connecting = 0x7f020014;
        public static final int bg_status_connected = 0x7f020013;
        public static final int bg_btn_on = 0x7f020002;
        public static final int bg_btn_off = 0x7f020001;
        public static final int bg_card_cyber_light = 0x7f020005;
        public static final int bg_card_cyber_dark = 0x7f020004;
        public static final int ic_shield = 0x7f02001e;
        public static final int ic_server = 0x7f02001c;
        public static final int ic_time = 0x7f020020;
        public static final int ic_power = 0x7f02001a;
        public static final int ic_settings = 0x7f02001d;
        public static final int ic_sun = 0x7f02001f;
        public static final int ic_moon = 0x7f020019;
        public static final int ic_bolt = 0x7f020016;
        public static final int ic_check_circle = 0x7f020018;
        public static final int ic_chat = 0x7f020017;
        public static final int ic_refresh = 0x7f02001b;
        public static final int ic_webrtc = 0x7f020021;
    }

    public static final class id {
        public static final int root_layout = 0x7f030000;
        public static final int web_view = 0x7f030001;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int tagline = 0x7f050011;
        public static final int banner_connected_title = 0x7f050002;
        public static final int banner_connected_subtitle = 0x7f050001;
        public static final int server_title = 0x7f050009;
        public static final int server_detail = 0x7f050007;
        public static final int server_name = 0x7f050008;
        public static final int status_disconnected = 0x7f050010;
        public static final int status_connecting = 0x7f05000f;
        public static final int status_connected = 0x7f05000e;
        public static final int btn_disconnect = 0x7f050005;
        public static final int btn_connect = 0x7f050003;
        public static final int btn_connecting = 0x7f050004;
        public static final int stat_traffic = 0x7f05000d;
        public static final int stat_ping = 0x7f05000a;
        public static final int stat_speed = 0x7f05000b;
        public static final int stat_time = 0x7f05000c;
        public static final int footer_text = 0x7f050006;
    }

    public static final class style {
        public static final int Theme_MelvotixVPN = 0x7f060000;
    }

    public static final class color {
        public static final int bg_start = 0x7f01000a;
        public static final int bg_end = 0x7f010009;
        public static final int bg_dark_start = 0x7f010008;
        public static final int bg_dark_end = 0x7f010007;
        public static final int card_bg = 0x7f010011;
        public static final int card_stroke = 0x7f010014;
        public static final int card_dark_bg = 0x7f010012;
        public static final int card_dark_stroke = 0x7f010013;
        public static final int sunrise_orange = 0x7f01001b;
        public static final int sunrise_orange_light = 0x7f01001c;
        public static final int soft_blue = 0x7f01001a;
        public static final int btn_on_start = 0x7f010010;
        public static final int btn_on_end = 0x7f01000f;
        public static final int btn_off_start = 0x7f01000e;
        public static final int btn_off_end = 0x7f01000d;
        public static final int btn_danger_start = 0x7f01000c;
        public static final int btn_danger_end = 0x7f01000b;
        public static final int neon_cyan = 0x7f010017;
        public static final int neon_blue = 0x7f010016;
        public static final int accent_blue = 0x7f010000;
        public static final int primary_blue = 0x7f010018;
        public static final int light_blue_tint = 0x7f010015;
        public static final int pulse_blue = 0x7f010019;
        public static final int text_primary = 0x7f01001f;
        public static final int text_secondary = 0x7f010020;
        public static final int text_muted = 0x7f01001e;
        public static final int text_hint = 0x7f01001d;
        public static final int badge_connected_bg = 0x7f010001;
        public static final int badge_connected_text = 0x7f010002;
        public static final int badge_connecting_bg = 0x7f010003;
        public static final int badge_connecting_text = 0x7f010004;
        public static final int badge_disconnected_bg = 0x7f010005;
        public static final int badge_disconnected_text = 0x7f010006;
    }
}
