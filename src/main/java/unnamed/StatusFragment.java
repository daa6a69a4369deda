package unnamed;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Time picker of the input panel (start time of a registration that began earlier).
 */
public class StatusFragment extends DialogFragment {
    public TimePickerDialog.OnTimeSetListener timeSetListener;
    public int hour, minute;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(requireActivity(), timeSetListener, hour, minute, DateFormat.is24HourFormat(requireActivity()));
    }
}
