package pl.elnobex.lbx_android.model;

import java.util.TimerTask;

import pl.elnobex.lbx_android.common.Utils;

/**
 * Runs on the Timer thread every 60 s and hands the check to the service handler, so WiFi state is
 * changed on the service thread.
 */
class WiFiCheckerTask extends TimerTask {

    private final DataService service;

    WiFiCheckerTask(DataService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.handler.post(() -> {
            if (!service.isRegistrationActive) {
                return;
            }
            if (service.mode == 1) {
                if (!service.wifiCheckerBlockWiFi) {
                    if (!service.wifiManager.isWifiEnabled()) {
                        service.connectionErrorCount = 0;
                        service.wifiManager.setWifiEnabled(true);
                    } else if (service.connectionErrorCount > DataService.MAX_CONNECTION_ERROR_COUNT) {
                        service.connectionErrorCount = 0;
                        Utils.connectToSSID(service.wifiManager,
                                service.ssid, service.password, service.gateway);
                    }
                }
            } else {
                if (!Utils.isWiFiTetheringEnabled(service.wifiManager)) {
                    service.connectionErrorCount = 0;
                    Utils.setWifiTetheringEnabled(service.getApplicationContext(),
                            service.wifiManager, true);
                }
            }
        });
    }
}
