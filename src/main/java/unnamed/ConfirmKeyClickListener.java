package unnamed;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import pl.elnobex.lbx_android.activities.LoginActivity;
import pl.elnobex.lbx_android.model.License;
import pl.label.trans_logger.R;

/**
 * Confirm on the licence screen: the key is decoded and checked; only an accepted key (1) is
 * stored and closes the screen. -1 expired, -2 app expired, anything else a bad key.
 */
public final class ConfirmKeyClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final TextInputEditText keyEdit;

    public ConfirmKeyClickListener(LoginActivity activity, TextInputEditText keyEdit) {
        this.activity = activity;
        this.keyEdit = keyEdit;
    }

    @Override
    public void onClick(View v) {
        String key = keyEdit.getText().toString().trim();
        License license = new License(activity);
        int result = 0;
        try {
            // The decoder answers "error" for a key it cannot read.
            String decoded = new String(license.stringFromJNI(key), "Cp1250");
            if (decoded.compareTo("error") != 0) {
                license.parseLicense(decoded);
                result = license.checkStatus(true);
            }
        } catch (Exception e) {
            result = 0;
        }

        if (result == 1) {
            SharedPreferences.Editor editor = License.getPreferences(activity).edit();
            editor.putString("key", key);
            editor.commit();
            LoginActivity.setExiting(activity, true);
            activity.finish();
        } else if (result == -1) {
            Toast.makeText(activity, activity.getString(R.string.incorrect_license_date), Toast.LENGTH_SHORT).show();
        } else if (result == -2) {
            Toast.makeText(activity, activity.getString(R.string.incorrect_license_app_date), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.incorrect_license_key), Toast.LENGTH_SHORT).show();
        }
    }
}
