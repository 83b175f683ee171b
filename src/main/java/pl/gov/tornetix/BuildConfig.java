package pl.gov.tornetix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "pl.gov.tornetix";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 97;
    public static final String VERSION_NAME = "1.5.8";
}
