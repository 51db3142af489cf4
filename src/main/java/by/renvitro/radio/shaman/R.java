package by.renvitro.radio.shaman;

public final class R {
    public static final class attr {
        public static final int minTextSize = 0x7f010000;
        public static final int precision = 0x7f010001;
        public static final int sizeToFit = 0x7f010002;
    }
    public static final class drawable {
        public static final int background_fill = 0x7f020000;
        public static final int bg_blue = 0x7f020001;
        public static final int bg_fucia = 0x7f020002;
        public static final int bg_green = 0x7f020003;
        public static final int bg_orange = 0x7f020004;
        public static final int bg_red = 0x7f020005;
        public static final int bg_yellow = 0x7f020006;
        public static final int btn_chill = 0x7f020007;
        public static final int btn_cookie = 0x7f020008;
        public static final int btn_euro = 0x7f020009;
        public static final int btn_gold = 0x7f02000a;
        public static final int btn_russian = 0x7f02000b;
        public static final int btn_shaman = 0x7f02000c;
        public static final int button_chill_normal = 0x7f02000d;
        public static final int button_chill_selected = 0x7f02000e;
        public static final int button_cookie_normal = 0x7f02000f;
        public static final int button_cookie_selected = 0x7f020010;
        public static final int button_euro_normal = 0x7f020011;
        public static final int button_euro_selected = 0x7f020012;
        public static final int button_gold_normal = 0x7f020013;
        public static final int button_gold_selected = 0x7f020014;
        public static final int button_russian_normal = 0x7f020015;
        public static final int button_russian_selected = 0x7f020016;
        public static final int button_shaman_normal = 0x7f020017;
        public static final int button_shaman_selected = 0x7f020018;
        public static final int fon_lanscape = 0x7f020019;
        public static final int fon_portret = 0x7f02001a;
        public static final int ic_launcher = 0x7f02001b;
        public static final int ic_stat_play_arrow = 0x7f02001c;
        public static final int icon_bar = 0x7f02001d;
        public static final int progress = 0x7f02001e;
        public static final int progress_fill = 0x7f02001f;
        public static final int shaman = 0x7f020020;
        public static final int thump = 0x7f020021;
        public static final int title = 0x7f020022;
        public static final int toggle_bitrate = 0x7f020023;
        public static final int vk = 0x7f020024;
    }
    public static final class id {
        public static final int chill = 0x7f04000a;
        public static final int cookie = 0x7f040006;
        public static final int euro = 0x7f040007;
        public static final int gold = 0x7f040008;
        public static final int ll_logo = 0x7f040000;
        public static final int ok = 0x7f04000d;
        public static final int russian = 0x7f040009;
        public static final int shaman128 = 0x7f040005;
        public static final int shamanImg = 0x7f040001;
        public static final int status = 0x7f040004;
        public static final int time_picker = 0x7f04000c;
        public static final int title = 0x7f040002;
        public static final int vk = 0x7f040003;
        public static final int volume = 0x7f04000b;
    }
    public static final class layout {
        public static final int main = 0x7f030000;
        public static final int timer = 0x7f030001;
    }
    public static final class styleable {
        public static final int[] AutofitTextView = { 0x7f010000, 0x7f010001, 0x7f010002 };
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
    }
}
