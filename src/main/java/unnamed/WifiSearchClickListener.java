/*
 * Click listener that opens the settings screen's Wi-Fi network picker through
 * SettingsActivity.openWifiPicker.
 */
package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activities.SettingsActivity;

/**
 * Opens the Wi-Fi network picker.
 */
public final class WifiSearchClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public WifiSearchClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SettingsActivity.openWifiPicker(activity);
    }
}
