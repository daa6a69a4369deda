package unnamed;

import pl.elnobex.lbx_android.manager.DataService;

/**
 * Plays the alarm sound a second time, 500 ms after the first.
 */
public final class PlayAlarmTask implements Runnable {
    public final DataService service;

    public PlayAlarmTask(DataService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.soundPool.play(service.alarmSoundId, 1, 1, 1, 0, 1f);
    }
}
