/*
 * Lists the stored tracks from TrackDatabase with multiple selection. Selected tracks are deleted
 * through DeleteReportsTask, and data goes to a configured LBX server through DataService.
 * ReportsAdapter reports the selection to onSelectedReportChanged, which keeps the list and
 * toggles the delete button; the helper classes reach private state through the static accessors.
 * ReportsDataReceiver is registered for "lbx-data-trans" broadcasts for the life of the activity
 * and receives this activity. After the first load, loadReports also clears the adapter's
 * selection and rebuilds the menu.
 */
package pl.elnobex.lbx_android.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.License;

import pl.elnobex.lbx_android.dialog.MessageDialog;
import unnamed.DeleteButtonClickListener;
import unnamed.DeleteReportsTask;
import unnamed.LegendDialog;
import unnamed.TrackDatabase;
import unnamed.ReportItemClickListener;
import unnamed.ReportsAdapter;
import unnamed.ReportsAdapter.ReportSelectionListener;
import unnamed.ReportsDataReceiver;
import unnamed.DeviceUtils;

public class ReportsActivity extends AppCompatActivity implements ReportSelectionListener {

    /**
     * Replaced whole on every loadReports; the adapter's tracks field points to the same list.
     */
    private ArrayList reports;
    private ReportsAdapter reportAdapter;
    /**
     * Stays null until the adapter first reports a selection. The delete button is enabled only
     * after a report with a non-empty list.
     */
    private ArrayList selectedReports;
    private ListView reportList;
    private Button deleteButton;
    /**
     * Null until sendToLbx creates one. setProgressDialog lets other classes replace it or clear
     * it.
     */
    private ProgressDialog progressDialog = null;
    private BroadcastReceiver reportReceiver = new ReportsDataReceiver(this);

    public static ProgressDialog getProgressDialog(ReportsActivity activity) {
        return activity.progressDialog;
    }

    public static ProgressDialog setProgressDialog(ReportsActivity activity, ProgressDialog dialog) {
        activity.progressDialog = dialog;

        return dialog;
    }

    public static void refreshReports(ReportsActivity activity) {
        activity.loadReports();
    }

    public static ArrayList getReports(ReportsActivity activity) {
        return activity.reports;
    }

    public static void deleteReports(ReportsActivity activity) {
        activity.deleteSelected();
    }

    public static ArrayList getSelectedReports(ReportsActivity activity) {
        return activity.selectedReports;
    }

    public static Button getDeleteButton(ReportsActivity activity) {
        return activity.deleteButton;
    }

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_b);

        // Registered before the first load and unregistered in onDestroy.
        registerReceiver(reportReceiver, new IntentFilter("lbx-data-trans"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        reportList = (ListView) findViewById(R.id.listViewReports);

        // Multiple choice lets several rows be checked; ReportItemClickListener handles the taps.
        reportList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        reportList.setOnItemClickListener(new ReportItemClickListener(this));

        deleteButton = (Button) findViewById(R.id.buttonDelete);
        // Starts disabled because nothing is selected yet.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new DeleteButtonClickListener(this));

        // Must run in onCreate, because onCreateOptionsMenu reads reports.size() and would fail on
        // a null list.
        loadReports();
    }

    @Override protected void onDestroy(){
        super.onDestroy();

        unregisterReceiver(reportReceiver);
    }

    @Override public void finish(){
        super.finish();

        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reports_b, menu);

        // Hides the first item of the inflated menu when there are no reports.
        // invalidateOptionsMenu in loadReports runs this check again after each reload.
        if(reports.size() == 0){
            menu.getItem(0).setVisible(false);
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                // Handled ids break out to return true; any other id goes to the superclass.
                break;

            case R.id.menu_action_send:
                sendToLbx();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Called by ReportsAdapter with its current selection list. Delete is enabled only for a
     * non-empty selection, so 0 items disable it and 2 enable it.
     */
    @Override public void onSelectedReportChanged(ArrayList selectedReports){
        this.selectedReports = selectedReports;

        if(selectedReports.size() > 0){
            deleteButton.setEnabled(true);
        }
        else{
            deleteButton.setEnabled(false);
        }
    }

    public void showLegend(View view){
        // Shown as a dialog fragment through the platform fragment manager under the tag
        // "LegendDialog".
        LegendDialog dialog = new LegendDialog(getString(R.string.legend));
        dialog.show(getFragmentManager(), "LegendDialog");
    }

    private void loadReports(){
        TrackDatabase db = new TrackDatabase(this);
        // A database helper is opened for each load and closed as soon as the tracks are read.
        reports = db.loadAllTracks();
        db.close();

        // The first load creates the adapter. Later loads swap the list on the existing adapter
        // and clear selectedItems before notifying, so nothing from the old list is left in it.
        if(reportAdapter == null){
            reportAdapter = new ReportsAdapter(reports, this, this);
            reportList.setAdapter(reportAdapter);
        }
        else{
            reportAdapter.tracks = reports;
            reportAdapter.selectedItems.clear();
            reportAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        }
    }

    private void deleteSelected(){
        // Deletion runs in DeleteReportsTask, which receives this activity.
        new DeleteReportsTask(this).execute();
    }

    private void sendToLbx(){
        SharedPreferences settings = DeviceUtils.getSharedSettings(this);

        // The IP and port settings must both be non-empty. Otherwise an error dialog reports the
        // missing configuration and nothing is sent.
        if( TextUtils.isEmpty(settings.getString("lbxIp", ""))
            || TextUtils.isEmpty(settings.getString("lbxPort", "")) ){
            MessageDialog errorDialog = new MessageDialog(null, getString(R.string.error), getString(R.string.dialog_no_lbx_config), null, "OK");
            errorDialog.show(getFragmentManager(), "ErrorDialog");
        }
        else{
            // A new dialog that cannot be cancelled is made for each send. It is kept in the field
            // so classes holding this activity can reach it through getProgressDialog.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.sending));
            progressDialog.show();

            // All parameters reach DataService as intent extras with the command "send_to_lbx".
            // Missing proxy settings are passed as null.
            Intent serv = new Intent(this, DataService.class);
            serv.putExtra("command", "send_to_lbx");
            serv.putExtra("ssid", settings.getString("ssid", ""));
            serv.putExtra("deviceName", settings.getString("name", ""));
            String lbxIp = settings.getString("lbxIp", null);
            String lbxPort = settings.getString("lbxPort", null);
            serv.putExtra("lbxIp", lbxIp);
            serv.putExtra("lbxPort", lbxPort);
            serv.putExtra("proxyLogin", settings.getString("proxyLogin", null));
            serv.putExtra("proxyPassword", settings.getString("proxyPassword", null));
            // Reads the saved system ID from the license preferences, strips dashes again and
            // parses it as an int, defaulting to "0". A non-numeric or too-long value makes
            // Integer.parseInt throw NumberFormatException.
            serv.putExtra("deviceId", Integer.parseInt(License.getPreferences(this).getString("systemId", "0")
                    .replace("-", "")));
            startService(serv);
        }
    }
}
