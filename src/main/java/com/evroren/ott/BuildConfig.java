package com.evroren.ott;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evroren.ott";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 108;
    public static final String VERSION_NAME = "2.0.108";

    public static final String DEFAULT_SERVER = "";
    public static final String USER_AGENT = "CrushOTT/1.0";

    // A run points the app at another config host with -Dott.config.url=...
    public static final String CONFIG_URL = System.getProperty("ott.config.url", "https://config.example/app/config.json");
}
