package com.gallarix;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int itmTestPattern=0x7f070007;
        public static final int line=0x7f070003;
        public static final int switchDblClickSkipTrack=0x7f070005;
        public static final int switchDisableHeadsetRedial=0x7f070002;
        public static final int switchSingleClickSkipTrack=0x7f070006;
        public static final int switchGallaRix=0x7f070000;
        public static final int textView=0x7f070004;
        public static final int txtDebug=0x7f070001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f060000;
    }
    public static final class string {
        public static final int SMSVibrationPattern=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int default_double_click_duration=0x7f050002;
        public static final int default_sms_vibration_pattern=0x7f050003;
        public static final int default_vibration_pattern=0x7f050004;
        public static final int empty=0x7f050005;
        public static final int service=0x7f050006;
        public static final int serviceStarted=0x7f050007;
        public static final int serviceStopped=0x7f050008;
        public static final int start=0x7f050009;
        public static final int starting=0x7f05000a;
        public static final int stop=0x7f05000b;
        public static final int stopping=0x7f05000c;
        public static final int testPattern=0x7f05000d;
        public static final int title_activity_smart_settings=0x7f05000e;
        public static final int vibrationPattern=0x7f05000f;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
