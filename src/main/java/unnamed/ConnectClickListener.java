package unnamed;

import android.view.View;

import java.util.Calendar;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Date button of the input panel: opens the date picker on the date chosen before, or on today.
 */
public final class ConnectClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ConnectCallback callback;

    public ConnectClickListener(MainActivity activity, ConnectCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        SettingsFragment picker = new SettingsFragment();
        picker.listener = this.callback;
        if (this.activity.pinInput.length() != 0) {
            picker.year = this.activity.spareIntN;
            picker.month = this.activity.spareIntO;
            picker.day = this.activity.spareIntP;
        } else {
            Calendar calendar = Calendar.getInstance();
            picker.year = calendar.get(Calendar.YEAR);
            picker.month = calendar.get(Calendar.MONTH);
            picker.day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        this.activity.settingsFragment = picker;
        picker.show(this.activity.getSupportFragmentManager(), "DatePickerDialog");
    }
}
