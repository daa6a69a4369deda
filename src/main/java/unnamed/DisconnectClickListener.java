package unnamed;

import android.view.View;

import java.util.Calendar;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Time button of the input panel: opens the time picker on the time chosen before, or on now.
 */
public final class DisconnectClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final DisconnectCallback callback;

    public DisconnectClickListener(MainActivity activity, DisconnectCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        StatusFragment picker = new StatusFragment();
        picker.timeSetListener = this.callback;
        if (this.activity.codeInput.length() != 0) {
            picker.hour = this.activity.spareIntQ;
            picker.minute = this.activity.spareIntR;
        } else {
            Calendar calendar = Calendar.getInstance();
            picker.hour = calendar.get(Calendar.HOUR_OF_DAY);
            picker.minute = calendar.get(Calendar.MINUTE);
        }
        this.activity.statusFragment = picker;
        picker.show(this.activity.getSupportFragmentManager(), "TimePickerDialog");
    }
}
