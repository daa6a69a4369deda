/*
 * Runs the start screen: it shows the version with a fixed build time and offers the main screen,
 * help pages, contact and closing the app. While no skip flag is stored, it looks for one fixed
 * system component and, if the device has it, shows a dialog whose listeners share the preference
 * editor that stores the flag. If the component is absent, the flag is saved at once so later
 * starts skip the lookup. Closing asks for confirmation while MainActivity.registrationActive is
 * set. stopServiceAndFinish sends the stop command to DataService only when the license check
 * returns 1.
 */
package pl.elnobex.lbx_android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activities.HelpActivity;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.License;

import unnamed.DialogCallback;
import unnamed.ProtectedAppsCheckListener;
import unnamed.SaveSkipPreferenceListener;

public class StartActivity extends AppCompatActivity {

    /**
     * Reads the current user's serial number from the user manager through reflection; a missing
     * service, a missing method, a failed call or a null result all give an empty string.
     */
    public final String getUserSerialNumber() {
        final Object userManagerObject = getSystemService(USER_SERVICE);

        if(userManagerObject == null)
            return "";
        try {
            final Method myUserHandle = android.os.Process.class.getMethod("myUserHandle");
            // myUserHandle is static, so invoke ignores the receiver argument passed here.
            final Object myUserHandleObject = myUserHandle.invoke(android.os.Process.class);

            // The parameter type for the lookup comes from the runtime class of the handle object.
            final Method getSerialNumberForUser = userManagerObject.getClass().getMethod("getSerialNumberForUser", myUserHandleObject.getClass());
            final Long serialNumber = (Long) getSerialNumberForUser.invoke(userManagerObject,
                    myUserHandleObject);

            if(serialNumber != null) {
                return String.valueOf(serialNumber);
            } else {
                return "";
            }
        }catch(NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
        }

        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        TextView buildLabel = (TextView)findViewById(R.id.textViewBuilt);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Shows the version name followed by a fixed epoch-millisecond build time, formatted in
        // the device's default time zone.
        buildLabel.setText(DeviceUtils.getVersionName(this) + " (" + formatter.format(new Date(1617871747859l)) + ")");

        final SharedPreferences preferences = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        boolean skipMessage = preferences.getBoolean("skipProtectedAppsMessage", false);
        // Skipped once the flag is stored, either below or by the dialog listeners that share this
        // editor.
        if(!skipMessage) {
            SharedPreferences.Editor editor = preferences.edit();
            final Intent intent = new Intent();
            // Targets one exact component by package and class name; the query below tells whether
            // it exists on this device.
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Only a device that has the component gets the dialog with the do-not-show-again
            // check box.
            if(list.size() > 0) {
                AppCompatCheckBox skipSaveCheck = new AppCompatCheckBox(this);
                skipSaveCheck.setText(getString(R.string.text_do_not_show_again));
                skipSaveCheck.setOnCheckedChangeListener(new ProtectedAppsCheckListener(this, editor));
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.protectedAppsTitle);
                builder.setMessage(getString(R.string.protectedApps, getString(R.string.text_app_name)));
                builder.setView(skipSaveCheck);
                builder.setPositiveButton(getString(R.string.text_show_me), new SaveSkipPreferenceListener(this, editor));
                builder.setNegativeButton(getString(R.string.dialogs_cancel), null);
                builder.create().show();
            } else {
                // No such component: stores the flag so later starts skip the query.
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    public void onClickClose(View v) {
        // While registration is active, the user must confirm before the service is stopped.
        if(MainActivity.registrationActive) {
            new MessageDialog(new DialogCallback() {
                @Override
                public void onConfirm() {
                    stopServiceAndFinish();
                }

                @Override
                public void onOptionSelected(int i) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onDismiss() {

                }
            }, getString(R.string.dialog_title_confirmation), getString(R.string.dialogs_cancel), getString(R.string.text_exit_app)).show(getFragmentManager(), "Dialog");
        } else {
            stopServiceAndFinish();
        }
    }

    public void onClickStart(View v) {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onClickInstruction(View v) {
        final Intent instructionIntent = new Intent(this, HelpActivity.class);
        instructionIntent.putExtra("title", getString(R.string.text_instruction));
        // The Polish page is used when the locale's country is PL, and the English page otherwise.
        instructionIntent.putExtra("file", Locale.getDefault().getCountry().equals("PL") ? "instruction.html" : "instruction-en.html");

        startActivity(instructionIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onClickInfo(View v) {
        final Intent infoIntent = new Intent(this, HelpActivity.class);
        infoIntent.putExtra("title", getString(R.string.text_info));
        // Same locale rule as the instruction page: PL gets the Polish file, every other country
        // the English one.
        infoIntent.putExtra("file", Locale.getDefault().getCountry().equals("PL") ? "info.html" : "info-en.html");

        startActivity(infoIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onClickContact(View v) {
        startActivity(new Intent(this, ContactActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onClickPrivacy(View v) {
        final Intent infoIntent = new Intent(this, HelpActivity.class);
        infoIntent.putExtra("title", getString(R.string.text_privacy_policy));

        String path = "privacy.html";
        if(Locale.getDefault().getCountry().equals("PL")) {
            path = "privacy.html";
        }

        infoIntent.putExtra("file", path);

        startActivity(infoIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public final void stopServiceAndFinish() {
        final License license = new License(this);
        // Only a checkStatus(false) result of 1 sends the stop command; for any other result the
        // activity just finishes.
        int status = license.checkStatus(false);

        if(status == 1) {
            Intent toService = new Intent(this, DataService.class);
            toService.putExtra("command", "stop");
            startService(toService);
        }
        finish();
    }
}
