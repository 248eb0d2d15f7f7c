package mv.weplay.phone;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "mv.weplay.phone";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "0.10.2-pass3-fixes";

    /**
     * Default base URL baked at build time.
     */
    public static final String DEFAULT_BASE_URL = "https://media.example";
}
