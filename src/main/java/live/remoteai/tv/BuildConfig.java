package live.remoteai.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "live.remoteai.tv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 49;
    public static final String VERSION_NAME = "0.49.0";
    public static final String REMOTEAI_BASE = "https://mcp.service.example";
}
