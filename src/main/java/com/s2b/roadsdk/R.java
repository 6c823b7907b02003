package com.s2b.roadsdk;

public final class R {
    public static final class string {
        public static final int no_internet_connection = 0x7f070162;
        public static final int sdk_name = 0x7f070163;
        public static final int server_timeout_error = 0x7f070164;
    }
}
