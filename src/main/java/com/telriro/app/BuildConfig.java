package com.telriro.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telriro.app";
    public static final String BUILD_TYPE = "release";
    public static final String OTA_PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEt9G5yoVfUstrxMN8vfUXy6Hrnn4vVsXGGAAdjhC0bCD9GG9IFcYUzgm9ehFsm7OqBwGNb3rRtn+6sL0J0fMhXQ==";
    public static final String VERSION_NAME = "2.2.0";
    public static final String API_URLS = "https://primary.example,https://mirror.example";
    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 9;
    public static final int NATIVE_LEVEL = 1;
}
