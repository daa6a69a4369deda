/*
 * Starts the Bluetooth printer search from the settings screen, or only shows a toast when
 * Bluetooth is unavailable or off.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.Toast;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.SettingsActivity;

/**
 * Searches for a Bluetooth printer; with Bluetooth off only a toast is shown.
 */
public final class PrinterChooseClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public PrinterChooseClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // getDefaultAdapter returns null on devices without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(activity, activity.getString(R.string.bluetooth_is_unavaiable), Toast.LENGTH_LONG).show();
            return;
        }
        SettingsActivity.startBluetoothSearch(activity);
    }
}
