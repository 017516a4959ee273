package com.TalreDex;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int boy=0x7f020000;
        public static final int boybackground=0x7f020001;
        public static final int boybody=0x7f020002;
        public static final int boyhead=0x7f020003;
        public static final int guitarleft45=0x7f020004;
        public static final int guitarright=0x7f020005;
        public static final int guitarright43=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int icon48=0x7f020008;
        public static final int icon512=0x7f020009;
        public static final int icon72=0x7f02000a;
        public static final int snowflake0=0x7f02000b;
        public static final int snowflake1=0x7f02000c;
        public static final int snowflake2=0x7f02000d;
        public static final int snowflake3=0x7f02000e;
        public static final int square3x3=0x7f02000f;
        public static final int square5x5=0x7f020010;
    }
    public static final class id {
        public static final int imageView1=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int description=0x7f050001;
    }
    public static final class xml {
        public static final int snowmetadata=0x7f040000;
    }
}
