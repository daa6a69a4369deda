package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import pl.elnobex.lbx_android.common.MMLogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Device, network and Wi-Fi helpers shared by the screens and the service.
 */
public class DeviceUtils {

    private static WifiManager.WifiLock wifiLock;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both times in ms; same calendar day in the default time zone.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isGooglePlay(Context context) {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /**
     * True on small-screen handhelds, which get the smaller clock titles.
     */
    public static boolean isSmallScreen() {
        return android.content.res.Resources.getSystem().getConfiguration().smallestScreenWidthDp < 360;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Licence id of this device: nine digits from ANDROID_ID, shown as "123-456-789". Without the
     * dashes it parses as an int.
     */
    public static String getSystemId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String digits = String.format("%09d", (String.valueOf(androidId).hashCode() & 0x7fffffff) % 1000000000);
        return digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /**
     * The device's own name (SETTINGS "name").
     */
    public static String getDeviceLabel(Context context) {
        return getSharedSettings(context).getString("name", "");
    }

    public static SharedPreferences getSharedSettings(Context context) {
        return context.getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Copies every preference as text into the file of that name in external storage.
     */
    public static void savePreferencesToExternal(SharedPreferences preferences, String fileName) {
        Properties props = new Properties();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            props.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), fileName))) {
            props.store(out, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Wi-Fi and hotspot ----

    public static IntentFilter getIntentFilterApAndWiFi() {
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return filter;
    }

    public static String getWifiState(int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING: return "DISABLING";
            case WifiManager.WIFI_STATE_DISABLED: return "DISABLED";
            case WifiManager.WIFI_STATE_ENABLING: return "ENABLING";
            case WifiManager.WIFI_STATE_ENABLED: return "ENABLED";
            default: return "UNKNOWN " + state;
        }
    }

    /**
     * Hidden WIFI_AP_STATE_* values 10-14.
     */
    public static String getTetheringState(int state) {
        switch (state) {
            case 10: return "DISABLING";
            case 11: return "DISABLED";
            case 12: return "ENABLING";
            case 13: return "ENABLED";
            case 14: return "FAILED";
            default: return "UNKNOWN " + state;
        }
    }

    public static boolean isWifiEnabled(WifiManager wifiManager) {
        return wifiManager.isWifiEnabled();
    }

    public static void setWifiEnabled(Context context, WifiManager wifiManager, boolean enabled) {
        wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Hotspot on, through the hidden isWifiApEnabled; false when it can't be read.
     */
    public static boolean isWiFiTetheringEnabled(WifiManager wifiManager) {
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Switches the hotspot with the hidden setWifiApEnabled; Wi-Fi goes off first when it goes on.
     */
    public static void setWifiTetheringEnabled(Context context, WifiManager wifiManager, boolean enabled) {
        try {
            if (enabled) wifiManager.setWifiEnabled(false);
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, getWifiApConfiguration(wifiManager), enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static WifiConfiguration getWifiApConfiguration(WifiManager wifiManager) {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the hotspot configuration through the hidden setWifiApConfiguration; failures are
     * ignored.
     */
    public static void setWifiApConfiguration(WifiManager wifiManager, WifiConfiguration configuration) {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            method.invoke(wifiManager, configuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the saved networks named ssid; false when the system refuses (networks another app
     * created), true when nothing needed removing.
     */
    public static boolean removeWifiNetwork(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        boolean removed = true;
        if (list != null) {
            for (WifiConfiguration c : list) {
                if (("\"" + ssid + "\"").equals(c.SSID) || ssid.equals(c.SSID)) {
                    removed &= wifiManager.removeNetwork(c.networkId);
                }
            }
            wifiManager.saveConfiguration();
        }
        return removed;
    }

    /**
     * Joins ssid (WPA key password) and switches to it. The gateway names the logger's network;
     * the address itself comes from DHCP.
     */
    public static void connectToSSID(WifiManager wifiManager, String ssid, String password, String gateway) {
        if (!wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true);
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        if (password != null && password.length() > 0) {
            conf.preSharedKey = "\"" + password + "\"";
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(conf);
        if (networkId == -1) {
            WifiConfiguration existing = findConfiguration(wifiManager, conf.SSID);
            if (existing != null) networkId = existing.networkId;
        }
        if (networkId != -1) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
    }

    private static WifiConfiguration findConfiguration(WifiManager wifiManager, String quotedSsid) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration c : list) {
                if (quotedSsid.equals(c.SSID)) return c;
            }
        }
        return null;
    }

    public static WifiConfiguration getCurrentWifiConfiguration(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (info == null || list == null) return null;
        for (WifiConfiguration c : list) {
            if (c.networkId == info.getNetworkId()) return c;
        }
        return null;
    }

    public static boolean isConnectedToSsid(WifiManager wifiManager, String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) return false;
        return info.getSSID().equals("\"" + ssid + "\"") || info.getSSID().equals(ssid);
    }

    /**
     * Holds (true) or releases (false) a Wi-Fi lock, so Wi-Fi stays up with the screen off.
     */
    public static void keepWiFiOn(Context context, boolean on) {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TransLogger:wifi");
            wifiLock.setReferenceCounted(false);
        }
        if (on) wifiLock.acquire();
        else if (wifiLock.isHeld()) wifiLock.release();
    }

    public static void openHotspotSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Reachability of host within 3 s.
     */
    public static boolean pingHost(String host) {
        try {
            return InetAddress.getByName(host).isReachable(3000);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- device models ----

    private static boolean hasSystemLibrary(String name) {
        return new File("/system/lib/" + name).exists() || new File("/system/lib64/" + name).exists();
    }

    /**
     * HDX handheld: its vendor library libhdxutil (buzzer, scanner, printer port switch) is present.
     */
    public static boolean isHdxDevice() {
        return hasSystemLibrary("libhdxutil.so");
    }

    /**
     * The built-in printer of hardware.print (libhardware-print).
     */
    public static boolean isBuiltinPrinter() {
        return hasSystemLibrary("libhardware-print.so");
    }

    /**
     * The HDX printer, reached over its USB session.
     */
    public static boolean isUsbPrinter() {
        return isHdxDevice();
    }

    /**
     * The serial printer sits behind a USB serial device node.
     */
    public static boolean useUsb() {
        return new File("/dev/ttyUSB0").exists();
    }

    public static boolean hasBuildinPrinter() {
        return isBuiltinPrinter() || isUsbPrinter();
    }

    // ---- text ----

    /**
     * Null-safe. For plain (printer) or pdf text the Polish letters become ASCII.
     */
    public static String formatText(String text, boolean plain, boolean pdf) {
        if (text == null) return "";
        if (!plain && !pdf) return text;
        String from = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
        String to = "acelnoszzACELNOSZZ";
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            int k = from.indexOf(sb.charAt(i));
            if (k >= 0) sb.setCharAt(i, to.charAt(k));
        }
        return sb.toString();
    }

    public static String padRight(String text, int width) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }

    /**
     * Only the spaces that right-align text in width; the caller appends the text.
     */
    public static String padLeft(String text, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < width; i++) sb.append(' ');
        return sb.toString();
    }

    /**
     * text right-aligned in width.
     */
    public static String formatValue(String text, int width) {
        return padLeft(text, width) + text;
    }

    /**
     * A duration in seconds, e.g. "1h 2min 3s".
     */
    public static String formatValue(long seconds, Context context) {
        long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return (h > 0 ? h + "h " : "") + (h > 0 || m > 0 ? m + "min " : "") + s + "s";
    }

    /**
     * A duration in seconds as h:mm:ss, or mm:ss under an hour.
     */
    public static String formatValuePlain(long seconds) {
        long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }

    // ---- activities screens ----

    /**
     * Opens url in a browser; nothing happens when no app can show it.
     */
    public static void openUrl(String url, Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * date plus days (the oldest allowed back-dated start is two days back).
     */
    public static java.util.Date shiftDate(java.util.Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The phone holds a saved network named ssid.
     */
    public static boolean isNetworkSaved(WifiManager wifiManager, String ssid) {
        return findConfiguration(wifiManager, "\"" + ssid + "\"") != null || findConfiguration(wifiManager, ssid) != null;
    }

    public static void hideKeyboard(Activity activity) {
        android.view.View view = activity.getCurrentFocus();
        if (view != null) {
            ((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Writes the settings into the encrypted XML file that activities.StartActivity reads back
     * on a fresh install: every setting (SAVE), or the ride inputs merged into the file
     * (TRACK_SETTINGS). Keys and values are encrypted with SettingsCipher.
     */
    public static void syncPreferences(SharedPreferences preferences, PrefsSyncMode mode) {
        File file = new File(Environment.getExternalStorageDirectory(), PrefsSyncMode.SETTINGS_FILE);
        SettingsCipher cipher = new SettingsCipher();
        Properties props = new Properties();
        try {
            if (!mode.keys.isEmpty() && file.exists()) {
                try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                    props.loadFromXML(in);
                }
            }
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (mode.keys.isEmpty() || mode.keys.contains(entry.getKey())) {
                    props.setProperty(cipher.encrypt(entry.getKey(), PrefsSyncMode.SETTINGS_KEY),
                            cipher.encrypt(String.valueOf(entry.getValue()), PrefsSyncMode.SETTINGS_KEY));
                }
            }
            try (OutputStream out = new FileOutputStream(file)) {
                props.storeToXML(out, null);
            }
        } catch (Exception e) {
            MMLogManager.writeLog("SETTINGS SAVE TO FILE ERROR " + e);
        }
    }
}
