/*
 * Handles a device that timed out: it logs the event, plays the alarm, marks the device for reset,
 * drops it from the server's device collection when a server exists, then broadcasts status.
 */
package unnamed;

import java.util.Objects;

import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.LBData;

public final class DeviceTimeoutTask implements Runnable {
    public final DataService service;
    public final LBData device;

    public DeviceTimeoutTask(DataService service, LBData data) {
        this.service = service;// 服务
        this.device = data;// 设备
    }

    @Override
    public final void run() {
        DataService service = this.service;
        LBData data = this.device;
        // Stops with a NullPointerException before any step when no service was given.
        Objects.requireNonNull(service);
        service.log("Device " + data.deviceId + " timeout");
        service.playAlarm();
        data.pendingReset = true;// 标记超时
        UdpLbxServer lbxServer = service.lbxClient;
        // 服务器存在时移除设备
        if (lbxServer != null) {
            lbxServer.dataDevices.remove(Integer.valueOf(data.deviceId));
        }
        // 告诉界面更新数据
        service.broadcastStatus();
    }
}
