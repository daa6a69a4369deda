/*
 * Opens the time picker with PickTimeCallback as its listener, starting either from the activity's
 * stored start time or from the current time, in the device's 12- or 24-hour style.
 */
package unnamed;

import android.view.View;

import android.text.format.DateFormat;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Time button of the input panel: opens the time picker on the time chosen before, or on now.
 */
public final class PickTimeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final PickTimeCallback callback;

    public PickTimeClickListener(MainActivity activity, PickTimeCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Follows the device's 12- or 24-hour setting.
        boolean is24Hour = DateFormat.is24HourFormat(this.activity);
        TimePickerDialog picker;
        // A non-empty field means startHour and startMinute were set by an earlier pick.
        if (this.activity.startTimeInput.length() != 0) {
            picker = TimePickerDialog.newInstance(this.callback, this.activity.startHour, this.activity.startMinute, is24Hour);
        } else {
            Calendar calendar = Calendar.getInstance();
            // HOUR_OF_DAY gives 0-23, matching the picker's hour argument.
            picker = TimePickerDialog.newInstance(this.callback, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24Hour);
        }
        this.activity.timePicker = picker;
        picker.show(this.activity.getSupportFragmentManager(), "TimePickerDialog");
    }
}
