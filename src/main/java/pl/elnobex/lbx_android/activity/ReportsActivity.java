/*
 * Lists stored tracks as reports, newest first, and lets the user open one, delete a
 * multi-selection, or send all of them through DataService. Tracks come from TrackDatabase via
 * reloadReports, which runs on creation, after a deletion and after a transfer result arrives. The
 * adapter passes selection changes back through onSelectedReportChanged, which turns the delete
 * button on or off and supplies the list that DeleteReportsTask deletes. Sending starts the
 * service with the connection settings and shows a progress dialog. The lbx-data-trans broadcast
 * receiver then closes that dialog, clears transferInProgress and reloads the list.
 */
package pl.elnobex.lbx_android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.LBTrack;

import unnamed.DialogCallback;
import unnamed.LegendDialog;
import unnamed.ReportsAdapter;
import unnamed.TrackDatabase;

public class ReportsActivity extends AppCompatActivity implements ReportsAdapter.ReportSelectionListener {

    /**
     * Position of the menu item that onCreateOptionsMenu hides when there are no tracks.
     */
    static final int ZERO_INDEX = 0;

    public ListView reportList;
    public Button deleteButton;

    public ReportsAdapter reportAdapter;
    /**
     * tracks is the list the adapter shows and is replaced on every reload; selectedTracks holds
     * the adapter's selection as last passed to onSelectedReportChanged and stays null until the
     * first callback.
     */
    public ArrayList<LBTrack> tracks, selectedTracks;

    /**
     * Set only while a send started here is running; transferReceiver acts on a result only when
     * this is non-null.
     */
    public ProgressDialog progressDialog = null;

