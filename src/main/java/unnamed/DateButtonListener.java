/*
 * Opens a DatePickerDialog preset to today in the default time zone, and hands the picked date to
 * the given DatePickerHelper.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.view.View;

import java.util.Calendar;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * "Choose date" button: opens a date picker at today's date.
 */
public final class DateButtonListener implements View.OnClickListener {
    public final MainActivity activity;
    public final DatePickerHelper helper;

    public DateButtonListener(MainActivity activity, DatePickerHelper helper) {
        this.activity = activity;
        this.helper = helper;
    }

    @Override
    public void onClick(View v) {
        // Calendar.MONTH is 0-based, as the dialog expects, so it is passed on unchanged.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(activity, helper, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
}
