/*
 * Passes the key typed on the login screen to LoginActivity.handleLicenseKey. The text is trimmed
 * first, so " ABC \n" arrives as "ABC".
 */
package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activity.LoginActivity;

/**
 * "Enter key": checks the typed key.
 */
public final class SubmitKeyListener implements View.OnClickListener {
	public final LoginActivity activity;

	public SubmitKeyListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.handleLicenseKey(activity.input.getText().toString().trim());
	}
}
