/*
 * Broadcast receiver for finished Wi-Fi scans. It reads the latest results from the screen's
 * WifiManager and hands them to SettingsActivity.deliverScanResults.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import pl.elnobex.lbx_android.activities.SettingsActivity;

/**
 * Hands finished Wi-Fi scans to the network picker.
 */
public final class WifiScanReceiver extends BroadcastReceiver {
    public final SettingsActivity activity;

    public WifiScanReceiver(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored. The constant is on the left, so a null action gives false
        // instead of throwing.
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            SettingsActivity.deliverScanResults(activity, SettingsActivity.getWifiManager(activity).getScanResults());
        }
    }
}
