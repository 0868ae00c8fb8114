package com.sylelor.sdk;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200ad;
    }
    public static final class id {
        public static final int button1=0x7f0b00d8;
        public static final int button2=0x7f0b00d9;
        public static final int button3=0x7f0b00da;
        public static final int button4=0x7f0b00db;
        public static final int button5=0x7f0b00dc;
        public static final int button6=0x7f0b00dd;
        public static final int button7=0x7f0b00de;
    }
    public static final class layout {
        public static final int mainlayout=0x7f030033;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
