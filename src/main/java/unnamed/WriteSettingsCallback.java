/*
 * Dialog callback that, on confirm, opens the system page where this app can be allowed to change
 * system settings.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * "Allow modifying system settings" dialog: enable opens the system page for this app.
 */
public final class WriteSettingsCallback implements DialogCallback {
    public final Activity activity;

    public WriteSettingsCallback(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * A second constructor takes the MainActivity from the activities package, so either main
     * screen class can use this callback.
     */
    public WriteSettingsCallback(pl.elnobex.lbx_android.activities.MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        // The "package:" URI with this app's package name opens the page for this app, not the
        // list of all apps.
        this.activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + this.activity.getPackageName())));
    }
}
