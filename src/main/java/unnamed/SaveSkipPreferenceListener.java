/*
 * Handles the positive button of the protected-apps prompt. It starts the system manager's protect
 * activity through an explicit package and class name, then stores skipProtectedAppsMessage as
 * true through the editor that StartActivity passed in.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import pl.elnobex.lbx_android.activity.StartActivity;

/**
 * "Show me" of the protected-apps prompt: opens Huawei's protected apps screen and stops asking.
 */
public final class SaveSkipPreferenceListener implements DialogInterface.OnClickListener {
	public final StartActivity activity;
	public final SharedPreferences.Editor editor;

	public SaveSkipPreferenceListener(StartActivity activity, SharedPreferences.Editor editor) {
		this.activity = activity;
		this.editor = editor;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		activity.startActivity(intent);
		// The flag is put only after startActivity returns. apply commits it to memory at once and
		// writes it to disk in the background.
		editor.putBoolean("skipProtectedAppsMessage", true);
		editor.apply();
	}
}
