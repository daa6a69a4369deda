package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.elnobex.lbx_android.activities.SettingsActivity;

/**
 * Wi-Fi and hotspot state changes refresh the mode views and the change check.
 */
public final class NetworkStateReceiver extends BroadcastReceiver {
    public final SettingsActivity activity;

    public NetworkStateReceiver(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SettingsActivity.refreshModeViews(activity);
        SettingsActivity.checkSettingsChanged(activity);
    }
}
