package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Connects the printer once Bluetooth is on; says so when switching it on failed.
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final ReportActivity activity;
    public boolean turningOn = false;

    public BluetoothStateReceiver(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
            case BluetoothAdapter.STATE_OFF:
                if (turningOn) {
                    Toast.makeText(activity, activity.getString(R.string.bluetooth_not_enabled), Toast.LENGTH_LONG).show();
                }
                turningOn = false;
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                turningOn = true;
                break;
            case BluetoothAdapter.STATE_ON:
                ReportActivity.callConnectPrinter(activity);
                break;
            default:
                break;
        }
    }
}
