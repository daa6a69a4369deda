/*
 * Closes the settings screen without saving. The click sets the activity's finishConfirmed flag
 * and then finishes it.
 */
package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activity.SettingsActivity;

/**
 * Save bar "cancel": leaves the settings screen without saving.
 */
public final class ExitNoSaveClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public ExitNoSaveClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The flag is set first so that it is already true while the activity is finishing.
        this.activity.finishConfirmed = true;
        this.activity.finish();
    }
}
