package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activity.LoginActivity;

/**
 * "Clear": empties the key field and its error.
 */
public final class ClearKeyListener implements View.OnClickListener {
	public final LoginActivity activity;

	public ClearKeyListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.input.setText("");
		activity.input.setError(null);
	}
}
