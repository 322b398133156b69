package ma.gerox.pos;

/**
 * Build-time constants.
 */
public final class BuildConfig {

    /** Standard flag — true in debug builds, false in release builds. */
    public static final boolean DEBUG = false;

    /** Application ID / package name. */
    public static final String APPLICATION_ID = "ma.gerox.pos";

    /** Build type (release / debug). */
    public static final String BUILD_TYPE = "release";

    /** Version name. */
    public static final String VERSION_NAME = "5.175.388";

    /** Version code. */
    public static final int VERSION_CODE = 5175388;

    /** Base64-encoded X.509 EC P-256 public key for OTA signature verification. */
    public static final String GEROX_OTA_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE7pnFgO/j+w+0MbaNw1mu0F8WaGQI4oTn01dRRfHfJ0C2YIXcr4hmRO+ItjJP6XhkZGmwa1hPhEQUaAAoQRC2fw==";
}
