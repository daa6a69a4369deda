/*
 * Saves the settings screen on click. The settings are persisted, the exit is marked confirmed and
 * the activity is finished only when SettingsActivity.checkFields accepts the input; otherwise the
 * screen stays open.
 */
package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activities.SettingsActivity;

/**
 * Saves valid settings and closes the screen.
 */
public final class SaveClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public SaveClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (SettingsActivity.checkFields(activity)) {
            SettingsActivity.persistSettings(activity);
            SettingsActivity.setExitConfirmed(activity, true);
            activity.finish();
        }
    }
}
