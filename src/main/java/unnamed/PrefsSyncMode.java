package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * What DeviceUtils.syncPreferences writes into the encrypted settings file on external storage (read
 * back by the start screen on a fresh install): the ride inputs, or every setting.
 */
public enum PrefsSyncMode {
    TRACK_SETTINGS("carID", "trackID", "alarmL", "alarmH", "alarmDoor"),
    SAVE;

    /** File name under the external storage root. */
    public static final String SETTINGS_FILE = "trans_logger_settings.xml";
    /** Passphrase of SettingsCipher for the keys and values of that file. */
    public static final String SETTINGS_KEY = "trans_logger";
    /** Preference holding the unique device id shown on the status screen. */
    public static final String DEVICE_ID_KEY = "uniqueDeviceId";

    /** Keys this mode writes; empty means all. */
    public final List<String> keys;

    PrefsSyncMode(String... keys) {
        this.keys = Arrays.asList(keys);
    }
}
