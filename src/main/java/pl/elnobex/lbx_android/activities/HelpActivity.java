/*
 * Displays an HTML file from the app's assets in a WebView. The file name and the screen title
 * come from the intent extras "file" and "title". Text zoom is raised by a dimension resource on
 * top of the current zoom, and closing plays a slide-out animation.
 */
package pl.elnobex.lbx_android.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import pl.label.trans_logger.R;

public class HelpActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // getDimension returns the resource as a float in pixels. It is added to the current zoom
        // percent and truncated, so a default of 100 and a value of 20.0 give 120.
        settings.setTextZoom((int) (settings.getTextZoom() + getResources().getDimension(R.dimen.webview_text_zoom)));
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setJavaScriptEnabled(true);
        // A missing "file" extra makes the path end in "null".
        webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("file"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getIntent().getStringExtra("title"));
    }

    @Override public void finish(){
        super.finish();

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
}
