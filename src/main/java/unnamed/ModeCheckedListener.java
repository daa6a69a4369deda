/*
 * Reacts to the mode radio group in SettingsActivity. It stores the checked button's position as
 * the activity's mode, shows the access-point controls for position 0 or the client controls
 * otherwise, and then calls hasUnsavedChanges on the activity.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.widget.RadioGroup;

import pl.elnobex.lbx_android.activity.SettingsActivity;

public final class ModeCheckedListener
implements RadioGroup.OnCheckedChangeListener {
    public final SettingsActivity activity;

    public ModeCheckedListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
        // The mode is the child index of the checked button, not its view id, so reordering
        // buttons in the layout changes the stored values.
        this.activity.mode = radioGroup.indexOfChild(this.activity.findViewById(radioGroup.getCheckedRadioButtonId()));
        if (this.activity.mode == 0) {
            this.activity.accessPointLayout.setVisibility(View.VISIBLE);
            this.activity.clientLayout.setVisibility(View.GONE);
            // From API level N the access-point fields are hidden again in favor of the hotspot
            // button, overriding the visibility set just above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.activity.accessPointLayout.setVisibility(View.GONE);
                this.activity.hotspotButton.setVisibility(View.VISIBLE);
            } else {
                this.activity.accessPointLayout.setVisibility(View.VISIBLE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.activity.apLayout.setVisibility(View.GONE);
            }
        } else {
            this.activity.hotspotButton.setVisibility(View.GONE);
            this.activity.accessPointLayout.setVisibility(View.GONE);
            this.activity.clientLayout.setVisibility(View.VISIBLE);
            this.activity.apLayout.setVisibility(View.VISIBLE);
        }
        this.activity.hasUnsavedChanges();
    }
}
