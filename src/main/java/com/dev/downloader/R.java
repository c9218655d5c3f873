package com.dev.downloader;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static final int orbit = 2131623937;
    }

    public static final class string {
        private string() {}

        public static final int unikas_message = 2131690157;
        public static final int unikas_title = 2131690158;
    }
}
