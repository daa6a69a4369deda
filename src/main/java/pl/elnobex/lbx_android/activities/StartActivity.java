/*
 * Runs the launch screen: it shows the app version and sends the buttons to help pages, contact,
 * the main screen or app exit. On Android 6 and later, starting needs write access to external
 * storage. onClickStart requests it with code 1, and onRequestPermissionsResult calls onClickStart
 * again once it is granted. When shared settings hold no "mode" key, settings are first imported
 * from an encrypted file before MainActivity opens. Closing checks MainActivity.measuring and
 * either asks for confirmation or goes straight to stopServiceAndFinish, which closeApp also
 * exposes to outside code.
 */
package pl.elnobex.lbx_android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.License;

import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import unnamed.ExitDialogListener;
import unnamed.PrefsSyncMode;
import unnamed.SettingsCipher;

public class StartActivity extends AppCompatActivity
{
    public StartActivity() { }

    /**
     * Static entry point that lets code outside this class run the private stopServiceAndFinish on
     * a given activity instance.
     */
    public static void closeApp(StartActivity activity)
    {
        activity.stopServiceAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_b);

        // INFO
        TextView infoTxt = (TextView)findViewById(R.id.textViewStartVersion);
        infoTxt.setText(DeviceUtils.getVersionName(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 is handled, the same code onClickStart passes to requestPermissions;
        // any other code falls through and does nothing.
        switch (requestCode)
        {
            case 1: // WRITE_EXTERNAL_STORAGE
                // An empty grantResults array counts as a denial. On a grant, onClickStart runs
                // again with a null view, which it never reads, so the start flow resumes without
                // another tap.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onClickStart(null);
                else
                {
                    // After a denial the user stays on this screen; the next start tap checks the
                    // permission again and asks again if it is still missing.
                    MessageDialog dialog = new MessageDialog(null, getString(R.string.alert_write_storage_required), null, getString(R.string.ok));
                    dialog.show(getFragmentManager(), "Dialog");
                }
                break;
        }
    }

    /**
     * Reads an XML Properties file from external storage whose keys and values are both encrypted
     * with SETTINGS_KEY. A missing or unreadable file, or a value that does not decrypt or is not
     * a number for an int key, is logged and prefs stay untouched.
     */
    private void loadSettingsFromFile()
    {
        try
        {
            // The file is read from the external storage root, which relies on the storage
            // permission that onClickStart checks before calling this method.
            File file = new File(Environment.getExternalStorageDirectory(), PrefsSyncMode.SETTINGS_FILE);
            FileInputStream fis = new FileInputStream(file);
            Properties props = new Properties();
            try
            {
                props.loadFromXML(fis);
            }
            finally
            {
                // Closing in finally releases the stream even when the XML fails to parse, while
                // the IOException still reaches the outer catch.
                fis.close();
            }

            SharedPreferences prefs = DeviceUtils.getSharedSettings(this);
            Enumeration<?> keys = props.keys();
            SharedPreferences.Editor edit = prefs.edit();
            SettingsCipher cipher = new SettingsCipher();
            while (keys.hasMoreElements())
            {
                // Keys and values are both decrypted with the same key, so the names written in
                // the file are themselves ciphertext.
                String key = (String)keys.nextElement();
                String value = cipher.decrypt(props.getProperty(key), PrefsSyncMode.SETTINGS_KEY);
                String name = cipher.decrypt(key, PrefsSyncMode.SETTINGS_KEY);
                // Names in this list become ints. For example, a decrypted pair trackFirstId=5 is
                // stored as int 5 under "l", not under trackFirstId. A non-numeric value throws
                // NumberFormatException and ends the loop before commit. Only buildinPrinter
                // becomes a boolean; every other name is kept as a string.
                if (TextUtils.equals(name, "mode") || TextUtils.equals(name, "devicesCount") ||
                    TextUtils.equals(name, "trackFirstId") || TextUtils.equals(name, "l") || TextUtils.equals(name, "alarmL") || TextUtils.equals(name, "alarmH") ||
                        TextUtils.equals(name, "alarmDoor") || TextUtils.equals(name, "wakeupId") || TextUtils.equals(name, "stepId") || TextUtils.equals(name, "sampId")
                        || TextUtils.equals(name, "wakeup") || TextUtils.equals(name, "step") || TextUtils.equals(name, "samp")) {
                    // INT
                    if (TextUtils.equals(name, "trackFirstId"))
                        edit.putInt("l", Integer.parseInt(value));
                    else edit.putInt(name, Integer.parseInt(value));
                }
                else if (TextUtils.equals(name, "buildinPrinter")) // BOOL
                    edit.putBoolean(name, Boolean.parseBoolean(value));
                else edit.putString(name, value); // STRING
            }
            // commit writes synchronously, so the imported values are in place before onClickStart
            // opens MainActivity right after this returns.
            edit.commit();

            MMLogManager.writeLog("SETTINGS LOADED FROM FILE");
        }
        catch (IOException ex) { MMLogManager.writeLog("SETTINGS LOADED FROM FILE ERROR " + ex); }
        catch (NumberFormatException | IllegalStateException ex) { MMLogManager.writeLog("SETTINGS LOADED FROM FILE ERROR " + ex); }
    }

    public void onClickStart(View view)
    {
        // The request is made only on Android 6 and later, where runtime permissions exist. Below
        // that, the flow proceeds whatever the check returned.
        if (!DeviceUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        else
        {
            SharedPreferences prefs = DeviceUtils.getSharedSettings(this);
            // The import runs only while prefs lack "mode". Once a stored mode exists, later
            // starts skip the file.
            if (!prefs.contains("mode")) // nie ma zapisanych ustawień
                loadSettingsFromFile();

            // przejście do main
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
        }
    }

    public void onClickInfo(View view)
    {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title", getString(R.string.main_info));
        // The choice uses the locale's country, not its language. Country PL opens the Polish
        // page; any other country, including an empty one, opens the English variant.
        intent.putExtra("file", Locale.getDefault().getCountry().equals("PL") ? "info.html" : "info-en.html");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public void onClickInstruction(View view)
    {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title", getString(R.string.main_instruction));
        intent.putExtra("file", Locale.getDefault().getCountry().equals("PL") ? "instruction.html" : "instruction-en.html");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public void onClickContact(View view)
    {
        Intent intent = new Intent(this, ContactActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public void onClickClose(View view)
    {
        // While a registration is running, exiting goes through a dialog whose listener holds this
        // activity. Otherwise the app stops at once.
        if (MainActivity.measuring) // rejestracja w toku
        {
            MessageDialog dialog = new MessageDialog(new ExitDialogListener(this), getString(R.string.dialog_registration_in_progress), getString(R.string.cancel), getString(R.string.close_the_app));
            dialog.show(getFragmentManager(), "Dialog");
        }
        else stopServiceAndFinish();
    }

    private void stopServiceAndFinish()
    {
        // The stop command is sent only when checkStatus returns 1. The activity finishes in every
        // case.
        if (new License(this).checkStatus(false) == 1)
        {
            Intent intent = new Intent(this, DataService.class);
            intent.putExtra("command", "stop");
            startService(intent);
        }
        finish();
    }
}
