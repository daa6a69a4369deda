package unnamed;

import android.widget.CompoundButton;

import pl.elnobex.lbx_android.activity.SettingsActivity;

/**
 * The built-in printer wins over a Bluetooth printer, so picking a Bluetooth printer is disabled
 * while the box is checked.
 */
public final class BuildinPrinterCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final pl.elnobex.lbx_android.activities.SettingsActivity activityB;

    public BuildinPrinterCheckListener(SettingsActivity activity) {
        this.activity = activity;
        this.activityB = null;
    }

    public BuildinPrinterCheckListener(pl.elnobex.lbx_android.activities.SettingsActivity activity) {
        this.activity = null;
        this.activityB = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.activityB != null) {
            pl.elnobex.lbx_android.activities.SettingsActivity.getPrinterButton(this.activityB).setEnabled(!isChecked);
            return;
        }
        this.activity.bluetoothButton.setEnabled(!isChecked);
    }
}
