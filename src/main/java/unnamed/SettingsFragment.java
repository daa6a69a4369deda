package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Date picker of the input panel (start date of a registration that began earlier). month is
 * zero-based, as in Calendar.
 */
public class SettingsFragment extends DialogFragment {
    public DatePickerDialog.OnDateSetListener listener;
    public int year, month, day;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(requireActivity(), listener, year, month, day);
    }
}
