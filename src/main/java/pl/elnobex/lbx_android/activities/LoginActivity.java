/*
 * License-key screen that shows the device's system ID and saves it in the license preferences.
 * The ID depends on a MAC address cached in a static field shared by all instances. If no MAC is
 * cached and Wi-Fi is off, onCreate shows a progress dialog, turns Wi-Fi on and leaves the rest to
 * LoginEventReceiver. That receiver is registered for access-point and Wi-Fi events and is given
 * this activity for the static helpers. finish does nothing until the exiting flag is set.
 */
package pl.elnobex.lbx_android.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.model.License;

import unnamed.LoginCancelClickListener;
import unnamed.ConfirmKeyClickListener;
import unnamed.GetKeyClickListener;
import unnamed.KeyTextWatcher;
import unnamed.LoginEventReceiver;
import unnamed.DeviceUtils;

public class LoginActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver eventReceiver = new LoginEventReceiver(this);
    private boolean exiting = false;
    /**
     * Static, so the value outlives this activity, and later instances skip the Wi-Fi step once it
     * is set.
     */
    private static String macAddress;
    private int retryCount = 0;

    public static ProgressDialog getProgressDialog(LoginActivity context) {
        return context.progressDialog;
    }

    public static String getMacAddress() {
        return macAddress;
    }

    /**
     * Returns the stored value, so a caller can assign it and use it in one expression.
     */
    public static String setMacAddress(String macAddress) {
        LoginActivity.macAddress = macAddress;

        return macAddress;
    }

    public static boolean setExiting(LoginActivity context, boolean flag) {
        context.exiting = flag;

        return flag;
    }

    public static void refreshSystemId(LoginActivity context) {
        context.updateSystemId();
    }

    /**
     * Post-increment returns the count before adding one: the first call returns 0 and leaves the
     * field at 1.
     */
    public static int incrementRetryCount(LoginActivity context) {
        return context.retryCount++;
    }

    public static int getRetryCount(LoginActivity context) {
        return context.retryCount;
    }

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_b);

        registerReceiver(eventReceiver, DeviceUtils.getIntentFilterApAndWiFi());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        TextInputEditText editTextKey = (TextInputEditText) findViewById(R.id.editTextKey);
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        Button buttonGetKey = (Button) findViewById(R.id.buttonGetKey);
        Button buttonConfirm = (Button) findViewById(R.id.buttonConfirm);

        buttonCancel.setOnClickListener(new LoginCancelClickListener(this));

        buttonGetKey.setOnClickListener(new GetKeyClickListener(this));

        buttonConfirm.setOnClickListener(new ConfirmKeyClickListener(this, editTextKey));

        WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);

        // Only an instance that finds no cached MAC reads it from Wi-Fi or turns Wi-Fi on.
        if(macAddress == null){
            if(manager.isWifiEnabled()){
                macAddress = manager.getConnectionInfo().getMacAddress();
                updateSystemId();
            }
            else{
                // The dialog cannot be cancelled, so it stays until something dismisses it;
                // onDestroy dismisses it at the latest.
                progressDialog.show();
                manager.setWifiEnabled(true);
            }
        }

        editTextKey.addTextChangedListener(new KeyTextWatcher(this, editTextKey));
    }

    @Override protected void onDestroy(){
        super.onDestroy();

        progressDialog.dismiss();
        unregisterReceiver(eventReceiver);
    }

    @Override public void onBackPressed(){
        super.onBackPressed();

        // Sends "event-close-trans" to any listeners. Any finish reached from super.onBackPressed
        // returned early because exiting was still false, so the flag is set here and finish is
        // called again.
        sendBroadcast(new Intent("event-close-trans"));
        exiting = true;
        finish();
    }

    @Override public void finish(){
        // Closes only once exiting has been flagged.
        if(exiting){
            super.finish();
            overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
        }
    }

    /**
     * Only when a MAC is known, stores the ID with dashes removed, so "AB-CD" is saved as "ABCD".
     * The label is updated in either case and shows the ID with its dashes.
     */
    private void updateSystemId(){
        if(macAddress != null){
            SharedPreferences.Editor ed = License.getPreferences(this).edit();
            ed.putString("systemId", DeviceUtils.getSystemId(this).replace("-", ""));
            // commit writes synchronously, so "systemId" is saved before ReportsActivity later
            // reads and parses it.
            ed.commit();
        }
        ((TextView) findViewById(R.id.textViewSystemId)).setText(getString(R.string.system_id, DeviceUtils.getSystemId(this)));
    }

}
