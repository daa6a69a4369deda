package unnamed;

import android.view.View;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.SettingsActivity;

/**
 * Forgets the chosen Bluetooth printer.
 */
public final class ClearPrinterClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public ClearPrinterClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SettingsActivity.setBtAddress(activity, "");
        SettingsActivity.setBtName(activity, "");
        SettingsActivity.getPrinterButton(activity).setText(activity.getString(R.string.choose_printer));
    }
}
