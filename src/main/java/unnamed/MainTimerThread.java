package unnamed;

import android.content.SharedPreferences;

import java.util.Locale;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * Elapsed-time ticker of a registration: once a second, while the activity's timer flag is set,
 * shows the time since the start in the info line and refreshes the LBX status icon. It ends by
 * itself when the flag drops.
 */
public final class MainTimerThread extends Thread {
    public final MainActivity activity;
    public final SharedPreferences preferences;

    public MainTimerThread(MainActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        while (MainActivity.isTimerActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long seconds = (System.currentTimeMillis() - MainActivity.getStartTimestamp(activity)) / 1000;
                    MainActivity.getInfoView(activity).setText(String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
                    MainActivity.updateStatusIconOf(activity);
                }
            });
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
