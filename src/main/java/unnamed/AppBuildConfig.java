package unnamed;

/**
 * Build constants that ACRA reads by reflection (@AcraCore buildConfigClass).
 */
public final class AppBuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "pl.label.trans_logger";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 123;
	public static final String VERSION_NAME = "1.3.23";
}
