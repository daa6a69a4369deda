/*
 * Receives the date chosen in the picker opened by PickDateClickListener, stores it in the
 * activity's start date fields and shows it in the date input.
 */
package unnamed;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Locale;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Stores the picked start date in the activity and shows it in the date field.
 */
public final class PickDateCallback implements DatePickerDialog.OnDateSetListener {
    public final MainActivity activity;

    public PickDateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePickerDialog view, int year, int month, int day) {
        this.activity.startYear = year;
        this.activity.startMonth = month;
        this.activity.startDay = day;
        // The picker's month is zero-based, so January (0) is shown as "01".
        this.activity.startDateInput.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day));
        // Clears any validation error left on the field.
        this.activity.startDateInput.setError(null);
    }
}
