package unnamed;

import android.content.Intent;
import android.view.View;

import pl.elnobex.lbx_android.activity.LoginActivity;

/**
 * Opens the document picker for a key file; LoginActivity.onActivityResult takes request code 1.
 */
public final class OpenFileListener implements View.OnClickListener {
	public final LoginActivity activity;

	public OpenFileListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		activity.startActivityForResult(intent, 1);
	}
}
