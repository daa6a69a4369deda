/*
 * Receives the date picked in the dialog that DateButtonListener opens, stores year, month and day
 * on MainActivity, and shows the date in the date field.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Locale;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * Picked start date of a back-dated registration (registration type 1); month is 0-based.
 */
public final class DatePickerHelper implements DatePickerDialog.OnDateSetListener {
    public final MainActivity activity;

    public DatePickerHelper(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        MainActivity.setYear(activity, year);
        MainActivity.setMonth(activity, month);
        MainActivity.setDay(activity, dayOfMonth);
        // Picking a date always switches the registration to type 1, whatever type was set before.
        MainActivity.setRegistrationType(activity, 1);
        // The month is shifted to 1-based only for the text, so month index 0 shows as 01.
        MainActivity.getDateEdit(activity).setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, dayOfMonth));
    }
}
