package unnamed;

import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the system Wi-Fi settings, where the user can remove the saved network.
 */
public final class WifiRemoveDialogListener implements DialogCallback {
    public final AppCompatActivity activity;

    public WifiRemoveDialogListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
