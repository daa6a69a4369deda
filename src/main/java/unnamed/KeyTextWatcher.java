package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputEditText;

import pl.elnobex.lbx_android.activities.LoginActivity;
import pl.label.trans_logger.R;

/**
 * Pasted text in the key field: only the long key part (over 50 word characters) is kept; a
 * paste without one clears the field and shows an error.
 */
public final class KeyTextWatcher implements TextWatcher {
    public final LoginActivity activity;
    public final TextInputEditText keyEdit;

    public KeyTextWatcher(LoginActivity activity, TextInputEditText keyEdit) {
        this.activity = activity;
        this.keyEdit = keyEdit;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (count - before > 1) {
            String[] keys = s.toString().split("\\W+");
            if (keys.length > 1) {
                for (String keyPart : keys) {
                    if (keyPart.length() > 50) {
                        keyEdit.setText(keyPart);
                        return;
                    }
                }
                keyEdit.setText("");
                keyEdit.setError(activity.getString(R.string.incorrect_license_key));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
