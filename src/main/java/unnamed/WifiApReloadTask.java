package unnamed;

import android.net.wifi.WifiConfiguration;
import android.os.Build;

import pl.elnobex.lbx_android.activity.SettingsActivity;

/**
 * Runs shortly after the hotspot or Wi-Fi came up: below API 24 the access point fields are
 * reloaded from the hotspot configuration, then the form is compared again.
 */
public final class WifiApReloadTask implements Runnable {
    public final SettingsActivity activity;

    public WifiApReloadTask(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            WifiConfiguration accessPointConf = DeviceUtils.getWifiApConfiguration(this.activity.wifiManager);
            if (accessPointConf != null) {
                this.activity.apSsidInput.setText(accessPointConf.SSID);
                this.activity.apPasswordInput.setText(accessPointConf.preSharedKey);
            }
        }
        this.activity.hasUnsavedChanges();
    }
}
