package com.cydalor.axact;

public final class R {
    private R() {}

    public static final class color
    {
        public static final int colorAccent = 0x7f0b0013;
        public static final int colorPrimary = 0x7f0b0014;
        public static final int colorPrimaryDark = 0x7f0b0015;
        private color() {}
    }

    public static final class mipmap
    {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
        private mipmap() {}
    }

    public static final class string
    {
        public static final int app_name = 0x7f070022;
        private string() {}
    }

}
