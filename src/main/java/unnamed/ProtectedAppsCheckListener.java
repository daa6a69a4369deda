/*
 * Stores a checkbox's state as the skipProtectedAppsMessage preference each time it changes.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import pl.elnobex.lbx_android.activity.StartActivity;

public class ProtectedAppsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SharedPreferences.Editor editor;

    public ProtectedAppsCheckListener(StartActivity startActivity, SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.editor.putBoolean("skipProtectedAppsMessage", isChecked);
        // apply updates the preferences in memory at once and writes to disk in the background, so
        // a later read sees the value without waiting.
        this.editor.apply();
    }
}
