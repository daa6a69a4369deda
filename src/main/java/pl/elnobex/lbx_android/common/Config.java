package pl.elnobex.lbx_android.common;

/**
 * App-wide constants.
 */
public class Config {
    /**
     * Name of the external-storage copy of the SETTINGS preferences.
     */
    public static final String CONFIG_FILE_NAME = "trans_logger_config.xml";
}
