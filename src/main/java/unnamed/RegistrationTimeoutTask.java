package unnamed;

import android.content.Intent;

import pl.elnobex.lbx_android.manager.DataService;

/**
 * Station mode: the configured network was not joined within 30 s, so the registration stops.
 */
public final class RegistrationTimeoutTask implements Runnable {
    public final DataService service;

    public RegistrationTimeoutTask(DataService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Intent intent = new Intent("event-data-trans");
        intent.putExtra("command", "connectionError");
        service.sendBroadcast(intent);

        service.log("STOP REGISTRATION TIMEOUT");
        service.stopRegistration();
    }
}
