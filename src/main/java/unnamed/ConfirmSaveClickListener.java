package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activity.SettingsActivity;

/**
 * Save bar "save": asks to save the changed settings.
 */
public final class ConfirmSaveClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public ConfirmSaveClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.confirmAndSave();
    }
}
