package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activities.SettingsActivity;

/**
 * Leaves the settings without saving.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public CancelClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SettingsActivity.setExitConfirmed(activity, true);
        activity.finish();
    }
}
