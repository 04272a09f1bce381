package cn.torrotra.capture;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.torrotra.capture";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.3.2";
    public static final String CAPTURE_ORIGIN = System.getProperty("capture.origin", "https://203.0.113.10");
    public static final String UPDATE_FEED = System.getProperty("capture.updateFeed", "https://203.0.113.10/0015/downloads/capture-update.json");
}
