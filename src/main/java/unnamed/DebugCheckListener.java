package unnamed;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Debug box on the settings screen: switches the service's simulated devices on or off.
 */
public final class DebugCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SharedPreferences debugPrefs;

    public DebugCheckListener(SharedPreferences debugPrefs) {
        this.debugPrefs = debugPrefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.debugPrefs.edit().putBoolean("deviceSimulation", isChecked).apply();
    }
}
