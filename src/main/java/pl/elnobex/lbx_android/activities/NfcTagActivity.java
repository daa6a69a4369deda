/*
 * Reads NFC tags while this screen is in front and logs the text of each one. Foreground dispatch
 * is enabled in onResume and disabled in onPause, so tags reach onNewIntent only while the screen
 * is visible. readNdefMessage decodes the first record of the first NDEF message with readPayload,
 * stores it through TrackDatabase and appends a numbered line to the on-screen list. With no NFC
 * adapter, the pending intent and data view stay null and the dispatch calls are skipped.
 */
package pl.elnobex.lbx_android.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import hdx.HdxUtil;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import pl.label.trans_logger.R;

import unnamed.StopBeepRunnable;
import unnamed.TrackDatabase;
import unnamed.DeviceUtils;

public class NfcTagActivity extends AppCompatActivity {

    private TextView dataView;
    /**
     * Null when the device has no NFC adapter; the uses in this class check for that.
     */
    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;
    private Handler handler = new Handler();
    /**
     * The number for the next displayed line. It starts at 1, grows by one per stored tag and is
     * not reset while the activity lives.
     */
    private int tagCount = 1;

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfc_tag);

        ActionBar bar = getSupportActionBar();
        if(bar != null){
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }

        // On HDX devices the help text is replaced with a different string.
        if( DeviceUtils.isHdxDevice() ){
            ((TextView) findViewById(R.id.textViewNFC)).setText(getString(R.string.nfc_scanner_help2));
        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(nfcAdapter != null){
            // SINGLE_TOP routes dispatched tags to onNewIntent on this instance instead of
            // starting a new one.
            // Mutable, so the dispatch can add the tag extras (API 31+ requires the flag).
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            dataView = (TextView) findViewById(R.id.textViewNFCData);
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

    @Override protected void onResume(){
        super.onResume();

        if(nfcAdapter != null){
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in the foreground.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override protected void onPause(){
        super.onPause();

        if(nfcAdapter != null){
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * There is no setIntent call, so getIntent still returns the starting intent; the tag intent
     * is handled directly.
     */
    @Override protected void onNewIntent(Intent intent){
        handleIntent(intent);
    }

    private void handleIntent(Intent intent){
        readNdefMessage(intent);
    }

    /**
     * Decodes the record as a Text record whatever its type. It is called by readNdefMessage here.
     */
    public String readPayload(NdefRecord record){
        byte[] raw = record.getPayload();
        // An empty payload returns an empty string before the status byte is read.
        if(raw.length == 0) return "";
        // A Text record: a status byte (bit 7 set for UTF-16, bits 0-5 the length of the language
        // code), the language code, then the text.
        int start = 1 + (raw[0] & 0x3F);
        // Example: a status byte of 0x02 gives start 3, which skips two language-code bytes. Bit 7
        // clear selects UTF-8.
        String text = new String(raw, start, raw.length - start, (raw[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);

        return text;
    }

    private void readNdefMessage(Intent intent){
        // Dispatch without filters delivers every tag as TAG_DISCOVERED; an NDEF tag still carries
        // its messages.
        if( NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) ){
            Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if(parcelables != null){
                // Only the first message and its first record are used; any further records are
                // ignored.
                NdefMessage inNdefMessage = (NdefMessage) parcelables[0];
                NdefRecord[] inNdefRecords = inNdefMessage.getRecords();
                NdefRecord firstRecord = inNdefRecords[0];
                String inMsg = readPayload(firstRecord);

                // A new database helper is opened for each tag and closed right after the insert.
                // It receives 2, the current time and the decoded text.
                TrackDatabase db = new TrackDatabase(this);
                db.insertExtra(2, System.currentTimeMillis(), inMsg);
                db.close();
                // Rebuilds the text from what is shown plus a new numbered line, so reads of "A"
                // then "B" show "1. A\n2. B\n".
                dataView.setText(String.format(Locale.getDefault(), "%s%d. %s\n",
                        dataView.getText()
                                .toString(), tagCount++, inMsg));
                if(DeviceUtils.isHdxDevice()){
                    // HdxUtil.buzzerControl is called with 1, and a StopBeepRunnable is posted on
                    // this activity's handler to run half a second later.
                    HdxUtil.buzzerControl(1);
                    // On HDX devices, StopBeepRunnable runs 500 ms after each read.
                    handler.postDelayed(new StopBeepRunnable(this), 500);
                }
            }
            else{
                // Shown when the intent carries no NDEF messages.
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
        else{
            // Shown for any intent action other than NDEF or tag discovery.
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

}
