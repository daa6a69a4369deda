/*
 * Shows a contact screen whose buttons each open another app: a map, a web page, an email chooser
 * or the dialer. The activity itself is the single click listener and tells the buttons apart by
 * view id. Any clicked view without its own case is treated as a phone button, and its tag holds
 * the number. Up navigation goes through finish, which plays a slide-out animation.
 */
package pl.elnobex.lbx_android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import pl.label.trans_logger.R;

import unnamed.DeviceUtils;

public class ContactActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the last "tel:" URI built in onClick. It is only written there and is passed straight
     * on to dial.
     */
    private String dialedNumber;

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // All nine buttons share this activity as their listener, so onClick must tell them apart
        // by id. A view registered here without its own case falls through to the phone branch.
        findViewById(R.id.goLabelPl).setOnClickListener(this);
        findViewById(R.id.goInfo).setOnClickListener(this);
        findViewById(R.id.buttonPhone1).setOnClickListener(this);
        findViewById(R.id.buttonPhone2).setOnClickListener(this);
        findViewById(R.id.buttonPhone3).setOnClickListener(this);
        findViewById(R.id.buttonPhone4).setOnClickListener(this);
        findViewById(R.id.buttonPhone5).setOnClickListener(this);
        findViewById(R.id.buttonPhone6).setOnClickListener(this);
        findViewById(R.id.imageButtonMap).setOnClickListener(this);
    }

    @Override public void finish(){
        super.finish();

        // Runs after super.finish, so every exit through finish, including up navigation, uses
        // these animations instead of the default transition.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View v){

        switch(v.getId()){
            case R.id.imageButtonMap:
                // The intent is limited to the package set below. resolveActivity then returns
                // null when that app is missing, and the user gets a toast instead of
                // startActivity failing.
                Uri gmmIntentUri = Uri.parse("geo:50.000000, 20.000000?q=example-office");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if( mapIntent.resolveActivity(getPackageManager()) != null ){
                    startActivity(mapIntent);
                }
                else{
                    Toast.makeText(this, getString(R.string.error_no_maps), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.goLabelPl:
                // DeviceUtils.openUrl receives the address and this activity as its context.
                DeviceUtils.openUrl("http://www.company.example", this);
                break;

            case R.id.goInfo:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // ACTION_SEND carries only an address in EXTRA_EMAIL. The chooser lets the user
                // pick any app that accepts this type.
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                break;

            default:
                // Phone buttons carry their number in the view tag
                dialedNumber = String.format("tel:%s", (String) v.getTag());
                dial(dialedNumber);
                break;
        }
    }

    private void dial(String number){
        // ACTION_VIEW on a tel: URI opens the dialer with the number filled in. It does not place
        // the call.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(number));
        startActivity(intent);
    }

}
