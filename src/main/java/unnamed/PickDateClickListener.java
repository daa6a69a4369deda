/*
 * Opens the date picker with PickDateCallback as its listener, starting either from the activity's
 * stored start date or from today.
 */
package unnamed;

import android.view.View;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Date button of the input panel: opens the date picker on the date chosen before, or on today.
 */
public final class PickDateClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final PickDateCallback callback;

    public PickDateClickListener(MainActivity activity, PickDateCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        DatePickerDialog picker;
        // A non-empty field means PickDateCallback has already stored startYear, startMonth and
        // startDay, so those are used.
        if (this.activity.startDateInput.length() != 0) {
            picker = DatePickerDialog.newInstance(this.callback, this.activity.startYear, this.activity.startMonth, this.activity.startDay);
        } else {
            picker = DatePickerDialog.newInstance(this.callback, Calendar.getInstance());
        }
        // Keeps a reference to the shown dialog on the activity.
        this.activity.datePicker = picker;
        picker.show(this.activity.getSupportFragmentManager(), "DatePickerDialog");
    }
}
