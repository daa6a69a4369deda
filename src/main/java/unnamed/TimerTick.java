package unnamed;

import java.util.Locale;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * One tick of the main timer, run on the UI thread every second while registering: shows the
 * time since the registration started and refreshes the LBX and GPS icons. The alarm settings
 * are those in force when the timer started.
 */
public final class TimerTick implements Runnable {
    public final MainActivity activity;
    public final int alarmsConfig, devicesCount, alarmLow, alarmHigh, alarmDoor;

    public TimerTick(MainActivity activity, int alarmsConfig, int devicesCount, int alarmLow, int alarmHigh, int alarmDoor) {
        this.activity = activity;
        this.alarmsConfig = alarmsConfig;
        this.devicesCount = devicesCount;
        this.alarmLow = alarmLow;
        this.alarmHigh = alarmHigh;
        this.alarmDoor = alarmDoor;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (!MainActivity.registrationActive || activity.trackStartTime == 0) return;

        long seconds = Math.max(0, (System.currentTimeMillis() - activity.trackStartTime) / 1000);
        activity.statusText.setText(String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));

        activity.updateLbxIcon();
        activity.updateGpsIcon();
    }
}
