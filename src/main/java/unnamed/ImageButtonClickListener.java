package unnamed;

import android.content.Intent;
import android.net.DhcpInfo;
import android.text.format.Formatter;
import android.view.View;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.GraphActivity;
import pl.elnobex.lbx_android.activity.ReportActivity;
import pl.elnobex.lbx_android.activity.SettingsActivity;

/**
 * Chart button of the report: opens the track's history chart. Gateway button of the settings:
 * fills the gateway field with the gateway of the Wi-Fi network the phone is on.
 */
public final class ImageButtonClickListener implements View.OnClickListener {
    public final ReportActivity activity;
    public final SettingsActivity settingsActivity;

    public ImageButtonClickListener(ReportActivity activity) {
        this.activity = activity;
        this.settingsActivity = null;
    }

    public ImageButtonClickListener(SettingsActivity settingsActivity) {
        this.activity = null;
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void onClick(View v) {
        if (settingsActivity != null) {
            DhcpInfo dhcpInfo = settingsActivity.wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                settingsActivity.gatewayInput.setText(Formatter.formatIpAddress(dhcpInfo.gateway));
            }
            return;
        }
        activity.startActivity(new Intent(activity, GraphActivity.class).putExtra("track", activity.track));
        activity.overridePendingTransition(R.anim.tracker_activity_in1, R.anim.tracker_activity_in0);
    }
}
