/*
 * Opens SettingsActivity from MainActivity on click and replaces the default transition with the
 * same two animations that the reports button uses.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.SettingsActivity;

/**
 * Settings button: opens the settings screen.
 */
public final class SettingsButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public SettingsButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
        // overridePendingTransition must follow startActivity to apply to this transition.
        this.activity.overridePendingTransition(R.anim.dynamic_2, R.anim.static_3);
    }
}