    @Override
    public void finish() {
        super.finish();
        // The send dialog is closed here too, so it is not left attached to a finished window; an
        // exception from dismissing is ignored.
        try {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch(Exception e) {/*dialog already closed*/}

        // Reverses the slide used on entry, so the screen leaves to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        // From API 33 a runtime receiver must declare whether it is exported; not exported means
        // only broadcasts from this app reach it. This registration is paired with
        // unregisterReceiver in onDestroy.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(transferReceiver, new IntentFilter("lbx-data-trans"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(transferReceiver, new IntentFilter("lbx-data-trans"));
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        reportList = findViewById(R.id.reportList);
        // Multiple choice mode lets several rows be checked for deletion at once.
        reportList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The click position indexes straight into tracks, the same list the adapter
                // shows.
                LBTrack track = tracks.get(position);
                if(track == null) return;

                final Intent reportIntent = new Intent(ReportsActivity.this, ReportActivity.class);
                reportIntent.putExtra("track", track);

                startActivity(reportIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        deleteButton = findViewById(R.id.deleteButton);
        // Stays disabled until the adapter reports a non-empty selection.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new MessageDialog(new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Deletion starts only after the user confirms; cancel, dismiss and option
                        // callbacks do nothing.
                        new DeleteReportsTask().execute();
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
                }, getString(R.string.text_remove_reports), getString(R.string.dialogs_cancel), getString(R.string.text_remove)).show(getFragmentManager(), "Remove dialog");
            }
        });

        // Fills tracks before the options menu is built, because onCreateOptionsMenu reads its
        // size.
        reloadReports();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reports, menu);

        // With an empty list the first menu item is hidden.
        if(tracks.size() == 0)
            menu.getItem(ZERO_INDEX).setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(transferReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case R.id.sendReports:

                // Ignores repeated taps while a send is still waiting for its result broadcast.
                if(transferInProgress)
                    return true;

                final SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
                // Nothing to send: shows an error and falls through to return true without
                // starting the service.
                if(tracks.size() == 0) {
                    new MessageDialog(null, getString(R.string.text_error_dialog), getString(R.string.text_no_reports_to_send), null, "OK").show(getFragmentManager(), "ErrorDialog");
                    break;
                }

                //modem ip address
                if(TextUtils.isEmpty(settings.getString("lbxIp", "")) || TextUtils.isEmpty(settings.getString("lbxPort", ""))) {
                    new MessageDialog(null, getString(R.string.text_error_dialog), getString(R.string.text_unknown_lbx_ip), null, "OK").show(getFragmentManager(), "ErrorDialog");
                    break;
                }

                // Not cancelable, so it stays up until transferReceiver dismisses it or the
                // activity finishes.
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.text_sending_reports));
                progressDialog.show();

                transferInProgress = true;

                final Intent toService = new Intent(this, DataService.class);
                toService.putExtra("command", "send_to_lbx");
                toService.putExtra("ssid", settings.getString("ssid", ""));
                toService.putExtra("deviceName", settings.getString("name", ""));
                final String ip = settings.getString("lbxIp", null);
                final String port = settings.getString("lbxPort", null);
                toService.putExtra("lbxIp", ip);
                toService.putExtra("lbxPort", port);
                toService.putExtra("proxyLogin", settings.getString("proxyLogin", null));
                toService.putExtra("proxyPassword", settings.getString("proxyPassword", null));
                // systemId has its dashes removed and is parsed as an int, so "12-34" becomes 1234
                // and the default "0" gives 0.
                toService.putExtra("deviceId", Integer.parseInt(getSharedPreferences("license", MODE_MULTI_PROCESS).getString("systemId", "0").replace("-", ""))); // System id
                // The outcome comes back asynchronously as the lbx-data-trans broadcast handled by
                // transferReceiver.
                startService(toService);
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared on any broadcast, so another send is allowed again.
            transferInProgress = false;

            // The toast and reload happen only while the progress dialog from a send started here
            // is still open.
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch(Exception ignore) {}

                // A missing status extra counts as a failure.
                boolean status = intent.getBooleanExtra("status", false);

                if(status) {
                    Toast.makeText(context, getString(R.string.text_reports_sent), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.text_sending_reports_fail), Toast.LENGTH_SHORT).show();
                }

                // Reloads from the database so the list matches the stored tracks after the send.
                reloadReports();
            }
        }
    };
    /**
     * Set when a send starts and cleared by transferReceiver.
     */
    public boolean transferInProgress = false;

    @Override
    public void onSelectedReportChanged(ArrayList<LBTrack> selectedItems) {
        // Keeps the adapter's selection list so DeleteReportsTask knows which tracks to remove.
        selectedTracks = selectedItems;

        if(selectedItems.size() > 0) {
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Reloads tracks from databases, and sets them as a new adapter's dataset.
     */
    public final void reloadReports() {
        TrackDatabase db = new TrackDatabase(this);
        tracks = db.loadTracks("DESC"); // Order by descending.
        db.close();

        // The adapter is created once; later reloads swap in the new list and clear the selection,
        // so it holds no tracks from the previous list.
        if(reportAdapter == null) {
            reportAdapter = new ReportsAdapter(tracks, this, this);
            reportList.setAdapter(reportAdapter);
        } else {
            reportAdapter.tracks = tracks;
            reportAdapter.selectedItems.clear();
            reportAdapter.notifyDataSetChanged();
        }
    }

    public void showLegend(View v) {
        final LegendDialog infoDialog = new LegendDialog(getString(R.string.text_list));
        infoDialog.show(getFragmentManager(), "LegendDialog");
    }

    public class DeleteReportsTask extends AsyncTask<String, Integer, Object> {
        /**
         * This task's own dialog, separate from the activity's send dialog, which this field
         * shadows inside the task.
         */
        public ProgressDialog progressDialog = new ProgressDialog(ReportsActivity.this);

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage(getString(R.string.text_removing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Object doInBackground(String... strings) {
            // Uses the selection captured by onSelectedReportChanged.
            int size = selectedTracks.size();

            TrackDatabase db = new TrackDatabase(ReportsActivity.this);
            for(int i = 0; i < size; i++) {
                LBTrack track = selectedTracks.get(i);
                // Each selected track is deleted from the database one at a time.
                db.deleteTrack(track);
                // The adapter shows tracks, so the list changes on the main thread only.
                runOnUiThread(() -> { tracks.remove(track); reportAdapter.notifyDataSetChanged(); });
            }
            // Closed once every deletion has run.
            db.close();

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            // The reload replaces the list edited row by row above and clears the adapter's
            // selection, so the delete button is turned off to match.
            reloadReports();
            deleteButton.setEnabled(false);

            try {
                progressDialog.dismiss();
            } catch(Exception ignore) {}
        }
    }
}
