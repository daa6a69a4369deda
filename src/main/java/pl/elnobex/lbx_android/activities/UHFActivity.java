/*
 * Drives UHF tag scanning on a screen with a result text view and a scan button. onCreate puts
 * this activity's UhfHandler into reader.a, starts a first scan, then hands the button to a
 * ScanButtonListener. Each scan runs as a ScanTask on its own thread. The static helpers expose
 * the text view and a scan counter to outside code, and onDestroy calls reader.c and then
 * reader.Close.
 */
package pl.elnobex.lbx_android.activities;

import android.hardware.uhf.magic.reader;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import pl.label.trans_logger.R;

import unnamed.ScanButtonListener;
import unnamed.ScanTask;
import unnamed.UhfHandler;

public class UHFActivity extends AppCompatActivity
{
    private TextView uhfTextView;
    private Handler handler = new UhfHandler(this);
    /**
     * Starts at 1. nextScanNumber returns the current value and then increments it, so successive
     * calls return 1, 2, 3 and so on.
     */
    private int scanCount = 1;

    public static TextView getUhfTextView(UHFActivity activity)
    {
        return activity.uhfTextView;
    }

    public static int nextScanNumber(UHFActivity activity)
    {
        return activity.scanCount++;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uhf);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        // Assigned before startScan below, so the field already holds this activity's handler when
        // the first scan thread starts.
        reader.a = handler;
        uhfTextView = (TextView)findViewById(R.id.textViewUHF);

        startScan();

        Button button = (Button)findViewById(R.id.buttonScanUHF);
        button.setOnClickListener(new ScanButtonListener(this));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        reader.c();
        reader.Close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    public void startScan()
    {
        // Each call starts a new thread running ScanTask, which keeps scanning off the UI thread.
        new Thread(new ScanTask(this)).start();
    }
}
