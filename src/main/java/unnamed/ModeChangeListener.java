/*
 * Sets the settings mode from the checked radio button's position in its group. It shows the
 * matching layout, then refreshes the mode views and runs the change check.
 */
package unnamed;

import android.view.View;
import android.widget.RadioGroup;

import pl.elnobex.lbx_android.activities.SettingsActivity;

/**
 * Radio child 0 is the hotspot mode, 1 the AP-client mode; each shows its own fields.
 */
public final class ModeChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final SettingsActivity activity;

    public ModeChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // The mode is the child position, not the id, so layout order decides it; a cleared group
        // (id -1) gives null, then index -1, which falls to the AP-client branch.
        int mode = group.indexOfChild(group.findViewById(checkedId));
        SettingsActivity.setMode(activity, mode);
        if (mode == 0) {
            SettingsActivity.getApLayout(activity).setVisibility(View.VISIBLE);
            SettingsActivity.getApClientLayout(activity).setVisibility(View.GONE);
        } else {
            SettingsActivity.getApLayout(activity).setVisibility(View.GONE);
            SettingsActivity.getApClientLayout(activity).setVisibility(View.VISIBLE);
        }
        // Runs after the visibility change, so the refresh and the change check see the new mode.
        SettingsActivity.refreshModeViews(activity);
        SettingsActivity.checkSettingsChanged(activity);
    }
}
