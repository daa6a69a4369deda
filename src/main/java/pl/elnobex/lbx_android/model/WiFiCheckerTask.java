/*
 * Runs the periodic Wi-Fi check for a service, scheduled every 60 s by startWiFiChecker. run posts
 * the work to the service's handler so its fields are read and changed on that thread, and it does
 * nothing unless a registration is active. In client mode it turns Wi-Fi back on, or reconnects
 * once the error count passes the limit, unless Wi-Fi is blocked. Otherwise it re-enables the
 * hotspot. Each constructor sets exactly one service reference, and run picks the branch by which
 * one is non-null.
 */
package pl.elnobex.lbx_android.model;

import java.util.TimerTask;

import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.manager.DataService;

public class WiFiCheckerTask extends TimerTask {

    /**
     * Exactly one of these is non-null, depending on the constructor used.
     */
    private final DataService service;
    private final pl.elnobex.lbx_android.model.DataService modelService;

    public WiFiCheckerTask(DataService service) {
        this.service = service;
        this.modelService = null;
    }

    /**
     * For model.DataService: the same check on its own fields.
     */
    public WiFiCheckerTask(pl.elnobex.lbx_android.model.DataService service) {
        this.service = null;
        this.modelService = service;
    }

    @Override
    public void run() {
        if (modelService != null) {
            modelService.handler.post(() -> {
                if (!modelService.isRegistrationActive) {
                    return;
                }
                if (modelService.mode == 1) {
                    if (!modelService.wifiCheckerBlockWiFi) {
                        if (!modelService.wifiManager.isWifiEnabled()) {
                            // Resetting the count whenever Wi-Fi or tethering is re-enabled lets
                            // fresh connection errors start counting from zero.
                            modelService.connectionErrorCount = 0;
                            modelService.wifiManager.setWifiEnabled(true);
                        } else if (modelService.connectionErrorCount > pl.elnobex.lbx_android.model.DataService.MAX_CONNECTION_ERROR_COUNT) {
                            modelService.connectionErrorCount = 0;
                            DeviceUtils.connectToSSID(modelService.wifiManager,
                                    modelService.ssid, modelService.password, modelService.gateway);
                        }
                    }
                } else if (!DeviceUtils.isWiFiTetheringEnabled(modelService.wifiManager)) {
                    modelService.connectionErrorCount = 0;
                    DeviceUtils.setWifiTetheringEnabled(modelService.getApplicationContext(),
                            modelService.wifiManager, true);
                }
            });
            return;
        }
        // Same check through the manager service's mainHandler, registrationActive, wifiBlocked
        // and connectionFailures fields, with the limit written as 4.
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
