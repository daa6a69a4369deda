package unnamed;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Locale;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Stores the picked start time in the activity and shows it in the time field.
 */
public final class PickTimeCallback implements TimePickerDialog.OnTimeSetListener {
    public final MainActivity activity;

    public PickTimeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
        this.activity.startHour = hour;
        this.activity.startMinute = minute;
        this.activity.startTimeInput.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
        this.activity.startTimeInput.setError(null);
    }
}
