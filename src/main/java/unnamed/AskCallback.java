package unnamed;

import android.content.Intent;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.SettingsActivity;

/**
 * "Device name not set" dialog: the confirming button opens the settings.
 */
public final class AskCallback implements DialogCallback {
    public final MainActivity activity;

    public AskCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
        this.activity.overridePendingTransition(R.anim.dynamic_2, R.anim.static_3);
    }
}
