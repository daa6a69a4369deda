package pl.elnobex.lbx_android.model;

import java.util.TimerTask;

import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.manager.DataService;

/**
 * Runs on the Timer thread every 60 s and hands the check to the service handler, so WiFi state is
 * changed on the service thread.
 */
public class WiFiCheckerTask extends TimerTask {

    private final DataService service;
    private final pl.elnobex.lbx_android.model.DataService serviceB;

    public WiFiCheckerTask(DataService service) {
        this.service = service;
        this.serviceB = null;
    }

    /**
     * For model.DataService: the same check on its own fields.
     */
    public WiFiCheckerTask(pl.elnobex.lbx_android.model.DataService service) {
        this.service = null;
        this.serviceB = service;
    }

    @Override
    public void run() {
        if (serviceB != null) {
            serviceB.handler.post(() -> {
                if (!serviceB.isRegistrationActive) {
                    return;
                }
                if (serviceB.mode == 1) {
                    if (!serviceB.wifiCheckerBlockWiFi) {
                        if (!serviceB.wifiManager.isWifiEnabled()) {
                            serviceB.connectionErrorCount = 0;
                            serviceB.wifiManager.setWifiEnabled(true);
                        } else if (serviceB.connectionErrorCount > pl.elnobex.lbx_android.model.DataService.MAX_CONNECTION_ERROR_COUNT) {
                            serviceB.connectionErrorCount = 0;
                            DeviceUtils.connectToSSID(serviceB.wifiManager,
                                    serviceB.ssid, serviceB.password, serviceB.gateway);
                        }
                    }
                } else if (!DeviceUtils.isWiFiTetheringEnabled(serviceB.wifiManager)) {
                    serviceB.connectionErrorCount = 0;
                    DeviceUtils.setWifiTetheringEnabled(serviceB.getApplicationContext(),
                            serviceB.wifiManager, true);
                }
            });
            return;
        }
        service.mainHandler.post(() -> {
            if (!service.registrationActive) {
                return;
            }
            if (service.mode == 1) {
                if (!service.wifiBlocked) {
                    if (!service.wifiManager.isWifiEnabled()) {
                        service.connectionFailures = 0;
                        service.wifiManager.setWifiEnabled(true);
                    } else if (service.connectionFailures > 4) {
                        service.connectionFailures = 0;
                        DeviceUtils.connectToSSID(service.wifiManager,
                                service.ssid, service.password, service.gateway);
                    }
                }
            } else {
                if (!DeviceUtils.isWiFiTetheringEnabled(service.wifiManager)) {
                    service.connectionFailures = 0;
                    DeviceUtils.setWifiTetheringEnabled(service.getApplicationContext(),
                            service.wifiManager, true);
                }
            }
        });
    }
}
