/*
 * Opens a time picker that starts at the current hour and minute. The TimePickerHelper passed in
 * acts as the dialog's OnTimeSetListener, so the chosen time goes to it.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.view.View;

import java.util.Calendar;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * "Choose time" button: opens a 24-hour time picker at the current time.
 */
public final class TimeButtonListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TimePickerHelper helper;

    public TimeButtonListener(MainActivity activity, TimePickerHelper helper) {
        this.activity = activity;
        this.helper = helper;
    }

    @Override
    public void onClick(View v) {
        Calendar c = Calendar.getInstance();
        // The final true asks for a 24-hour picker, so 19:30 shows as 19 and not 7 PM.
        new TimePickerDialog(activity, helper, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }
}
