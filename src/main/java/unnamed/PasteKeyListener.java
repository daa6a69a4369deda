package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import pl.elnobex.lbx_android.activity.LoginActivity;

/**
 * "Paste key": the clipboard text goes into the key field, whose watcher keeps the key part.
 */
public final class PasteKeyListener implements View.OnClickListener {
	public final LoginActivity activity;

	public PasteKeyListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null && clip.getItemCount() > 0) {
			activity.input.setText(clip.getItemAt(0).coerceToText(activity));
		}
	}
}
