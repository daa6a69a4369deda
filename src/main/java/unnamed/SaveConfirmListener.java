package unnamed;

import pl.elnobex.lbx_android.activities.SettingsActivity;

/**
 * Leaving with changes: yes saves (when the fields are valid) and closes, no closes unsaved.
 */
public final class SaveConfirmListener implements DialogCallback {
    public final SettingsActivity activity;

    public SaveConfirmListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        if (SettingsActivity.checkFields(activity)) {
            SettingsActivity.persistSettings(activity);
            SettingsActivity.setExitConfirmed(activity, true);
            activity.finish();
        }
    }

    @Override
    public void onCancel() {
        SettingsActivity.setExitConfirmed(activity, true);
        activity.finish();
    }
}
