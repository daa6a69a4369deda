/*
 * Menu screen that opens the scan, NFC and UHF screens, each with a slide-in animation, and closes
 * with a slide-out animation in finish. On devices where DeviceUtils.isHdxDevice is true, onCreate
 * hides the UHF button.
 */
package pl.elnobex.lbx_android.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import pl.label.trans_logger.R;

import unnamed.DeviceUtils;

public class ExtrasActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extras);

        ActionBar bar = getSupportActionBar();
        // The action bar can be null depending on the theme, so up navigation is enabled only when
        // a bar exists.
        if(bar != null){
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }

        if( DeviceUtils.isHdxDevice() ){
            findViewById(R.id.buttonUHF).setVisibility(View.GONE);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void finish(){
        super.finish();

        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    /**
     * These open methods are public and take a View, the signature that layout onClick attributes
     * require. The view argument itself is not used.
     */
    public void openScan(View view){
        startActivity(new Intent(this, ScanActivity.class));
        // Called right after startActivity, so the new screen enters from the right while this one
        // slides out to the left.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public void openNfc(View view){
        startActivity(new Intent(this, NfcTagActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public void openUHF(View view){
        startActivity(new Intent(this, UHFActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }
}
