package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Serial number field of an alarm row: a picked suggestion ("number - name") is cut to the
 * device number, and the field's error is cleared on any edit.
 */
public final class DeviceFieldWatcher implements TextWatcher {
    public final MainActivity activity;
    public final AutoCompleteTextView field;

    public DeviceFieldWatcher(MainActivity activity, AutoCompleteTextView field) {
        this.activity = activity;
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.field.setError(null);
        String text = s.toString();
        int separator = text.indexOf(" - ");
        if (separator > 0) {
            this.field.setText(text.substring(0, separator));
            this.field.setSelection(this.field.length());
        }
    }
}
