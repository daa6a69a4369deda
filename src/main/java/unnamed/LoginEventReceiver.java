package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import pl.elnobex.lbx_android.activities.LoginActivity;

/**
 * Wi-Fi state events on the licence screen: once Wi-Fi is on, the MAC is read and the system id
 * shown. A MAC not yet readable waits for a later event, up to five tries.
 */
public final class LoginEventReceiver extends BroadcastReceiver {
    public final LoginActivity activity;

    public LoginEventReceiver(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (LoginActivity.getMacAddress() != null || !manager.isWifiEnabled()) return;

        String mac = manager.getConnectionInfo().getMacAddress();
        if (mac == null && LoginActivity.getRetryCount(activity) < 5) {
            LoginActivity.incrementRetryCount(activity);
            return;
        }
        LoginActivity.setMacAddress(mac);
        LoginActivity.refreshSystemId(activity);
        LoginActivity.getProgressDialog(activity).dismiss();
    }
}
