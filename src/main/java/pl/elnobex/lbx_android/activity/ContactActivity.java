/*
 * Contact screen that turns button taps into outside intents: a web page, an email chooser, a map
 * app, or a phone dial built from the tapped view's tag. onCreate attaches this activity as the
 * single click listener for eight buttons and one image button, and onClick tells them apart by
 * view id. Any click that is not the logo, email or map button is treated as a phone or fax
 * button. A separate listener on one help text counts taps and throws on the fifth tap to test
 * crash handling. Closing the screen, by the home arrow or otherwise, plays an exit animation.
 */
package pl.elnobex.lbx_android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import pl.elnobex.lbx_android.R;

public class ContactActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The counter is never reset, so the throw can happen only once, on exactly the fifth tap.
     */
    public int crashTapCount = 0;
    /**
     * Stores the last "tel:" URI built in onClick.
     */
    public String dialedNumber;

    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish so the custom exit animation replaces the default one.
        overridePendingTransition(R.anim.tracker_activity_out1, R.anim.tracker_activity_out2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_logo: {
                try {
                    // Any failure to start a viewer, such as no browser being installed, is
                    // swallowed and the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
                } catch (Exception e) {
                }
                break;
            }
            case R.id.button_email: {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@vendor.example"});
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                break;
            }
            case R.id.button_mapa: {
                Uri gmmIntentUri = Uri.parse("geo:50.000000, 20.000000?q=vendor");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // The intent is limited to the Google Maps package; when that app is missing,
                // resolveActivity returns null and a toast is shown instead.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else
                    Toast.makeText(this, getString(R.string.map_app_not_found_toast), Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                // The tel and fax buttons carry their numbers as string tags in the layout, so one
                // branch serves all six buttons.
                dialedNumber = String.format("tel:%s", (String) v.getTag());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dialedNumber)));
                break;
            }
        }

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kontakt);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Button button = (Button) findViewById(R.id.button_logo);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.button_email);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.button_tel1);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.button_tel2);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.button_fax1);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.button_fax2);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.button_fax3);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.button_fax4);
        button.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.button_mapa);
        imageButton.setOnClickListener(this);

        findViewById(R.id.help_text_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crashTapCount++;
                // The AssertionError is not caught here, so it ends the app.
                if (crashTapCount == 5)
                    throw new AssertionError("CRASH TEST");
            }
        });
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen through finish, so it plays the same
            // exit animation.
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
