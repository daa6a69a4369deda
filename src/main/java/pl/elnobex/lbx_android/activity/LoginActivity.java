/*
 * License entry screen that cannot be closed until a key is accepted or the user backs out.
 * onCreate saves the device's system id to the "license" preferences and shows it, and attaches
 * listeners for submit, open-file, paste and clear. A watcher trims pasted text down to its long
 * key part. Keys from a picked ".key" file or from the submit path go through handleLicenseKey. It
 * decodes the key through the License class's JNI call, checks its status, stores the key when the
 * status is 1, and either closes the screen or shows a message dialog.
 */
package pl.elnobex.lbx_android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import pl.elnobex.lbx_android.R;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.model.License;

import unnamed.ClearKeyListener;
import unnamed.OpenFileListener;
import unnamed.PasteKeyListener;
import unnamed.SubmitKeyListener;

public class LoginActivity extends AppCompatActivity
{
    public TextInputEditText input;
    /**
     * finish is ignored while this is false, so only an accepted key or the back button can close
     * the screen.
     */
    public boolean keyAccepted = false;
    public ProgressDialog progress;

    @Override
    public void finish()
    {
        if (keyAccepted)
        {
            super.finish();
            overridePendingTransition(R.anim.tracker_activity_out1, R.anim.tracker_activity_out2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request code 1 is the file-picker result this method answers; cancelled or empty results
        // are ignored.
        if (requestCode==1 && resultCode==RESULT_OK && resultData!=null)
        {
            Uri uri = resultData.getData();
            String displayName = null;
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null, null))
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
            // The check matches ".key" anywhere in the name, so "a.key.txt" also passes.
            if (displayName != null && displayName.contains(".key"))
            {
                try
                {
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((line = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                        // Every line, including the last, is rejoined with '\n', so the key text
                        // always ends with a newline.
                        stringBuilder.append('\n');
                    }
                    final String text = stringBuilder.toString();
                    handleLicenseKey(text);
                }
                catch (Exception ignored)
                {
                    // Any read or decode failure ends in the same bad-key toast as a wrong file
                    // name.
                    Toast.makeText(this, getString(R.string.bad_key_toast), Toast.LENGTH_SHORT).show();
                }
            }
            else
                Toast.makeText(this, getString(R.string.bad_key_toast), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The finish reached through the default back handling is blocked while keyAccepted is
        // still false. The flag is set afterwards so the explicit finish call closes the screen.
        super.onBackPressed();
        // A global broadcast announces that the user left without a key.
        Intent intent = new Intent("event-close-trans");
        sendBroadcast(intent);
        keyAccepted = true;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_dots));
        progress.setCancelable(false);

        input = (TextInputEditText)findViewById(R.id.textInputEditText5);
        Button button = (Button)findViewById(R.id.wpiszKlucz);
        button.setOnClickListener(new SubmitKeyListener(this));
        button = (Button)findViewById(R.id.openButton);
        button.setOnClickListener(new OpenFileListener(this));
        button = (Button)findViewById(R.id.wklejKlucz);
        button.setOnClickListener(new PasteKeyListener(this));
        button = (Button)findViewById(R.id.skasuj);
        button.setOnClickListener(new ClearKeyListener(this));
        String systemId = DeviceUtils.getSystemId(this);
        SharedPreferences settings = getSharedPreferences("license", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The stored id has its dashes removed, so "AB-CD" is saved as "ABCD", while the label
        // shows it with dashes.
        editor.putString("systemId", systemId.replace("-",""));
        editor.apply();
        TextView textView = (TextView)findViewById(R.id.systemIdText);
        textView.setText(getString(R.string.system_id_label, systemId));
        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // pasted text: keep only the long key part
                if ((count-before)>1)
                {
                    String key = s.toString();
                    // Splitting on runs of non-word characters separates the key from surrounding
                    // text; text with a single part is left as it is.
                    String[] keys = key.split("\\W+");
                    if (keys.length>1)
                    {
                        for (String keyPart : keys)
                        {
                            // The first part longer than 50 characters becomes the whole input.
                            // Its setText call fires this watcher again, but one part splits to
                            // length 1, so it stops there.
                            if (keyPart.length()>50)
                            {
                                input.setText(keyPart);
                                return;
                            }
                        }
                        // No part was long enough, so the field is cleared and an error is shown;
                        // clearing adds no characters, so the watcher does nothing.
                        input.setText("");
                        input.setError(getString(R.string.bad_key_characters));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public final void handleLicenseKey(String license)
    {
        int code = 0;
        String decoded;
        License testLicense = new License(this);
        try
        {
            // The bytes returned by the native call are read as Windows-1250 text; an unsupported
            // charset falls back to the "error" marker.
            decoded = new String(testLicense.stringFromJNI(license), "Cp1250");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            decoded = "error";
        }
        if (decoded.compareTo("error")!=0)
        {
            testLicense.parseLicense(decoded);
            // Status 1 means accepted; -3, -2, -1 and 0 select the messages in the switch below.
            code = testLicense.checkStatus(true);
            if (code==1)
            {
                SharedPreferences salt = License.getPreferences(testLicense.context);
                SharedPreferences.Editor editor = salt.edit();
                editor.putString("key", license);
                // commit writes the key synchronously, so it is stored before finish closes the
                // screen.
                editor.commit();
            }
        }
        String message = getString(R.string.accepted_key_toast);
        boolean accepted = code == 1;
        switch (code)
        {
            case -3: {
                message = getString(R.string.wrong_license_data_version);
                break;
            }
            case -2:{
                message = getString(R.string.future_key_toast);
                break;
            }
            case -1:{
                message = getString(R.string.expired_key_toast);
                break;
            }
            case 0:{
                message = getString(R.string.bad_key_toast);
                break;
            }
        }

        if (accepted)
        {
            // The flag must be set before finish, because the overridden finish ignores calls
            // while it is false.
            keyAccepted = true;
            finish();
        }
        else
        {
            // A rejected key keeps the screen open and explains the reason in a dialog.
            MessageDialog dialog = new MessageDialog(null, message, null, getString(R.string.ok));
            dialog.show(getFragmentManager(), "MessageDialog");
        }

    }
}
