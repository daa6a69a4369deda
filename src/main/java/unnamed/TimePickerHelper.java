/*
 * Receives the time picked in the dialog and stores hour and minute on MainActivity through its
 * static setters. It then switches the registration to type 1 and writes the time into the
 * screen's time field.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Locale;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * Picked start time of a back-dated registration (registration type 1).
 */
public final class TimePickerHelper implements TimePickerDialog.OnTimeSetListener {
    public final MainActivity activity;

    public TimePickerHelper(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        MainActivity.setHour(activity, hourOfDay);
        MainActivity.setMinute(activity, minute);
        MainActivity.setRegistrationType(activity, 1);
        // Each part is zero-padded to two digits, so hour 7 and minute 5 show as "07:05".
        MainActivity.getTimeEdit(activity).setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
    }
}
