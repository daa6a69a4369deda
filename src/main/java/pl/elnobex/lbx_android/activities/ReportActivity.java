/*
 * Shows the report for one recorded track and lets the user save it as CSV, save it as PDF, or
 * print it. onCreate loads the track's active devices and starts a LoadDataTask and the printer
 * connection. The info table, the per-device charts, the two file writers and printReport all read
 * each device's readings through the readingsByDevice and graphReadings caches, so each device is
 * queried only once. computeValueTables turns the cached readings into timestamp-sorted rows of
 * four cells, which the CSV, PDF and printed history tables share. Print output goes to one of
 * three sinks chosen from settings and hardware checks: a built-in canvas printer, a serial or USB
 * writer fed ESC/POS bytes, or a Bluetooth service. The public static accessors expose the private
 * fields and methods to the listener, callback, runnable and task objects that onCreate and the
 * dialogs construct with this activity.
 */
package pl.elnobex.lbx_android.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hardware.print.printer;

import hdx.HdxUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import pl.elnobex.lbx_android.view.LineChartView;

import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;
import unnamed.BluetoothService;
import unnamed.BluetoothScanner;
import unnamed.BluetoothStateReceiver;
import pl.elnobex.lbx_android.dialog.ChoiceDialog;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import unnamed.DelayedExportRunnable;
import unnamed.DelayedPrintRunnable;
import pl.elnobex.lbx_android.model.LBDevice;
import unnamed.ExportCallback;
import unnamed.FullReportTypeCallback;
import unnamed.UsbDeviceManager;
import unnamed.UsbPrinterWriter;
import unnamed.LoadDataTask;
import unnamed.PdfDocument;
import unnamed.PrintListener;
import unnamed.PrintTask;
import unnamed.PrinterHandler;
import pl.elnobex.lbx_android.model.LBSimpleData;
import unnamed.TrackDatabase;
import unnamed.ReportTypeCallback;
import unnamed.SaveToFileListener;
import unnamed.SendListener;
import unnamed.SerialPrinterWriter;
import unnamed.UiHandler;

public class ReportActivity extends AppCompatActivity
{
    /**
     * Created in onCreate and dismissed and set to null in onDestroy. Other objects can swap it
     * through setProgressDialog and read it back through getProgressDialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Supplies the license quantity printed at the top of every report form.
     */
    private License license;
    /**
     * The track being reported, read from the "track" intent extra. Its stopTime equals its
     * startTime while the recording is still running, and every report form checks this to choose
     * between "in progress" and an end date.
     */
    private LBTrack track;
    private LinearLayout mainLayout;
    private LinearLayout infoLayout;
    private LinearLayout graphsLayout;
    /**
     * The database helper for the track's statistics and readings. It is opened in onCreate and
     * closed in onDestroy, so no query may run after the activity is destroyed.
     */
    private TrackDatabase reportData;
    /**
     * The active LBDevice objects for the track, loaded once in onCreate. Their order fixes each
     * device's 1-based number in the reports and its cell index (0 to 3) in the value tables.
     */
    private ArrayList devices;

    /**
     * Set to true by showExportDialog as soon as the scanner is shown, before the user picks a
     * target.
     */
    private boolean exported = false;
    /**
     * One chart per device. createGraphView fills the list and fillGraphs clears it, so it always
     * matches the graphs currently on screen.
     */
    private ArrayList<LineChartView> charts = new ArrayList<>();

    /**
     * Cache of readings keyed by deviceId, filled lazily by getTempAlarmMinutes,
     * computeValueTables, both file writers and printReport. Nothing clears it, so every device is
     * loaded from the database at most once per activity.
     */
    private HashMap <Integer, ArrayList<LBSimpleData>> readingsByDevice = new HashMap<>();
    /**
     * A separate cache used only for the charts. Loading the same data points here does not fill
     * readingsByDevice.
     */
    private HashMap <Integer, ArrayList<LBSimpleData>> graphReadings = new HashMap<>();

    /**
     * Maps a Long timestamp to a String[4] of temperatures, one cell per device position. A device
     * with no reading at that time keeps the "    -" placeholder. Rebuilt by computeValueTables.
     */
    private HashMap tempValuesByTime = new HashMap();
    /**
     * The keys of tempValuesByTime in ascending order. Every history table walks this list, so it
     * must be rebuilt whenever the map is.
     */
    private ArrayList tempTimestamps = new ArrayList();

    /**
     * Same layout as tempValuesByTime, but holding door values. Only door-capable readings fill a
     * cell here.
     */
    private HashMap doorValuesByTime = new HashMap();
    private ArrayList doorTimestamps = new ArrayList();

    /**
     * -1 means no subtype has been chosen. showReportTypeDialog resets it. printReport treats 1 in
     * reportMode 1 as "print every history row", and startPrintTask and startExport only defer
     * long reports while it is -1.
     */
    private int reportSubtype = -1;

    /**
     * Static, so it is shared by all instances and outlives a single activity.
     */
    private static boolean printerReady = false;
    /**
     * Cleared as the first step of printReport. Other objects set and read it through setBusy and
     * isBusy.
     */
    private boolean busy = false;

    /**
     * Created only when DeviceUtils.isBuiltinPrinter() is true. printLine draws on it directly,
     * one canvas per line.
     */
    private printer builtinPrinter;

    /**
     * printReport always prints the summary. Only when this is 1 does it add the per-device
     * details, alarms, door openings and value history.
     */
    private int reportMode;
    /**
     * Stays false unless the hardware has a built-in printer and the "buildinPrinter" setting
     * (default true) is on. When false, every print goes through Bluetooth.
     */
    private boolean useBuiltinPrinter = false;
    /**
     * Static, so the chosen printer address is shared across instances. onCreate reloads it from
     * the "btAddress" preference.
     */
    private static String btAddress = null;

    /**
     * Used when the built-in printer is neither the canvas kind nor an HDX device. It is created
     * in connectPrinter or lazily in sendBytes and torn down in finish.
     */
    private SerialPrinterWriter serialPrinter = null;
    /**
     * The USB writer for HDX devices. finish closes the USB session, interrupts its write thread
     * and powers the printer off.
     */
    private UsbPrinterWriter hdxPrinter = null;
    /**
     * Created by connectPrinter only when useBuiltinPrinter is false. finish cancels its threads
     * and drops it.
     */
    private BluetoothService bluetoothPrinter = null;

    /**
     * Lazily created by showPrinterDialog and reused for every later show.
     */
    private ProgressDialog printerDialog;
    /**
     * Set by fillInfoTable from the track's start and stop times. Until then it is false, and
     * getTempAlarmMinutes uses the limits stored in the readings rather than those in the
     * settings.
     */
    private boolean inProgress;
    /**
     * While true, every printer output method returns without sending anything.
     * showReportTypeDialog clears it before each new report.
     */
    private boolean stopped;
    private String headerText;

    /**
     * Registered in onCreate for adapter state changes and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BluetoothStateReceiver(this);

    /**
     * Passed to the serial and USB writers so they can post back to this activity.
     */
    private Handler printerHandler = new PrinterHandler(this);

    /**
     * Each of these static methods either writes one private field of the given activity and
     * returns the value written, or reads one field, or forwards to one private method. They exist
     * so that separate classes holding a reference to the activity can drive it.
     */
    public static int setReportMode(ReportActivity activity, int reportMode)
    {
        activity.reportMode = reportMode;
        return reportMode;
    }

    public static ProgressDialog setProgressDialog(ReportActivity activity, ProgressDialog dialog)
    {
        activity.progressDialog = dialog;
        return dialog;
    }

    public static SerialPrinterWriter setSerialPrinter(ReportActivity activity, SerialPrinterWriter serialPrinter)
    {
        activity.serialPrinter = serialPrinter;
        return serialPrinter;
    }

    /**
     * Forwards to createCsvFile, which returns null when the folder or the file cannot be written.
     */
    public static File callCreateCsvFile(ReportActivity activity, LBTrack trackInfo, TrackDatabase reportData)
    {
        return activity.createCsvFile(trackInfo, reportData);
    }

    /**
     * Reads the static address shared by all instances. It is null until a preference or
     * setBtAddress sets it.
     */
    public static String getBtAddress()
    {
        return btAddress;
    }

    /**
     * Only changes the static field. The preference is not written here, so onCreate will reload
     * the stored value next time.
     */
    public static String setBtAddress(String address)
    {
        ReportActivity.btAddress = address;
        return address;
    }

    public static String setHeaderText(ReportActivity activity, String text)
    {
        activity.headerText = text;
        return text;
    }

    public static boolean callIsBluetoothEnabled(ReportActivity activity)
    {
        return activity.isBluetoothEnabled();
    }

    public static boolean setStopped(ReportActivity activity, boolean stopped)
    {
        activity.stopped = stopped;
        return stopped;
    }

    /**
     * Changes the static flag for every instance at once.
     */
    public static boolean setPrinterReady(boolean ready)
    {
        ReportActivity.printerReady = ready;
        return ready;
    }

    public static int setReportSubtype(ReportActivity activity, int reportSubtype)
    {
        activity.reportSubtype = reportSubtype;
        return reportSubtype;
    }

    public static void callShowErrorDialog(ReportActivity activity, String err)
    {
        activity.showErrorDialog(err);
    }

    public static boolean isPrinterReady()
    {
        return printerReady;
    }

    /**
     * Returns the flag set from settings in onCreate, not the result of a hardware check.
     */
    public static boolean isBuildinPrinter(ReportActivity activity)
    {
        return activity.useBuiltinPrinter;
    }

    public static boolean setExported(ReportActivity activity, boolean exported)
    {
        activity.exported = exported;
        return exported;
    }

    public static void callShowReportTypeDialog(ReportActivity activity)
    {
        activity.showReportTypeDialog();
    }

    public static boolean setBusy(ReportActivity activity, boolean busy)
    {
        activity.busy = busy;
        return busy;
    }

    public static void callConnectPrinter(ReportActivity activity)
    {
        activity.connectPrinter();
    }

    /**
     * Runs the whole print sequence on the calling thread, including every Thread.sleep in the
     * printer helpers.
     */
    public static void callPrintReport(ReportActivity activity, boolean isExport)
    {
        activity.printReport(isExport);
    }

    public static LBTrack getTrack(ReportActivity activity)
    {
        return activity.track;
    }

    public static ArrayList getDevices(ReportActivity activity)
    {
        return activity.devices;
    }

    public static HashMap getReadingsByDevice(ReportActivity activity)
    {
        return activity.readingsByDevice;
    }

    public static TrackDatabase getReportData(ReportActivity activity)
    {
        return activity.reportData;
    }

    /**
     * Rebuilds both value tables from the cached readings. The loaded readings are kept.
     */
    public static void callComputeValueTables(ReportActivity activity)
    {
        activity.computeValueTables();
    }

    public static LinearLayout getMainLayout(ReportActivity activity)
    {
        return activity.mainLayout;
    }

    public static ProgressDialog getProgressDialog(ReportActivity activity)
    {
        return activity.progressDialog;
    }

    /**
     * Appends rows to the info layout without removing earlier ones, so a second call duplicates
     * the table.
     */
    public static void callFillInfoTable(ReportActivity activity)
    {
        activity.fillInfoTable();
    }

    public static boolean isStopped(ReportActivity activity)
    {
        return activity.stopped;
    }

    public static SerialPrinterWriter getSerialPrinter(ReportActivity activity)
    {
        return activity.serialPrinter;
    }

    public static void callHidePrinterDialog(ReportActivity activity)
    {
        activity.hidePrinterDialog();
    }

    public static boolean isExported(ReportActivity activity)
    {
        return activity.exported;
    }

    public static void callStartExport(ReportActivity activity)
    {
        activity.startExport();
    }

    public static boolean isBusy(ReportActivity activity)
    {
        return activity.busy;
    }

    /**
     * Returns an existing PDF unchanged if one with the same name is already on disk.
     */
    public static File callCreatePdfFile(ReportActivity activity)
    {
        return activity.createPdfFile();
    }

    public static void callShowPrinterDialog(ReportActivity activity)
    {
        activity.showPrinterDialog();
    }

    public static void callConnectBluetoothDevice(ReportActivity activity)
    {
        activity.connectBluetoothDevice();
    }

    public static void callShowExportDialog(ReportActivity activity)
    {
        activity.showExportDialog();
    }

    public static void callShowFullReportTypeDialog(ReportActivity activity)
    {
        activity.showFullReportTypeDialog();
    }

    public static void callStartPrintTask(ReportActivity activity)
    {
        activity.startPrintTask();
    }

    public static String getHeaderText(ReportActivity activity)
    {
        return activity.headerText;
    }

    /**
     * Builds the screen, reads the printer settings, loads the track's devices and starts loading
     * data, then connects the printer. The Bluetooth receiver is registered only after the
     * connection attempt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Created here so that onDestroy can always dismiss it, even if no load ever shows it.
        progressDialog = new ProgressDialog(this);
        license = new License(this);
        SharedPreferences preferences =  DeviceUtils.getSharedSettings(this);
        // Without hardware support the flag keeps its default of false, whatever the stored
        // setting says.
        if (DeviceUtils.hasBuildinPrinter())
        {
            useBuiltinPrinter = preferences.getBoolean("buildinPrinter", true);
        }
        btAddress = preferences.getString("btAddress", null);
        // loadActiveDevices uses the track on the next lines, so the activity needs this extra
        // from whoever starts it.
        track = getIntent().getParcelableExtra("track");
        reportData = new TrackDatabase(this);
        // The device order returned here becomes the numbering and column order for the rest of
        // the activity.
        devices = reportData.loadActiveDevices(track);
        mainLayout = (LinearLayout) findViewById(R.id.linearMain);
        infoLayout = (LinearLayout) findViewById(R.id.linearLayoutReportInfo);
        graphsLayout = (LinearLayout) findViewById(R.id.linearLayoutReportGraphs);
        // Each button gets a listener object that holds this activity and works through the static
        // accessors.
        Button buttonSave = (Button) findViewById(R.id.buttonSaveToFile);
        buttonSave.setOnClickListener(new SaveToFileListener(this));
        Button buttonSend = (Button) findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new SendListener(this));
        Button buttonPrint = (Button) findViewById(R.id.buttonPrint);
        buttonPrint.setOnClickListener(new PrintListener(this));
        // Loading runs as an AsyncTask, while the printer connection below runs right away on the
        // UI thread.
        new LoadDataTask(this).execute(new String[0]);


        // The built-in printer is opened right away. Bluetooth connects only if the adapter is
        // already on. Otherwise enableBluetooth starts switching it on, and connectPrinter is not
        // called here.
        if (useBuiltinPrinter)
        {
            connectPrinter();
        }
        else
        {
            if(isBluetoothEnabled())
            {
                connectPrinter();
            }
            else
            {
                enableBluetooth();
            }
        }

        // Listens for adapter on and off broadcasts for as long as the activity exists.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Dismisses the progress dialog, turns the Bluetooth adapter off if it is on (whichever
     * printer path was used), closes the database and unregisters the receiver.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        disableBluetooth();
        reportData.close();
        unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Runs the slide-out transition, then releases whichever printer connection was opened.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
        if (bluetoothPrinter != null)
        {
            // Locks on the service object while setting its state to 0 and cancelling both
            // threads, so nothing else holding that lock sees a half-cleared service.
            synchronized (bluetoothPrinter)
            {
                bluetoothPrinter.setState(0);
                if (bluetoothPrinter.connectThread != null) bluetoothPrinter.connectThread.cancel();
                if (bluetoothPrinter.connectedThread != null) bluetoothPrinter.connectedThread.cancel();
                bluetoothPrinter.connectThread = null;
                bluetoothPrinter.connectedThread = null;
            }
            bluetoothPrinter = null;
        }
        // The HDX branch and the serial branch match the two writers that connectPrinter can
        // create for a built-in printer.
        if (DeviceUtils.isHdxDevice())
        {
            if (hdxPrinter != null)
            {
                UsbDeviceManager.instance.session.close();
                if (hdxPrinter.writeThread != null) hdxPrinter.writeThread.interrupt();
                hdxPrinter = null;
                if (DeviceUtils.isHdxDevice()) HdxUtil.SetPrinterPower(0);
            }
        }
        else
        {
            if (serialPrinter != null)
            {
                if (serialPrinter.writeThread != null) serialPrinter.writeThread.interrupt();
                serialPrinter = null;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns false on hardware with no Bluetooth adapter, as well as when the adapter is off.
     */
    private boolean isBluetoothEnabled()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * BluetoothAdapter.enable starts the switch and returns before the adapter is on. The result
     * is announced with ACTION_STATE_CHANGED, which the receiver registered in onCreate listens
     * for.
     */
    private void enableBluetooth()
    {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
        {
            if (!adapter.isEnabled())
            {
                adapter.enable();
            }
        }
    }

    /**
     * Also runs from onDestroy, so leaving the report turns Bluetooth off even if it was on
     * before.
     */
    private void disableBluetooth()
    {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
        {
            if (adapter.isEnabled())
            {
                adapter.disable();
            }
        }
    }

    private void createPrinterDialog()
    {
        printerDialog = new ProgressDialog(this);
        printerDialog.setMessage(getString(R.string.connecting_with_printer));
    }

    /**
     * The dialog is created on first use and reused afterwards, so its message is set only once.
     */
    private void showPrinterDialog()
    {
        if (null == printerDialog)
        {
            createPrinterDialog();
        }
        printerDialog.show();
    }

    /**
     * Does nothing if the dialog was never shown.
     */
    private void hidePrinterDialog()
    {
        if (null != printerDialog)
        {
            printerDialog.dismiss();
        }
    }

    /**
     * Opens the output chosen by useBuiltinPrinter. For built-in printers, the hardware checks
     * pick between the canvas printer, the HDX USB writer and the serial writer. Otherwise a
     * Bluetooth service is created and connected to the saved address.
     */
    private void connectPrinter()
    {
        if (useBuiltinPrinter)
        {
            if (DeviceUtils.isBuiltinPrinter())
            {
                builtinPrinter = new printer();
                printer.Open();
            }
            else if (DeviceUtils.isHdxDevice())
            {
                // The USB writer is opened first, then the serial function is switched to 0 and
                // the printer powered on. The 1500 ms sleep blocks the calling thread, which is
                // the UI thread when called from onCreate, before any command is queued.
                hdxPrinter = new UsbPrinterWriter(printerHandler);
                hdxPrinter.tryOpen();
                HdxUtil.SwitchSerialFunction(0);
                HdxUtil.SetPrinterPower(1);
                try
                {
                    Thread.sleep(1500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                serialPrinter = new SerialPrinterWriter(printerHandler);
                serialPrinter.tryOpen();
            }
        }
        else
        {
            try
            {
                // uiHandler is a field initializer, so it is set before onCreate runs even though
                // it is declared near the end of the class.
                bluetoothPrinter = new BluetoothService(uiHandler);
                // Without an adapter only a toast is shown, and the service object stays assigned.
                if (bluetoothPrinter.adapter == null)
                {
                    Toast.makeText(this, getString(R.string.bluetooth_is_unavaiable), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // A missing or empty saved address leaves the service unconnected until an
                    // address is set and connectBluetoothDevice is called.
                    if (btAddress != null && btAddress.length() > 0) connectBluetoothDevice();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Any exception is swallowed and no connection is attempted. This includes the
     * IllegalArgumentException that getRemoteDevice throws for a malformed address.
     */
    private void connectBluetoothDevice()
    {
        try
        {
            BluetoothDevice device = bluetoothPrinter.adapter.getRemoteDevice(btAddress);
            bluetoothPrinter.connect(device);
        }
        catch(Exception e) {}
    }

    /**
     * Shows a one-button message dialog titled with the error string, using the platform fragment
     * manager.
     */
    private void showErrorDialog(String err)
    {
        MessageDialog errorDialog = new MessageDialog(null, getString(R.string.error), err, null, "");
        errorDialog.show(getFragmentManager(), "ErrorDialog");
    }

    /**
     * Adds the summary rows to the info layout in a fixed order, then builds the charts. It sets
     * inProgress before the alarm minutes are computed, and createGraphView reads it later.
     */
    private void fillInfoTable()
    {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        infoLayout.addView(createInfoRow(getString(R.string.license_number), "" + license.getQuantity()));
        infoLayout.addView(createInfoRow(getString(R.string.unique_name), "" + DeviceUtils.getDeviceLabel(this)));
        infoLayout.addView(createInfoRow(getString(R.string.ssid),reportData.getTrackSsid(track)));
        infoLayout.addView(createInfoRow(getString(R.string.car_id), track.userCarId));
        infoLayout.addView(createInfoRow(getString(R.string.track_id), track.userTrackId));
        infoLayout.addView(createInfoRow(getString(R.string.beginning), dateTimeFormat.format(new Date(track.startTime))));
        // A running track, whose stop time equals its start time, shows the "in progress" string
        // instead of an end date.
        infoLayout.addView(createInfoRow(getString(R.string.end), (track.startTime == track.stopTime)?getString(R.string.in_progress):dateTimeFormat.format(new Date(track.stopTime))));

        //znacznik czasu w jakim czasie pomiar trwał
        long duration;
        // A running track measures up to now. For example, started at 10:00 and viewed at 11:30
        // gives 5,400,000 ms / 1000 / 60 = 90. The integer division truncates, so 119,999 ms shows
        // as 1 min.
        if(track.stopTime - track.startTime == 0)
        {
            duration = (System.currentTimeMillis() - track.startTime) / 1000 / 60;
            inProgress = true;
        }
        else
        {
            inProgress = false;
            duration = (track.stopTime - track.startTime) / 1000 / 60;
        }

        //Czas temperatury alarmowej
        long minutes = 0;
        // Shows the largest per-device alarm time rather than the sum. Devices with 12 and 30
        // minutes show 30.
        for (Iterator iter = devices.iterator(); iter.hasNext();)
        {
            LBDevice dc = (LBDevice) iter.next();
            long min = getTempAlarmMinutes(dc.deviceId, reportData, inProgress);
            minutes = (minutes < min)? min : minutes;
        }
        infoLayout.addView(createInfoRow(getString(R.string.registration_time), duration + "min."));
        infoLayout.addView(createInfoRow(getString(R.string.devices_count), "" + devices.size()));

        //Max
        float maxValue = reportData.maxTemperature(track.trackNumber);
        infoLayout.addView(createInfoRow(getString(R.string.max_temp), (maxValue != Float.MAX_VALUE)? String.format(Locale.getDefault(), "", maxValue):getString(R.string.no_data)));
        //Min
        float minValue = reportData.minTemperature(track.trackNumber);
        infoLayout.addView(createInfoRow(getString(R.string.min_temp), (minValue != Float.MAX_VALUE)? String.format(Locale.getDefault(), "", minValue):getString(R.string.no_data)));
        //Avg
        float avgValue = reportData.avgTemperature(track.trackNumber);
        // The average is forced to the sentinel whenever the minimum is, so both rows show no data
        // together.
        avgValue = (minValue != Float.MAX_VALUE)? avgValue : Float.MAX_VALUE;
        infoLayout.addView(createInfoRow(getString(R.string.avg_temp), (avgValue != Float.MAX_VALUE)? String.format(Locale.getDefault(), "", avgValue):getString(R.string.no_data)));

        //Ustawienie wartości alarmu dolnego
        infoLayout.addView(createInfoRow(getString(R.string.limit_bottom_alarm), "" + String.format(Locale.getDefault(), "", track.tempAlarmLow * 1.0f)));
        infoLayout.addView(createInfoRow(getString(R.string.limit_top_alarm), "" + String.format(Locale.getDefault(), "", track.tempAlarmHigh * 1.0f)));
        infoLayout.addView(createInfoRow(getString(R.string.limit_top_door_alarm), "" + String.format(Locale.getDefault(), "", track.doorAlarm, getString(R.string.seconds))));
        infoLayout.addView(createInfoRow(getString(R.string.total_time_temp_alarm), minutes + "min."));
        // The door-open total is passed through DeviceUtils.formatValue with this context before
        // display.
        infoLayout.addView(createInfoRow(getString(R.string.time_doors_opened), "" +  DeviceUtils.formatValue(reportData.getDoorCountForTrack(track.trackNumber), this)));

        fillGraphs();
    }

    /**
     * Rebuilds every chart from scratch, then widens each chart's range to cover all devices'
     * readings.
     */
    private void fillGraphs()
    {
        // Clearing first lets the method run again without duplicating charts or views.
        charts.clear();
        graphsLayout.removeAllViews();
        ArrayList readings;

        int count = devices.size();
        ArrayList<ArrayList<LBSimpleData>> readingsArr = new ArrayList<>();
        for(int i = 0; i < count; i++)
        {
            LBDevice dc = (LBDevice) devices.get(i);
            // Readings for charts come from their own cache, so a second call reuses them without
            // a database query.
            readings = graphReadings.get(dc.deviceId);
            if(null == readings)
            {
                readings = reportData.loadDataPoints(track.trackNumber, dc.deviceId);
                graphReadings.put(dc.deviceId, readings);
            }
            readingsArr.add(readings);
            // Device numbers passed to the view are 1-based: the first device in devices is number
            // 1.
            graphsLayout.addView(createGraphView(reportData, track.trackNumber, dc, readings, i + 1));
        }

        // Every chart spans the range of all devices, so the charts line up.
        for (Iterator iter = charts.iterator(); iter.hasNext();)
        {
            LineChartView chart = (LineChartView) iter.next();
            for (ArrayList<LBSimpleData> values : readingsArr) chart.updateRange(values);
            chart.invalidate();
        }
    }

    /**
     * Inflates a standalone two-column row with no parent. The caller adds it to a layout.
     */
    private View createInfoRow(String name, String value)
    {
        View row = View.inflate(this, R.layout.view_report_info, null);

        TextView tvName = (TextView) row.findViewById(R.id.textViewInfoTitle);
        TextView tvValue = (TextView) row.findViewById(R.id.textViewInfoDescription);

        tvName.setText(name);
        tvValue.setText(value);

        return row;
    }

    /**
     * Inflates one device's graph block. It gives the chart this device's readings and registers
     * the chart in charts so that fillGraphs can widen its range later. It then adds name, number,
     * statistics and alarm rows below the chart.
     */
    private View createGraphView(TrackDatabase reportData, int trackId, LBDevice dc, ArrayList readings, int number)
    {
        View graphView = View.inflate(this, R.layout.view_report_graph, null);
        LineChartView chart = (LineChartView) graphView.findViewById(R.id.viewGraphReport);
        chart.singleSeries = readings;
        chart.updateRange(readings);

        charts.add(chart);

        LinearLayout graphInfoLayout = (LinearLayout) graphView.findViewById(R.id.linearLayoutReportGraphsInfo);
        int id = dc.deviceId;
        // For a door-capable device the number is appended twice. Device 2 gets labels ending in
        // "22", and other types get "2".
        String idx = (dc.deviceType == LBDevice.TERMODOORMETER)? "" + number : "";
        graphInfoLayout.addView(createInfoRow(getString(R.string.name) + number + idx, dc.name));
        graphInfoLayout.addView(createInfoRow(getString(R.string.number) + number + idx, "" + dc.deviceId));
        // Statistics rows show no_data when the device has no readings. Otherwise the value comes
        // from a per-device database query, not from the list.
        graphInfoLayout.addView(createInfoRow(getString(R.string.max_temp), "" + ((readings.size() == 0)? getString(R.string.no_data):String.format(Locale.getDefault(), "", reportData.maxTemperatureForDevice(trackId, id)))));
        graphInfoLayout.addView(createInfoRow(getString(R.string.min_temp), "" + ((readings.size() == 0)? getString(R.string.no_data):String.format(Locale.getDefault(), "", reportData.minTemperatureForDevice(trackId, id)))));
        graphInfoLayout.addView(createInfoRow(getString(R.string.avg_temp), "" + ((readings.size() == 0)? getString(R.string.no_data):String.format(Locale.getDefault(), "", reportData.avgTemperatureForDevice(trackId, id)))));
        // Reads the inProgress field, so the alarm limits used depend on fillInfoTable having run
        // first.
        graphInfoLayout.addView(createInfoRow(getString(R.string.temp_alarm), getTempAlarmMinutes(id, reportData, inProgress) + "min."));
        if(dc.deviceType == LBDevice.TERMODOORMETER)
            graphInfoLayout.addView(createInfoRow(getString(R.string.time_doors_opened), "" + DeviceUtils.formatValue(reportData.getDoorCount(trackId, id), this)));

        return graphView;
    }

    /**
     * Copies the keys into a list and sorts them in ascending order. Every key must be a Long, or
     * the cast throws ClassCastException.
     */
    private ArrayList sortedKeys(HashMap hm)
    {
        ArrayList sortedKeys = new ArrayList();
        for (Iterator iter = hm.keySet().iterator(); iter.hasNext();)
        {
            Long key = (Long) iter.next();
            sortedKeys.add(key);
        }
        Collections.sort(sortedKeys);

        return sortedKeys;
    }

    /**
     * Builds the shared value tables. Each reading goes into the row for its timestamp, in the
     * cell at its device's position. The timestamps are then sorted for printing.
     */
    private void computeValueTables()
    {
        String[] values;
        long time;
        time = System.currentTimeMillis();
        // Both maps are cleared on every call, so earlier results never mix with new ones. The
        // readings cache is kept.
        tempValuesByTime.clear();
        doorValuesByTime.clear();
        int count = devices.size();
        for(int i = 0; i < count; i++)
        {
            LBDevice dr = (LBDevice) devices.get(i);
            int devId = dr.deviceId;

            // Loads each device only the first time, so later reports reuse the list.
            ArrayList readings = readingsByDevice.get(devId);
            if (readings == null)
            {
                readings = reportData.loadDataPoints(track.trackNumber, devId);
                readingsByDevice.put(devId, readings);
            }

            int len = readings.size();

            for(int j = 0; j < len; j++)
            {
                LBSimpleData reading = (LBSimpleData) readings.get(j);
                // Readings from different devices with the same timestamp share one row. With
                // device 0 at t1 and t2 and device 1 at t2, the rows are t1 = [21.5, -, -, -] and
                // t2 = [21.7, 5.0, -, -].
                values = (String[]) tempValuesByTime.get(reading.timestamp);
                if(null == values)
                {
                    // Each row has exactly four cells, for device positions 0 to 3. Every cell
                    // starts as the "    -" placeholder, which later steps strip of spaces.
                    values = new String[4];
                    for(int k = 0; k < 4; k++)
                    {
                        values[k] = "    -";
                    }
                    tempValuesByTime.put(reading.timestamp, values);
                }

                // The cell uses Java's default float text, such as "21.5". Callers replace the dot
                // with a comma where they need one.
                values[i] = "" + reading.temperature;

                // A door row is made for every timestamp, even one seen only from a device without
                // doors. Both tables therefore end up with the same timestamps.
                values = (String[]) doorValuesByTime.get(reading.timestamp);
                if(null == values)
                {
                    values = new String[4];
                    for(int k = 0; k < 4; k++)
                    {
                        values[k] = "    -";
                    }
                    doorValuesByTime.put(reading.timestamp, values);
                }

                if(reading.deviceType == LBDevice.TERMODOORMETER)
                {
                    // The door value is truncated to an int, so 3.7 becomes "3".
                    values[i] = "" + (int) reading.door;
                }
            }
        }
        // Both lists are rebuilt here because the history tables walk these lists, not the maps.
        tempTimestamps = sortedKeys(tempValuesByTime);
        doorTimestamps = sortedKeys(doorValuesByTime);
        MMLogManager.printLog("generateValuesTable " + (System.currentTimeMillis() - time) + "");
    }

    /**
     * Writes the CSV report to TRANS-LOGGER on external storage and returns the file. It returns
     * null if the folder or the file cannot be written, after showing a toast. If a file with the
     * same name already exists, it is returned unchanged.
     */
    private File createCsvFile(LBTrack trackInfo, TrackDatabase reportData)
    {
        long time = System.currentTimeMillis();
        File csvFile = null;
        FileOutputStream fos;
        String filePath = "";
        String devValStr;
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat fileNameFormat = new SimpleDateFormat("", Locale.getDefault());
        Date date = new Date(trackInfo.startTime);
        // A running track is named after the current time and a finished one after its start time,
        // so exporting a finished track again finds the existing file.
        String fileName =  "raport_" + fileNameFormat.format(((trackInfo.startTime == trackInfo.stopTime))?new Date():date) + ".csv";
        File folder = new File(Environment.getExternalStorageDirectory(), "TRANS-LOGGER");
        boolean success = true;
        if (!folder.exists())
        {
            // Creates only the single folder level under the external storage root. A false result
            // ends the method.
            success = folder.mkdir();
        }

        if (!success)
        {
            Toast.makeText(this, getString(R.string.error_file_save), Toast.LENGTH_LONG).show();
            return null;
        }
        else
            filePath = Environment.getExternalStorageDirectory() + "/TRANS-LOGGER/";

        csvFile = new File(filePath + fileName);
        // computeValueTables runs here because the history section reads the tables. As a side
        // effect, it also fills readingsByDevice for every device.
        if (!csvFile.exists())
        {
            computeValueTables();
            try
            {
                fos = new FileOutputStream(csvFile);
                // The file uses the Windows-1250 charset, with ";" between fields and "\n" line
                // ends.
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "Windows-1250"));
                pw.write(getString(R.string.basic_info) + ";\n");
                pw.write(getString(R.string.date_report_created) + ";" + dateTimeFormat.format(new Date()) + "\n");
                pw.write(getString(R.string.license_number) + ";" + license.getQuantity() + "\n");
                pw.write(getString(R.string.unique_name) + ";" + DeviceUtils.getDeviceLabel(this) + "\n");
                // Free-text fields are wrapped in double quotes so that a ";" inside them does not
                // split the field.
                pw.write(getString(R.string.ssid) + ";" + "\"" + reportData.getTrackSsid(trackInfo) + "\"" + "\n");
                pw.write(getString(R.string.car_id) + ";" + "\"" + trackInfo.userCarId + "\"" + "\n");
                pw.write(getString(R.string.track_id) + ";" +  "\"" + trackInfo.userTrackId + "\"" + "\n");
                pw.write(getString(R.string.beginning) + ";" + dateTimeFormat.format(new Date(trackInfo.startTime)) + "\n");
                pw.write(getString(R.string.end) + ";" + ((trackInfo.startTime == trackInfo.stopTime)?getString(R.string.in_progress):dateTimeFormat.format(new Date(trackInfo.stopTime))) + "\n");
                long duration;
                // Unlike fillInfoTable, a running track is measured up to its last recorded
                // timestamp, not the current time.
                if(trackInfo.stopTime - trackInfo.startTime == 0)
                    duration = (trackInfo.lastTimestamp - trackInfo.startTime) / 1000 / 60;
                else
                    duration = (trackInfo.stopTime - trackInfo.startTime) / 1000 / 60;

                //Czas temperatury alarmowej
                long minutes = 0;
                for (Iterator iter = devices.iterator(); iter.hasNext();)
                {
                    LBDevice dc = (LBDevice) iter.next();
                    long min = getTempAlarmMinutes(dc.deviceId, reportData, inProgress);
                    minutes = (minutes < min)? min : minutes;
                }

                pw.write(getString(R.string.duration) + " [min.];" + duration  + "\n");
                pw.write(getString(R.string.devices_count) + ";" + devices.size() + "\n");

                //Max
                float maxValue = reportData.maxTemperature(trackInfo.trackNumber);
                // The decimal point becomes a comma, so 21.5 is written as "21,5".
                devValStr = ("" + maxValue).replace(".", ",");
                pw.write(getString(R.string.max_temp) + "" + ((maxValue != Float.MAX_VALUE)? devValStr:getString(R.string.no_data)) + "\n");
                //Min
                float minValue = reportData.minTemperature(trackInfo.trackNumber);
                devValStr = ("" + minValue).replace(".", ",");
                pw.write(getString(R.string.min_temp) + "" + ((minValue != Float.MAX_VALUE)? devValStr:getString(R.string.no_data)) + "\n");
                //Avg
                float avgValue = reportData.avgTemperature(trackInfo.trackNumber);
                avgValue = (minValue != Float.MAX_VALUE)? avgValue : Float.MAX_VALUE;
                devValStr = ("" + avgValue).replace(".", ",");
                //Ustawienie wartości alarmu
                float tempValL = trackInfo.tempAlarmLow;
                float tempValH = trackInfo.tempAlarmHigh;
                int timeValDoor = trackInfo.doorAlarm;
                pw.write(getString(R.string.avg_temp) + "" + ((avgValue != Float.MAX_VALUE)? devValStr:getString(R.string.no_data)) + "\n");

                devValStr = ("" + tempValL).replace(".",",");
                pw.write(getString(R.string.limit_bottom_alarm) + "" + devValStr + "\n");

                devValStr = ("" + tempValH).replace(".",",");
                pw.write(getString(R.string.limit_top_alarm) + "" + devValStr + "\n");
                pw.write(getString(R.string.limit_top_door_alarm) + " [" + getString(R.string.seconds) + "];" + timeValDoor + "\n");
                pw.write(getString(R.string.total_time_temp_alarm) + " [min.];" + minutes + "\n");
                int sec = (int) reportData.getDoorCountForTrack(trackInfo.trackNumber);
                pw.write(getString(R.string.time_doors_opened) + " [" + getString(R.string.seconds) + "];" +  sec + "\n");

                pw.write("\n\n" + getString(R.string.specific_info) + "\n");

                // In this section idx counts only devices that have readings, so a device without
                // data does not use up a number.
                int idx = 1;
                ArrayList readings;
                LBSimpleData reading;
                for (Iterator iter = devices.iterator(); iter.hasNext();)
                {
                    LBDevice dc = (LBDevice) iter.next();

                    int id = dc.deviceId;

                    readings = readingsByDevice.get(id);
                    if (readings == null)
                    {
                        readings = reportData.loadDataPoints(trackInfo.trackNumber, id);
                        readingsByDevice.put(id, readings);
                    }

                    if (readings.size() > 0)
                    {
                        // The name and number written for the device come from its first reading,
                        // not from the LBDevice.
                        reading = (LBSimpleData) readings.get(0);
                        String maxValueStr = ("" + reportData.maxTemperatureForDevice(trackInfo.trackNumber, id)).replace(".",",");
                        String minValueStr = ("" + reportData.minTemperatureForDevice(trackInfo.trackNumber, id)).replace(".",",");
                        String avgValueStr = ("" + reportData.avgTemperatureForDevice(trackInfo.trackNumber, id)).replace(".",",");
                        String postTxt = (dc.deviceType == LBDevice.TERMODOORMETER)? "" + idx : "";
                        pw.write(getString(R.string.name) + "" + idx + postTxt + ";" + reading.name + "\n");
                        pw.write(getString(R.string.number) + "" + idx + postTxt + ";" + reading.number + "\n");
                        pw.write(getString(R.string.max_temp) + "" + maxValueStr + "\n");
                        pw.write(getString(R.string.min_temp) + "" + minValueStr + "\n");
                        pw.write(getString(R.string.avg_temp) + "" + avgValueStr + "\n");
                        //Czas trwania temperatury alarmowej w danym urządzeniu
                        pw.write(getString(R.string.temp_alarm) + " [min.];" + getTempAlarmMinutes(id, reportData, inProgress) + "\n");
                        if(dc.deviceType == LBDevice.TERMODOORMETER)
                        {
                            pw.write(getString(R.string.time_doors_opened) + " [" + getString(R.string.seconds) + "];" + reportData.getDoorCount(trackInfo.trackNumber, id) + "\n\n");
                        }
                        else
                            pw.write("\n");
                        idx++;
                    }
                }
                pw.write("\n");
                pw.write(getString(R.string.alarms_registered) + "\n");
                pw.write("+ " + getString(R.string.appear) + ", - " + getString(R.string.disapear) + "\n");
                pw.write(getString(R.string.status) + ";" + getString(R.string.date) + "\n");

                boolean belowLow;
                boolean aboveHigh;
                float limitL;
                float limitH;
                boolean alarms = false;

                // In this section idx counts every device, including those without readings.
                idx = 1;

                for (Iterator iter = devices.iterator(); iter.hasNext();)
                {
                    LBDevice dc = (LBDevice) iter.next();
                    int id = dc.deviceId;
                    readings = readingsByDevice.get(id);
                    if (readings == null)
                    {
                        readings = reportData.loadDataPoints(trackInfo.trackNumber, id);
                        readingsByDevice.put(id, readings);
                    }

                    if (readings.size() > 0)
                    {
                        // Both limits come from the device's last reading and are applied to all
                        // its earlier readings.
                        limitL = ((LBSimpleData) readings.get(readings.size() - 1)).alarmTempLow;
                        limitH = ((LBSimpleData) readings.get(readings.size() - 1)).alarmTempHigh;

                        belowLow = false;
                        aboveHigh = false;
                        for (Iterator iter2 = readings.iterator(); iter2.hasNext();)
                        {
                            reading = (LBSimpleData) iter2.next();
                            // Marks that at least one crossing was found, using the same tests as
                            // the writes below, so the no-alarms line appears only when nothing
                            // was written.
                            if ((reading.temperature <= limitL && !belowLow) || (reading.temperature > limitL && belowLow)) alarms = true;
                            if ((reading.temperature >= limitH && !aboveHigh) || (reading.temperature < limitH && aboveHigh)) alarms = true;

                            // Only crossings are written. With limitL 2.0 and temperatures 3, 1.5,
                            // 1.8, 2.5, the lines are "1 < 2,0" at the 1.5 reading and "1 > 2,0"
                            // at the 2.5 reading.
                            if (reading.temperature <= limitL && !belowLow)
                            {
                                belowLow = true;
                                devValStr = "" + idx + " < " + limitL + "";
                                devValStr = devValStr.replace(".", ",");
                                pw.write(devValStr + dateTimeFormat.format(reading.timestamp) + "\n");
                            }
                            else if (reading.temperature > limitL && belowLow)
                            {
                                belowLow = false;
                                devValStr = "" + idx + " > " + limitL + "";
                                devValStr = devValStr.replace(".", ",");
                                pw.write(devValStr + dateTimeFormat.format(reading.timestamp) + "\n");
                            }

                            // High-limit crossings are tracked separately from low ones, so a
                            // single reading can write a low line and a high line.
                            if (reading.temperature >= limitH && !aboveHigh)
                            {
                                devValStr = "" + idx + " > " + limitH + "";
                                devValStr = devValStr.replace(".", ",");
                                pw.write(devValStr + dateTimeFormat.format(reading.timestamp) + "\n");
                                aboveHigh = true;
                            }
                            else if (reading.temperature < limitH && aboveHigh)
                            {
                                aboveHigh = false;
                                devValStr = "" + idx + " < " + limitH + "";
                                devValStr = devValStr.replace(".", ",");
                                pw.write(devValStr + dateTimeFormat.format(reading.timestamp) + "\n");
                            }
                        }
                    }
                    idx++;
                }
                if (!alarms) pw.write(getString(R.string.no_alarms_history) + "\n");

                pw.write("\n" + getString(R.string.registered_doors_opens) + "\n");
                pw.write("+ " + getString(R.string.open) + ", - " + getString(R.string.close) + "\n");
                pw.write(getString(R.string.status) + ";" + getString(R.string.date) + ";" + getString(R.string.time) + "[" + getString(R.string.seconds) + "");

                boolean doors = false;
                boolean doorState = false;
                // idx starts at 0 and goes up before any skip, so devices keep 1-based positions
                // even when skipped.
                idx = 0;
                int openTime = 0;

                for (Iterator iter = devices.iterator(); iter.hasNext();)
                {
                    LBDevice dc = (LBDevice) iter.next();
                    int id = dc.deviceId;
                    // No database fallback here, because the earlier sections have already cached
                    // every device's readings.
                    readings = readingsByDevice.get(id);
                    idx++;

                    if (readings.size() > 0)
                    {
                        reading = (LBSimpleData) readings.get(0);
                        // A device counts as door-capable by the type of its first reading. Other
                        // devices are skipped.
                        if (reading.deviceType != LBDevice.TERMODOORMETER) continue;
                    }
                    else continue;

                    doorState = false;
                    openTime = 0;
                    for (Iterator iter2 = readings.iterator(); iter2.hasNext();)
                    {
                        reading  = (LBSimpleData) iter2.next();

                        // This addition runs before the opening test, so the opening reading is
                        // not counted twice. Door values 0, 5, 10, 0 open at 5, add 10 and close
                        // with a total of 15.
                        if (reading.door > 0 && doorState) openTime += reading.door;

                        if (reading.door > 0 && !doorState)
                        {
                            doors = true;
                            doorState = true;
                            openTime = (int) reading.door;
                            pw.write(idx + ";" + dateTimeFormat.format(reading.timestamp) + "\n");
                        }
                        else if (reading.door == 0 && doorState)
                        {
                            // The closing line adds the accumulated open time as a third column.
                            pw.write(idx + ";" + dateTimeFormat.format(reading.timestamp) + ";" + openTime + "\n");
                            doorState = false;
                        }
                    }
                    // A door still open after the last reading gets a line with no position or
                    // date, only the total so far.
                    if (doorState) pw.write(";;" + openTime + "\n");
                }
                if (!doors) pw.write(getString(R.string.no_doors_history) + "\n");

                pw.write("\n");

                pw.write("\n" + getString(R.string.registered_history) + "\n");
                pw.write(getString(R.string.date) + "");

                Long timestamp;
                String[] values;
                int len = tempTimestamps.size();
                // One row per sorted timestamp. Spaces are removed, so a "    -" cell becomes "-",
                // and decimal points become commas.
                for(int i = 0; i < len; i ++)
                {
                    timestamp = (Long) tempTimestamps.get(i);
                    values = (String[]) tempValuesByTime.get(timestamp);
                    devValStr = (dateTimeFormat.format(new Date(timestamp)) + ";" + values[0].replace(" ", "") + ";" + values[1].replace(" ", "") + ";" + values[2].replace(" ", "") + ";" + values[3].replace(" ", "") + "\n").replace(".", ",");
                    pw.write(devValStr);
                }

                pw.write("\n");
                pw.write(getString(R.string.date) + "");

                // Uses the door table, whose rows cover the same timestamps as the temperature
                // table.
                len = doorTimestamps.size();
                for(int i = 0; i < len; i ++)
                {
                    timestamp = (Long) doorTimestamps.get(i);
                    values = (String[]) doorValuesByTime.get(timestamp);
                    devValStr = (dateTimeFormat.format(new Date(timestamp)) + ";" + values[0].replace(" ", "") + ";" + values[1].replace(" ", "") + ";" + values[2].replace(" ", "") + ";" + values[3].replace(" ", "") + "\n").replace(".", ",");
                    pw.write(devValStr);
                }

                // The writer is closed only on success. Any exception above leads to the catch,
                // which returns null after a toast.
                pw.close();
            }
            catch (Exception e)
            {
                csvFile = null;
                Toast.makeText(this, getString(R.string.error_file_save), Toast.LENGTH_LONG).show();
                return csvFile;
            }
            MMLogManager.printLog("TIME CSV " + (System.currentTimeMillis() - time) + "");
        }

        return csvFile;
    }

    /**
     * Draws the PDF version of the report on 595 x 842 point pages (A4) and saves it next to the
     * CSV. The file name follows the same rule as the CSV, and an existing file is returned
     * without being redrawn. A folder or save failure returns null.
     */
    private File createPdfFile()
    {
        File pdfFile = null;
        String filePath;
        SimpleDateFormat fileNameFormat = new SimpleDateFormat("", Locale.getDefault());
        Date date = new Date(track.startTime);
        String fileName =  "raport_" + fileNameFormat.format(((track.startTime == track.stopTime))?new Date():date) + ".pdf";
        File folder = new File(Environment.getExternalStorageDirectory(), "TRANS-LOGGER");
        boolean success = true;

        if (!folder.exists())
        {
            success = folder.mkdir();
        }

        if (!success)
        {
            Toast.makeText(this, getString(R.string.error_file_save), Toast.LENGTH_LONG).show();
            return pdfFile;
        }
        else
        {
            filePath = Environment.getExternalStorageDirectory() + "/TRANS-LOGGER/";
        }

        pdfFile = new File(filePath + fileName);

        if (pdfFile.exists())
        {
            return pdfFile;
        }

        long time = System.currentTimeMillis();

        // Needed for the history tables at the end. It also caches every device's readings, which
        // the door section below relies on.
        computeValueTables();
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        long duration;
        // As in the CSV, a running track is measured up to its last timestamp.
        if(track.stopTime - track.startTime == 0)
            duration = (track.lastTimestamp - track.startTime) / 1000 / 60;
        else
            duration = (track.stopTime - track.startTime) / 1000 / 60;

        //Czas temperatury alarmowej
        long minutes = 0;
        for (Iterator iter = devices.iterator(); iter.hasNext();)
        {
            LBDevice dc = (LBDevice) iter.next();
            long min = getTempAlarmMinutes(dc.deviceId, reportData, inProgress);
            minutes = (minutes < min)? min : minutes;
        }

        // The page is A4 in points, and y positions are counted from the bottom edge.
        PdfDocument doc = new PdfDocument(595, 842);
        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        doc.beginPage("");

        //Tytuł
        doc.drawText(157, 802, 17, DeviceUtils.formatText(getString(R.string.report_title).toUpperCase(), true, true));

        // Labels go at x = 30 and values at x = 240, with rows 16 points apart from 736 down to
        // 464.
        doc.drawText(30, 762, 15, getString(R.string.basic_info));
        doc.drawLine(30, 752, 565, 752);
        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");

        //Nazwy danych
        doc.drawText(30, 736, 13, DeviceUtils.formatText(getString(R.string.date_report_created), true, true));
        doc.drawText(30, 720, 13, DeviceUtils.formatText(getString(R.string.license_number), true, true));
        doc.drawText(30, 704, 13, DeviceUtils.formatText(getString(R.string.unique_name), true, true));
        doc.drawText(30, 688, 13, DeviceUtils.formatText(getString(R.string.ssid), true, true));
        doc.drawText(30, 672, 13, DeviceUtils.formatText(getString(R.string.car_id), true, true));
        doc.drawText(30, 656, 13, getString(R.string.track_id));
        doc.drawText(30, 640, 13, DeviceUtils.formatText(getString(R.string.beginning), true, true));
        doc.drawText(30, 624, 13, getString(R.string.end));
        doc.drawText(30, 608, 13, getString(R.string.duration) + " [min.]");
        doc.drawText(30, 592, 13, DeviceUtils.formatText(getString(R.string.devices_count), true, true));
        doc.drawText(30, 576, 13, getString(R.string.max_temp) + "");
        doc.drawText(30, 560, 13, getString(R.string.min_temp) + "");
        doc.drawText(30, 544, 13, DeviceUtils.formatText(getString(R.string.avg_temp) + "", true, true));
        doc.drawText(30, 528, 13, DeviceUtils.formatText(getString(R.string.limit_bottom_alarm) + "", true, true));
        doc.drawText(30, 512, 13, DeviceUtils.formatText(getString(R.string.limit_top_alarm) + "", true, true));
        doc.drawText(30, 496, 13, DeviceUtils.formatText(getString(R.string.limit_top_door_alarm) + " [" + getString(R.string.seconds) + "]", true, true));
        doc.drawText(30, 480, 13, DeviceUtils.formatText(getString(R.string.total_time_temp_alarm) + " [min.]", true, true));
        doc.drawText(30, 464, 13, getString(R.string.time_doors_opened) + " [min. " + getString(R.string.seconds) + "]");

        //Wyświetlenie danych
        doc.drawText(240, 736, 13, dateTimeFormat.format(new Date()));
        doc.drawText(240, 720, 13, license.getQuantity() + "");
        doc.drawText(240, 704, 13, DeviceUtils.getDeviceLabel(this) + "");
        doc.drawText(240, 688, 13, reportData.getTrackSsid(track));
        doc.drawText(240, 672, 13, DeviceUtils.formatText(track.userCarId, true, true));
        doc.drawText(240, 656, 13, DeviceUtils.formatText(track.userTrackId, true, true));
        doc.drawText(240, 640, 13, dateTimeFormat.format(new Date(track.startTime)));
        doc.drawText(240, 624, 13, (track.startTime == track.stopTime)?getString(R.string.in_progress):dateTimeFormat.format(new Date(track.stopTime)));
        doc.drawText(240, 608, 13, duration + "");
        doc.drawText(240, 592, 13, devices.size() + "");
        //Max
        float maxValue = reportData.maxTemperature(track.trackNumber);
        String maxValueStr = ("" + maxValue).replace(".",",");
        doc.drawText(240, 576, 13, "" + ((maxValue != Float.MAX_VALUE)? maxValueStr:getString(R.string.no_data)));
        //Min
        float minValue = reportData.minTemperature(track.trackNumber);
        String minValueStr = ("" + minValue).replace(".",",");
        doc.drawText(240, 560, 13, "" + ((minValue != Float.MAX_VALUE)? minValueStr:getString(R.string.no_data)));
        //Avg
        float avgValue = reportData.avgTemperature(track.trackNumber);
        avgValue = (minValue != Float.MAX_VALUE)? avgValue : Float.MAX_VALUE;
        //Ustawienie wartości alarmu
        float tempValL = track.tempAlarmLow;
        float tempValH = track.tempAlarmHigh;
        int timeValDoor = track.doorAlarm;
        String avgValueStr = ("" + avgValue).replace(".",",");
        doc.drawText(240, 544, 13, "" + ((avgValue != Float.MAX_VALUE)? avgValueStr:getString(R.string.no_data)));
        String tempValLStr = ("" + tempValL).replace(".",",");
        doc.drawText(240, 528, 13, "" + tempValLStr);
        String tempValHStr = ("" + tempValH).replace(".",",");
        doc.drawText(240, 512, 13, "" + tempValHStr);
        doc.drawText(240, 496, 13, "" + timeValDoor);
        doc.drawText(240, 480, 13, "" + minutes);
        int doorsTimeInSecs = (int) reportData.getDoorCountForTrack(track.trackNumber);
        doc.drawText(240, 464, 13, "" + DeviceUtils.formatValuePlain(doorsTimeInSecs));

        // Devices info
        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        doc.drawText(30, 424, 15, DeviceUtils.formatText(getString(R.string.specific_info), true, true));
        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
        doc.drawLine(30, 414, 565, 414);

        ArrayList readings;
        LBSimpleData reading;
        // From here y is the distance from the top of the page, and each line is drawn at 842 - y
        // - offset. With y = 428, the first device row lands at 398, just under the rule at 414.
        int y = 428;
        int idx = 1;

        for (Iterator iter = devices.iterator(); iter.hasNext();)
        {
            LBDevice dc = (LBDevice) iter.next();
            int id = dc.deviceId;
            readings = readingsByDevice.get(id);
            if (readings == null)
            {
                readings = reportData.loadDataPoints(track.trackNumber, id);
                readingsByDevice.put(id, readings);
            }

            if (readings.size() > 0)
            {
                reading = (LBSimpleData) readings.get(0);

                String deviceMaxStr = ("" + reportData.maxTemperatureForDevice(track.trackNumber, id)).replace(".",",");
                String deviceMinStr = ("" + reportData.minTemperatureForDevice(track.trackNumber, id)).replace(".",",");
                String deviceAvgStr = ("" + reportData.avgTemperatureForDevice(track.trackNumber, id)).replace(".",",");
                String postTxt = (dc.deviceType == LBDevice.TERMODOORMETER)? "" + idx : "";
                doc.drawText(30, 842 - y - 16, 13, getString(R.string.name) + "" + idx + postTxt );
                doc.drawText(30, 842 - y - 32, 13, getString(R.string.number) + "" + idx + postTxt);
                doc.drawText(30, 842 - y - 48, 13, getString(R.string.max_temp) + "");
                doc.drawText(30, 842 - y - 64, 13, getString(R.string.min_temp) + "");
                doc.drawText(30, 842 - y - 80, 13, DeviceUtils.formatText(getString(R.string.avg_temp) + "", true, true));
                doc.drawText(30, 842 - y - 96, 13, getString(R.string.temp_alarm) + " [min.]");

                // A device block is six rows, or seven for a door-capable device. y then advances
                // by rows * 16 + 10, which is 106 or 122 points.
                int rows = 6;
                if(dc.deviceType == LBDevice.TERMODOORMETER)
                {
                    doc.drawText(30, 842 - y - 112, 13, getString(R.string.time_doors_opened) + " [min. " + getString(R.string.seconds) + "]");
                    rows++;
                }

                doc.drawText(240, 842 - y - 16, 13, DeviceUtils.formatText(reading.name, true, true));
                doc.drawText(240, 842 - y - 32, 13, "" + reading.number);
                doc.drawText(240, 842 - y - 48, 13, "" + deviceMaxStr);
                doc.drawText(240, 842 - y - 64, 13, "" + deviceMinStr);
                doc.drawText(240, 842 - y - 80, 13, "" + deviceAvgStr);
                doc.drawText(240, 842 - y - 96, 13, "" + getTempAlarmMinutes(id, reportData, inProgress));
                if(dc.deviceType == LBDevice.TERMODOORMETER)
                    doc.drawText(240, 842 - y - 112, 13, "" +  DeviceUtils.formatValuePlain(reportData.getDoorCount(track.trackNumber, id)));

                y += rows * 16 + 10;
                idx++;

                // Starts a new page when less than 70 points would remain below the next block,
                // which happens once y passes 702. After newPage the font is set again and y
                // restarts at 30.
                if(842 - (y + 70) < 70)
                {
                    doc.newPage();
                    doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                    y = 30;
                }
            }
        }

        // A new page is started if the alarm heading plus 100 points of content would not fit
        // above the 70-point bottom margin.
        int pos = 842 - (y + 100);
        if (pos < 70)
        {
            doc.newPage();
            y = 30;
        }

        //Wykrycie alarmów
        boolean belowLow;
        float limitL;
        float limitH;
        boolean alarms = false;

        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        doc.drawText(30, 842 - y - 30, 15, getString(R.string.alarms_registered));

        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
        doc.drawLine(30, 842 - y - 40, 565, 842 - y - 40);
        y += 40;
        doc.drawText(30, 842 - y - 16, 13, DeviceUtils.formatText("+ " + getString(R.string.appear) + ", - " + getString(R.string.disapear), true, true));
        y += 22;

        idx = 1;

        for (Iterator iter = devices.iterator(); iter.hasNext();)
        {
            LBDevice dc = (LBDevice) iter.next();
            int id = dc.deviceId;
            readings = readingsByDevice.get(id);
            if (readings == null)
            {
                readings = reportData.loadDataPoints(track.trackNumber, id);
                readingsByDevice.put(id, readings);
            }

            if (readings.size() > 0)
            {
                // As in the CSV, the limits of the last reading apply to the whole series.
                limitL = ((LBSimpleData) readings.get(readings.size() - 1)).alarmTempLow;
                limitH = ((LBSimpleData) readings.get(readings.size() - 1)).alarmTempHigh;

                belowLow = false;
                boolean aboveHigh = false;
                // Each crossing draws the position and limit at x = 30 and the time at x = 130 on
                // one 16-point row. After every reading the page is checked again.
                for (Iterator iter2 = readings.iterator(); iter2.hasNext();)
                {
                    reading = (LBSimpleData) iter2.next();
                    //Wyświetlanie opisu alarmów
                    if (reading.temperature <= limitL && !belowLow)
                    {
                        belowLow = true;
                        alarms = true;

                        doc.drawText(30, 842 - y - 16, 13, ("" + idx + " < " + limitL + "").replace(".",","));
                        doc.drawText(130, 842 - y - 16, 13, dateTimeFormat.format(reading.timestamp));
                        y += 16;
                    }
                    else if ((reading.temperature > limitL && belowLow))
                    {
                        belowLow = false;
                        alarms = true;

                        doc.drawText(30, 842 - y - 16, 13, ("" + idx + " > " + limitL + "").replace(".",","));
                        doc.drawText(130, 842 - y - 16, 13, dateTimeFormat.format(reading.timestamp));
                        y += 16;
                    }

                    if ((reading.temperature >= limitH && !aboveHigh))
                    {
                        doc.drawText(30, 842 - y - 16, 13, ("" + idx + " > " + limitH + "").replace(".",","));
                        doc.drawText(130, 842 - y - 16, 13, dateTimeFormat.format(reading.timestamp));
                        aboveHigh = true;
                        y += 16;
                        alarms = true;
                    }
                    else if ((reading.temperature < limitH && aboveHigh))
                    {
                        doc.drawText(30, 842 - y - 16, 13, ("" + idx + " < " + limitH + "").replace(".",","));
                        doc.drawText(130, 842 - y - 16, 13, dateTimeFormat.format(reading.timestamp));
                        aboveHigh = false;
                        y += 16;
                        alarms = true;
                    }

                    if(842 - y < 70)
                    {
                        doc.newPage();
                        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                        y = 30;
                    }
                }
            }

            idx++;
        }
        if (!alarms)
        {
            doc.drawText(30, 842 - y - 16, 13, DeviceUtils.formatText(getString(R.string.no_alarms_history), true, true));
            y+= 16;
        }

        // The door section needs 140 points plus the 70-point margin, or it starts on a new page.
        pos = 842 - (y + 140);
        if (pos < 70)
        {
            doc.newPage();
            y = 30;
        }

        // Doors opened history list

        boolean doorState;
        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        doc.drawText(30, 842 - y - 30, 15, getString(R.string.registered_doors_opens));

        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
        doc.drawLine(30, 842 - y - 40, 565, 842 - y - 40);
        y += 40;
        doc.drawText(30, 842 - y - 16, 13, DeviceUtils.formatText("+ " + getString(R.string.open) + ", - " + getString(R.string.close), true, true));
        boolean doors = false;
        y += 22;
        // As in the CSV door section, idx goes up for every device before the door-capability
        // check.
        idx = 0;

        for (Iterator iter = devices.iterator(); iter.hasNext();)
        {
            LBDevice dc = (LBDevice) iter.next();
            int id = dc.deviceId;
            // No fallback load here either. The earlier loops have already cached every device.
            readings = readingsByDevice.get(id);
            idx++;

            if (readings.size() > 0)
            {
                reading = (LBSimpleData) readings.get(0);
                if (reading.deviceType != LBDevice.TERMODOORMETER) continue;
            }
            else continue;

            doorState = false;
            int openTime = 0;
            for (Iterator iter2 = readings.iterator(); iter2.hasNext();)
            {
                reading = (LBSimpleData) iter2.next();

                if (reading.door > 0 && doorState) openTime += reading.door;

                if (reading.door > 0 && !doorState)
                {
                    doorState = true;
                    openTime = (int) reading.door;
                    doc.drawText(30, 842 - y - 16, 13, "" + idx);
                    doc.drawText(130, 842 - y - 16, 13, dateTimeFormat.format(reading.timestamp));
                    doors = true;
                    y += 16;
                }
                else if (reading.door == 0 && doorState)
                {
                    doc.drawText(30, 842 - y - 16, 13, "" + idx);
                    doc.drawText(130, 842 - y - 16, 13, dateTimeFormat.format(reading.timestamp));
                    // After y is increased, 842 - y is the baseline of the row just drawn, so the
                    // open time appears on the closing row at x = 260.
                    doorState = false;
                    y += 16;
                    doc.drawText(260, 842 - y, 13, getString(R.string.time_opened) + ": " +  DeviceUtils.formatValue(openTime, this));
                }

                if(842 - y < 70)
                {
                    doc.newPage();
                    doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                    y = 30;
                }
            }
            // For a door still open at the end, the total is drawn on the row of its last opening
            // event.
            if (doorState)
                doc.drawText(260, 842 - y, 13, getString(R.string.time_opened) + ": " +  DeviceUtils.formatValue(openTime, this));
        }
        if (!doors)
        {
            doc.drawText(30, 842 - y - 16, 13, DeviceUtils.formatText(getString(R.string.no_doors_history), true, true));
            y += 16;
        }

        // The value table needs 140 points plus the margin, or it moves to a new page.
        pos = 842 - (y + 140);
        if (pos < 70)
        {
            doc.newPage();
            y = 30;
        }

        // Values table
        String[] values;
        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        doc.drawText(30, 842 - y - 30, 15, getString(R.string.registered_history));
        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
        doc.drawLine(30,842  - y - 40, 565, 842 - y - 40);
        y += 40;

        // The date column is at x = 30, and the four device cells are at x = 200, 270, 340 and
        // 410.
        doc.drawText(30, 842 - y - 16, 13, getString(R.string.date));
        doc.drawText(200, 842 - y - 16, 13, "");
        doc.drawText(270, 842 - y - 16, 13, "");
        doc.drawText(340, 842 - y - 16, 13, "");
        doc.drawText(410, 842 - y - 16, 13, "");
        y += 16;

        Long timestamp;

        int len = tempTimestamps.size();

        //Wartości czujnika
        for(int i = 0; i < len; i++)
        {
            timestamp = (Long) tempTimestamps.get(i);
            values = (String[]) tempValuesByTime.get(timestamp);
            doc.drawText(30, 842 - y - 16, 13, dateTimeFormat.format(new Date(timestamp)));
            doc.drawText(200, 842 - y - 16, 13, values[0].replace(" ","").replace(".", ","));
            doc.drawText(270, 842 - y - 16, 13, values[1].replace(" ","").replace(".", ","));
            doc.drawText(340, 842 - y - 16, 13, values[2].replace(" ","").replace(".", ","));
            doc.drawText(410, 842 - y - 16, 13, values[3].replace(" ","").replace(".", ","));
            y += 16;

            if(842 - y < 70)
            {
                doc.newPage();
                doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                y = 30;
            }
        }

        // A 40-point gap separates the temperature table from the door table.
        y += 40;

        if(842 - y < 70)
        {
            doc.newPage();
            doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
            y = 30;
        }

        //Wartości otwarcia drzwi
        doc.drawText(30, 842 - y - 16, 13, getString(R.string.date));
        // Each column header shows the seconds label only when the device at that position is
        // door-capable, and "-" otherwise, including positions beyond the device count.
        doc.drawText(200, 842 - y - 16, 13, ((devices.size() > 0) && (((LBDevice)devices.get(0)).deviceType == LBDevice.TERMODOORMETER))? "" + getString(R.string.seconds) + "]" : "-");
        doc.drawText(270, 842 - y - 16, 13, ((devices.size() > 1) && (((LBDevice)devices.get(1)).deviceType == LBDevice.TERMODOORMETER))? "" + getString(R.string.seconds) + "]" : "-");
        doc.drawText(340, 842 - y - 16, 13, ((devices.size() > 2) && (((LBDevice)devices.get(2)).deviceType == LBDevice.TERMODOORMETER))? "" + getString(R.string.seconds) + "]" : "-");
        doc.drawText(410, 842 - y - 16, 13, ((devices.size() > 3) && (((LBDevice)devices.get(3)).deviceType == LBDevice.TERMODOORMETER))? "" + getString(R.string.seconds) + "]" : "-");
        y += 16;

        len = doorTimestamps.size();

        for(int i = 0; i < len; i++)
        {
            timestamp = (Long) doorTimestamps.get(i);
            values = (String[]) doorValuesByTime.get(timestamp);
            doc.drawText(30, 842 - y - 16, 13, dateTimeFormat.format(new Date(timestamp)));
            // Door cells are whole numbers, so only their spaces are removed.
            doc.drawText(200, 842 - y - 16, 13, values[0].replace(" ",""));
            doc.drawText(270, 842 - y - 16, 13, values[1].replace(" ",""));
            doc.drawText(340, 842 - y - 16, 13, values[2].replace(" ",""));
            doc.drawText(410, 842 - y - 16, 13, values[3].replace(" ",""));
            y += 16;
            if(842 - y < 70)
            {
                doc.newPage();
                doc.setFont("Type1","Helvetica", "WinAnsiEncoding");
                y = 30;
            }
        }

        // Page numbers need the final count, so every page is revisited at the end to draw "i /
        // pages" and the footer line.
        int pages = doc.getPageCount();
        for (int i = 0; i < pages; i++)
        {
            doc.selectPage(i);
            doc.drawText(289, 10, 8, Integer.toString(i + 1) + " / " + Integer.toString(pages));
            doc.drawText(5, 5, 8, String.format("",getString(R.string.app_name), getString(R.string.label_web)));
        }

        try
        {
            // A false result from save shows a toast and returns null. An exception also returns
            // null, but without a toast.
            boolean result = doc.save(pdfFile);
            MMLogManager.printLog("TIME PDF " + (System.currentTimeMillis() - time) + "");
            if (!result)
            {
                pdfFile =  null;
                Toast.makeText(this, getString(R.string.error_file_save), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            pdfFile = null;
        }

        return pdfFile;
    }

    /**
     * Clears stopped and reportSubtype so that a cancelled or finished earlier report does not
     * silence or shape this one, then offers the two report types.
     */
    private void showReportTypeDialog()
    {
        stopped = false;
        reportSubtype = -1;
        String[] items = {getString(R.string.short_report), getString(R.string.full_report)};
        ChoiceDialog dlg = new ChoiceDialog(new ReportTypeCallback(this), getString(R.string.choose_report_type), getString(R.string.cancel), items, null);
        dlg.show(getFragmentManager(), "Dialog");
    }

    /**
     * Opens the Bluetooth device scanner with an ExportCallback and marks the report as exported
     * right away.
     */
    private void showExportDialog()
    {
        new BluetoothScanner(this, new ExportCallback(this), true).show();
        exported = true;
    }

    /**
     * For reportMode 1 with no subtype chosen, it rebuilds the tables. If there are more than 50
     * history rows, it schedules a DelayedExportRunnable after 300 ms instead of printing at once.
     * Every other case goes straight to startPrintTask.
     */
    private void startExport()
    {
        if(reportMode == 1 && reportSubtype == -1)
        {
            computeValueTables();
            if(tempValuesByTime.size() > 50)
            {
                // The Handler is bound to the calling thread's looper, so the runnable runs on
                // that thread.
                new Handler().postDelayed(new DelayedExportRunnable(this), 300);
            }
            else
            {
                startPrintTask();
            }
        }
        else
        {
            startPrintTask();
        }
    }

    /**
     * Offers the two full-report variants. The chosen one is handled by FullReportTypeCallback.
     */
    private void showFullReportTypeDialog()
    {
        String[] items = {getString(R.string.report_type_full1), getString(R.string.report_type_full2)};
        ChoiceDialog dlg = new ChoiceDialog(new FullReportTypeCallback(this), getString(R.string.choose_report_type_full), getString(R.string.cancel), items, null);
        dlg.show(getFragmentManager(), "Dialog");
    }

    /**
     * Routes raw command bytes to the active printer. It does nothing when stopped is set or when
     * the canvas printer is in use, because that printer takes only drawn text.
     */
    private void sendBytes(byte[] data)
    {
        if (!stopped)
        {
            if (!DeviceUtils.isBuiltinPrinter())
            {
                if (useBuiltinPrinter)
                {
                    if (DeviceUtils.isHdxDevice())
                    {
                        // A missing USB writer is created and opened on first use, so commands can
                        // be sent without an earlier connectPrinter call.
                        if (null != hdxPrinter)
                        {
                            hdxPrinter.addCommand(data);
                        }
                        else
                        {
                            hdxPrinter = new UsbPrinterWriter(printerHandler);
                            hdxPrinter.tryOpen();
                            hdxPrinter.addCommand(data);
                        }
                    }
                    else
                    {
                        if (null != serialPrinter)
                        {
                            serialPrinter.addCommand(data);
                        }
                        else
                        {
                            serialPrinter = new SerialPrinterWriter(printerHandler);
                            serialPrinter.tryOpen();
                            serialPrinter.addCommand(data);
                        }
                    }
                }
                else
                {
                    // Any exception from the Bluetooth write is logged, and the bytes are dropped.
                    try
                    {
                        bluetoothPrinter.write(data);
                    }
                    catch (Exception e)
                    {
                        MMLogManager.writeLog(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Used only by the canvas printer, where drawText takes an alignment instead of a byte
     * command.
     */
    private printer.Alignment alignment =  printer.Alignment.Left;

    /**
     * Sets left (0) or centred (1) alignment. On the canvas printer it only changes the field, and
     * any other value leaves it unchanged.
     */
    private void setAlignmentCode(int val)
    {
        if(!stopped)
        {
            if(DeviceUtils.isBuiltinPrinter())
            {
                if(val == 0)
                    alignment = printer.Alignment.Left;
                if(val == 1)
                    alignment = printer.Alignment.Centering;
            }
            else
            {
                // ESC a n
                byte[] cmd = {0x1B, 0x61, (byte) val};
                sendBytes(cmd);
                // The 50 ms pause applies only to the serial and USB writers, not to Bluetooth.
                if(useBuiltinPrinter)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Canvas height for each printed line on the built-in canvas printer. setFontSizeCode changes
     * it.
     */
    private int lineHeight = 20;

    /**
     * Selects the print mode for the following lines. On the canvas printer, val 1 gives 20-point
     * lines and any other value gives 24.
     */
    private void setFontSizeCode(int val)
    {
        if(!stopped)
        {
            if(DeviceUtils.isBuiltinPrinter())
            {
                if(val == 1)
                    lineHeight = 20;
                else
                    lineHeight = 24;
            }
            else
            {
                // ESC ! n
                byte[] cmd = new byte[3];
                cmd[0] = 0x1B;
                cmd[1] = 0x21;
                // Maps val 0 to the small font (bit 0), 1 to normal and 2 to double height (bit
                // 4). Any other val keeps the array's default 0, the same as 1.
                switch(val)
                {
                    case 0:
                        cmd[2] = 1;
                        break;
                    case 1:
                        cmd[2] = 0;
                        break;
                    case 2:
                        cmd[2] = 0x10;
                        break;
                }

                sendBytes(cmd);
                if(useBuiltinPrinter)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends the data array through sendBytes on every printer except the canvas one. The 50 ms
     * pause happens only on the serial path.
     */
    private void flushPrinter()
    {
        if(!stopped)
        {
            if (!DeviceUtils.isBuiltinPrinter())
            {
                if (useBuiltinPrinter && DeviceUtils.isHdxDevice())
                {
                    byte[] data = {};
                    sendBytes(data);
                }
                else
                {
                    byte[] data = {};
                    sendBytes(data);
                    if (useBuiltinPrinter)
                    {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends one text block to the active printer. The canvas printer draws each line on its own
     * canvas. The serial or USB writer gets the text plus a newline and then waits delay ms.
     * Bluetooth gets the encoded bytes through sendBytes.
     */
    private void printLine(String text, int delay)
    {
        if(!stopped)
        {
            if(useBuiltinPrinter)
            {
                if (DeviceUtils.isBuiltinPrinter())
                {
                    // split drops empty lines, so each "\n\n" becomes "\n \n " to keep a blank,
                    // space-only line. For example, "a\n\nb" prints as "a", " " and " b".
                    String[] data = text.replace("\n\n", "\n \n ").split("\n");
                    for(String line : data)
                    {
                        builtinPrinter.initCanvas(lineHeight);
                        builtinPrinter.drawText(line, lineHeight, alignment, true);
                        builtinPrinter.printCanvas();
                    }
                }
                else
                {
                    // This path queues directly on the writer, without sendBytes' lazy creation,
                    // so the writer must already exist from connectPrinter or an earlier
                    // sendBytes.
                    if (DeviceUtils.isHdxDevice())
                    {
                        hdxPrinter.addCommand((text + "\n").getBytes());
                    }
                    else
                    {
                        serialPrinter.addCommand((text + "\n").getBytes());
                    }
                    try
                    {
                        // The sleep runs on the calling thread for every line, so long reports
                        // take at least delay ms per line.
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                try
                {
                    byte[] data = (text+"\n").getBytes("");
                    sendBytes(data);
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The standard 70 ms pause per line for the serial and USB writers.
     */
    private void printTextLine(String text)
    {
        printLine(text, 70);
    }

    /**
     * Prints the report as a series of text lines: a header, the summary, and in reportMode 1 the
     * device details, alarms, door openings and a possibly thinned value history, then the print
     * date and signature lines. It relies on computeValueTables having run when reportMode is 1,
     * because the history loop reads the tables.
     */
    private void printReport(boolean isExport)
    {
        busy = false;

        // step between printed history rows
        int rowStep = (int) Math.ceil(tempValuesByTime.size()/50.0f);
        // Every row is printed in reportMode 0, when subtype 1 is chosen, or when the table is
        // empty. In the empty case ceil(0) = 0, which is below 1.
        if(reportMode == 0 || (reportMode == 1 && reportSubtype == 1) || rowStep < 1)
        {
            rowStep = 1;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("", Locale.getDefault());

        String nl = "";

        long duration;
        // A running track is measured up to its last timestamp.
        if(track.stopTime - track.startTime == 0)
            duration = (track.lastTimestamp - track.startTime) / 1000 / 60;
        else
            duration = (track.stopTime - track.startTime) / 1000 / 60;

        //Czas temperatury alarmowej
        long minutes = 0;
        for (Iterator iter = devices.iterator(); iter.hasNext();)
        {
            LBDevice dc = (LBDevice) iter.next();
            long min = getTempAlarmMinutes(dc.deviceId, reportData, inProgress);
            minutes = (minutes < min)? min : minutes;
        }

        String tempUnit;
        if (isExport && !DeviceUtils.isHdxDevice() && !DeviceUtils.isBuiltinPrinter())
        {
            tempUnit = "";
        }
        else
        {
            tempUnit = "";
        }

        // The header uses the large, centred mode, and later lines go back to normal left
        // alignment.
        flushPrinter();
        setFontSizeCode(2);
        setAlignmentCode(1);
        printTextLine(String.format("", DeviceUtils.formatText(getString(R.string.report_title).toUpperCase(), isExport, false)));
        setFontSizeCode(1);
        setAlignmentCode(0);

        float maxValue = reportData.maxTemperature(track.trackNumber);
        float minValue = reportData.minTemperature(track.trackNumber);
        float avgValue = reportData.avgTemperature(track.trackNumber);
        // The average is reported as no data whenever the minimum is.
        avgValue = (minValue != Float.MAX_VALUE)? avgValue : Float.MAX_VALUE;


        printTextLine(isExport ? "" : "");

        // Labels are padded to 20 characters so the values line up in a second column.
        printTextLine(DeviceUtils.padRight(getString(R.string.report_date) + ":",20) + dateFormat.format(new Date()));
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText("", isExport, false),20) + timeFormat.format(new Date()));
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.license_number) + ":", isExport, false),20) + license.getQuantity());
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.unique_name) + ":", isExport, false),20) + DeviceUtils.getDeviceLabel(this));
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.ssid) + ":", isExport, false),20) + reportData.getTrackSsid(track));
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.car_id) + ":", isExport, false),20) + track.userCarId);
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.track_id) + ":", isExport, false),20) + track.userTrackId);
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.beginning) + ":", isExport, false),20) + dateFormat.format(new Date(track.startTime)));
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText("", isExport, false),20) + timeFormat.format(new Date(track.startTime)));
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.end) + ":", isExport, false),20) + ((track.startTime == track.stopTime)?getString(R.string.in_progress):dateFormat.format(new Date(track.stopTime))
                + DeviceUtils.padRight("\n", 21) + timeFormat.format(new Date(track.stopTime))));
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.registration_time) + ":", isExport, false),20) + duration + "min.");
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.devices_count) + ":", isExport, false),20) + devices.size());

        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.max_temp2) + ":", isExport, false),20) + ((maxValue != Float.MAX_VALUE)? maxValue + tempUnit:getString(R.string.no_data)));
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.min_temp2) + ":", isExport, false),20) + ((minValue != Float.MAX_VALUE)? minValue + tempUnit:getString(R.string.no_data)));
        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.avg_temp) + ":", isExport, false),20) + ((avgValue != Float.MAX_VALUE)? avgValue + tempUnit:getString(R.string.no_data)));

        //Ustawienie wartości alarmu
        float tempValL;
        float tempValH;
        int timeValDoor;

        tempValL = track.tempAlarmLow;
        tempValH = track.tempAlarmHigh;
        timeValDoor = track.doorAlarm;

        // The locale test chooses between padded two-column labels and the ...3 string resources,
        // which take the padded value as their format argument.
        if(Locale.getDefault().getCountry().equals(""))
        {

            printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.limit_bottom_alarm) + ":", isExport, false),20) + tempValL + tempUnit);
            printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.limit_top_alarm) + ":", isExport, false),20) + tempValH + tempUnit);
            printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.limit_top_door_alarm2) + ":", isExport, false),20) + timeValDoor + getString(R.string.seconds));
            printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.total_time_temp_alarm2) + ":", isExport, false),20) + minutes + "min.");
        }
        else
        {
            printTextLine(getString(R.string.limit_bottom_alarm3,"      " + tempValL + tempUnit));
            printTextLine(getString(R.string.limit_top_alarm3, "      " + tempValH + tempUnit));
            printTextLine(getString(R.string.limit_top_door_alarm3, "         " + timeValDoor + getString(R.string.seconds)));
            printTextLine(getString(R.string.total_time_temp_alarm3, "             " + minutes + "min."));
        }

        printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.time_doors_opened2) + ":", isExport, false),20) + DeviceUtils.formatValue(reportData.getDoorCountForTrack(track.trackNumber), this));

        ArrayList readings;
        LBSimpleData reading;

        SimpleDateFormat eventFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        if(reportMode == 1)
        {
            printTextLine("\n" + DeviceUtils.formatText(getString(R.string.specific_info), isExport, false) + "\n" + (isExport ? nl : "--------------------------------"));

            // idx counts only devices that have readings, as in the CSV details section.
            int idx = 1;
            for (Iterator iter = devices.iterator(); iter.hasNext(); )
            {

                LBDevice dc = (LBDevice) iter.next();

                int id = dc.deviceId;

                readings = readingsByDevice.get(id);
                if (readings == null)
                {
                    readings = reportData.loadDataPoints(track.trackNumber, id);
                    readingsByDevice.put(id, readings);
                }

                if (readings.size() > 0)
                {
                    reading = (LBSimpleData) readings.get(0);
                    String postTxt = (dc.deviceType == LBDevice.TERMODOORMETER) ? "" + idx : "   ";
                    printTextLine(DeviceUtils.padRight(getString(R.string.name) + "" + idx + postTxt + ":", 15) + dc.name);
                    printTextLine(DeviceUtils.padRight(getString(R.string.number) + "" + idx + postTxt + ":", 15) + reading.number);
                    printTextLine(DeviceUtils.padRight(getString(R.string.max_temp) + ":", 15) + reportData.maxTemperatureForDevice(track.trackNumber, id) + tempUnit);
                    printTextLine(DeviceUtils.padRight(getString(R.string.min_temp) + ":", 15) +  reportData.minTemperatureForDevice(track.trackNumber, id) + tempUnit);
                    printTextLine(DeviceUtils.padRight(DeviceUtils.formatText(getString(R.string.avg_temp) + ": ", isExport, false), 15) + reportData.avgTemperatureForDevice(track.trackNumber, id) + tempUnit);

                    //Czas trwania temperatury alarmowej w danym urządzeniu
                    printTextLine(DeviceUtils.padRight(getString(R.string.temp_alarm) + ":", 15) + getTempAlarmMinutes(id, reportData, inProgress) + "min.");

                    if (dc.deviceType == LBDevice.TERMODOORMETER)
                        printTextLine(DeviceUtils.padRight(getString(R.string.time_doors_opened2) + ":", 15) + DeviceUtils.formatValue(reportData.getDoorCount(track.trackNumber, id), this) + "\n");
                    else
                        printTextLine("\n");

                    // Alignment is reset to left after each device block.
                    setAlignmentCode(0);
                    idx++;
                }

            }
            setFontSizeCode(1);
            printTextLine(DeviceUtils.formatText("\n" + getString(R.string.alarms_registered) + " [" + tempUnit + "]\n+ " + getString(R.string.appear) + ", - " + getString(R.string.disapear) + "\n" + ((isExport && !DeviceUtils.isHdxDevice())?nl:"--------------------------------"), isExport, false));

            boolean belowLow;
            boolean aboveHigh;
            float limitL;
            float limitH;
            boolean alarms = false;
            // In the alarm list idx counts every device, so positions match the door list and not
            // necessarily the details section.
            idx = 1;

            for (Iterator iter = devices.iterator(); iter.hasNext(); )
            {
                // mark adds one blank line after a device that had at least one crossing.
                boolean mark = false;
                LBDevice dc = (LBDevice) iter.next();
                int id = dc.deviceId;
                readings = readingsByDevice.get(id);
                if (readings == null)
                {
                    readings = reportData.loadDataPoints(track.trackNumber, id);
                    readingsByDevice.put(id, readings);
                }

                if (readings.size() > 0)
                {
                    // The limits come from the last reading, as in the file reports.
                    limitL = ((LBSimpleData) readings.get(readings.size() - 1)).alarmTempLow;
                    limitH = ((LBSimpleData) readings.get(readings.size() - 1)).alarmTempHigh;

                    belowLow = false;
                    aboveHigh = false;
                    for (Iterator iter2 = readings.iterator(); iter2.hasNext(); )
                    {
                        reading = (LBSimpleData) iter2.next();
                        if (reading.temperature <= limitL && !belowLow)
                        {
                            belowLow = true;
                            alarms = true;
                            mark = true;
                            printLine("" + idx + " < " + limitL + " " + eventFormat.format(reading.timestamp), 70);
                        }

                        else if (reading.temperature > limitL && belowLow)
                        {
                            belowLow = false;
                            alarms = true;
                            mark = true;
                            printLine("" + idx + " > " + limitL + " " + eventFormat.format(reading.timestamp), 70);
                        }

                        if (reading.temperature >= limitH && !aboveHigh)
                        {
                            printLine("" + idx + " > " + limitH + " " + eventFormat.format(reading.timestamp), 70);
                            alarms = true;
                            mark = true;
                            aboveHigh = true;
                        }
                        else if (reading.temperature < limitH && aboveHigh)
                        {
                            aboveHigh = false;
                            alarms = true;
                            mark = true;
                            printLine("" + idx + " < " + limitH + " " + eventFormat.format(reading.timestamp), 70);
                        }
                    }

                    if (mark) printTextLine(" ");
                }
                idx++;
            }
            if (!alarms) printTextLine(DeviceUtils.formatText(getString(R.string.no_alarms_history) + "\n", isExport, false));

            setFontSizeCode(1);
            printTextLine(DeviceUtils.formatText("\n" + getString(R.string.registered_doors_opens) + "\n+ " + getString(R.string.open) + ", - " + getString(R.string.close) + "\n" + ((isExport && !DeviceUtils.isHdxDevice())?nl:"--------------------------------"), isExport, false));

            boolean doors = false;
            boolean doorState = false;
            // idx goes up before the door-capability check, so skipped devices still use up a
            // position.
            idx = 0;
            int openTime = 0;

            for (Iterator iter = devices.iterator(); iter.hasNext(); )
            {
                LBDevice dc = (LBDevice) iter.next();
                int id = dc.deviceId;
                // Relies on the earlier loops having cached every device's readings.
                readings = readingsByDevice.get(id);
                idx++;
                if (readings.size() > 0)
                {
                    reading = (LBSimpleData) readings.get(0);
                    if (reading.deviceType != LBDevice.TERMODOORMETER) continue;
                }
                else continue;

                doorState = false;
                openTime = 0;
                for (Iterator iter2 = readings.iterator(); iter2.hasNext(); )
                {
                    reading = (LBSimpleData) iter2.next();

                    // Adds to the open time before the opening test, so the first open reading is
                    // counted once. 0, 5, 10, 0 prints an open time of 15.
                    if (reading.door > 0 && doorState) openTime += reading.door;

                    if (reading.door > 0 && !doorState)
                    {
                        doorState = true;
                        doors = true;
                        openTime = (int) reading.door;
                        printLine("" + idx + " " + eventFormat.format(reading.timestamp), 70);
                    }
                    else if (reading.door == 0 && doorState)
                    {
                        doorState = false;
                        printLine("" + idx + " " + eventFormat.format(reading.timestamp), 70);
                        printLine("  " + getString(R.string.time_opened) + ": " + DeviceUtils.formatValue(openTime, this), 70);
                    }
                }
                // A door still open after the last reading prints its accumulated time without a
                // closing line.
                if (doorState)
                    printTextLine("  " + getString(R.string.time_opened) + ": " + DeviceUtils.formatValue(openTime, this));
            }

            if (!doors) printTextLine(DeviceUtils.formatText(getString(R.string.no_doors_history) + "\n", isExport, false));

            printTextLine("\n" + getString(R.string.registered_history) + " [" + tempUnit + "]\n" + (isExport ? nl : "--------------------------------") );
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            printTextLine(getString(R.string.date) + "" );

            String lastDate = null;
            int len = tempTimestamps.size();

            Long timestamp;
            String[] values;

            // every rowStep-th row is printed; the day is printed when it changes
            int i;
            // Prints every rowStep-th row and a day line whenever the "yyyy-MM-dd" day changes
            // from the previous printed row.
            for (i = 0; i < len; i += rowStep)
            {
                timestamp = (Long) tempTimestamps.get(i);
                String s = dayFormat.format(timestamp);

                if (lastDate == null || lastDate.compareTo(s) != 0)
                {
                    printLine(s, 70);
                    lastDate = s;
                }

                values = (String[]) tempValuesByTime.get(timestamp);
                printLine("" + timeFormat.format(new Date(timestamp)) + " " + DeviceUtils.padLeft(values[0], 5) + values[0] + DeviceUtils.padLeft(values[1],7) + values[1] + DeviceUtils.padLeft(values[2],7) + values[2] + DeviceUtils.padLeft(values[3],7) + values[3], 70);
            }

            // with a step above 1 the last row is printed as well
            if (rowStep > 1 && i > tempTimestamps.size() - 1)
            {
                timestamp = (Long) tempTimestamps.get(tempTimestamps.size() - 1);
                String s = dayFormat.format(timestamp);
                if (lastDate == null || lastDate.compareTo(s) != 0)
                    printLine(s, 70);

                values = (String[]) tempValuesByTime.get(timestamp);
                printLine("" + timeFormat.format(new Date(timestamp)) + " " + DeviceUtils.padLeft(values[0], 5) + values[0] + DeviceUtils.padLeft(values[1],7) + values[1] + DeviceUtils.padLeft(values[2],7) + values[2] + DeviceUtils.padLeft(values[3],7) + values[3], 70);
            }
        }

        setFontSizeCode(1);
        setAlignmentCode(1);

        printTextLine("\n\n" + getString(R.string.date_printing) + ":\n" + eventFormat.format(new Date()) + "\n\n");
        printTextLine("" +  getString(R.string.signature) + "\n\n");
        printTextLine(String.format("",getString(R.string.label_web)));

        // Extra blank lines are added at the end for exports, HDX devices and the canvas printer.
        if (isExport)
        {
            printTextLine("\n\n\n\n\n\n");
        }

        if(DeviceUtils.isHdxDevice())
        {
            printTextLine("\n\n");
        }

        if(DeviceUtils.isBuiltinPrinter())
        {
            printTextLine("\n\n\n\n");
        }
    }

    /**
     * For reportMode 1 with no subtype chosen and more than 50 history rows, it schedules a
     * DelayedPrintRunnable after 300 ms and returns, so the task does not also start now.
     * Otherwise it runs a PrintTask at once.
     */
    private void startPrintTask()
    {
        if(reportMode == 1 && reportSubtype == -1)
        {
            computeValueTables();
            if(tempValuesByTime.size() > 50)
            {
                new Handler().postDelayed(new DelayedPrintRunnable(this), 300);
                return;
            }
        }
        new PrintTask(this).execute(new String[0]);
    }

    /**
     * Passed to the Bluetooth service in connectPrinter. As a field initializer it is ready before
     * onCreate runs.
     */
    Handler uiHandler = new UiHandler(this);

    /**
     * Returns a device's total time below its low limit plus above its high limit, in whole
     * minutes. Runs are measured between the readings where they start and end. A run still open
     * at the end extends to the track's end, which is lastTimestamp for a running track and
     * stopTime otherwise. It returns 0 when the device has no readings.
     */
    private long getTempAlarmMinutes(int id, TrackDatabase reportData, boolean inProgress)
    {
        ArrayList readings;
        long minutes = 0;

        readings = readingsByDevice.get(id);
        if(readings == null)
        {
            readings = reportData.loadDataPoints(track.trackNumber, id);
            readingsByDevice.put(id, readings);
        }

        float limitL;
        float limitH;
        if (readings.size() > 0)
        {
            // By default the limits come from the last reading and apply to the whole series.
            limitL = ((LBSimpleData) readings.get(readings.size() - 1)).alarmTempLow;
            limitH = ((LBSimpleData) readings.get(readings.size() - 1)).alarmTempHigh;

            // a running track uses the limits from the settings
            if(inProgress)
            {
                SharedPreferences preferences = DeviceUtils.getSharedSettings(this);

                limitL = preferences.getInt("alarmL", -20);
                limitH = preferences.getInt("alarmH", 20);
            }

            long lowStart = 0;
            long highStart = 0;
            boolean belowLow = false;
            boolean aboveHigh = false;
            LBSimpleData reading;
            for (Iterator iter2 = readings.iterator(); iter2.hasNext(); )
            {
                reading = (LBSimpleData) iter2.next();
                // A reading at or below limitL starts a low run, and the first reading above it
                // ends the run. With limitL 2, readings at 0, 10 and 25 min of 3, 1 and 2.5
                // degrees count 15 minutes.
                if ((reading.temperature <= limitL && !belowLow))
                {
                    lowStart = reading.timestamp;
                    belowLow = true;
                }
                else if ((reading.temperature > limitL && belowLow))
                {
                    minutes += reading.timestamp - lowStart;
                    belowLow = false;
                }

                // High runs use >= to start and < to end, and are tracked independently of low
                // runs.
                if ((reading.temperature >= limitH && !aboveHigh) )
                {
                    highStart = reading.timestamp;
                    aboveHigh = true;
                }
                else if ((reading.temperature < limitH && aboveHigh))
                {
                    minutes += reading.timestamp - highStart;
                    aboveHigh = false;
                }
            }

            long endTime;

            if(track.stopTime == track.startTime)
                endTime = track.lastTimestamp;
            else
                endTime = track.stopTime;
            if(belowLow) minutes += endTime - lowStart;

            if(aboveHigh) minutes += endTime - highStart;

            // The sum is kept in milliseconds and truncated to minutes only here, so short runs
            // still add up before rounding. For example, 3 runs of 50 s give 150,000 ms, which is
            // 2 min.
            minutes = minutes / 1000 / 60;
        }

        return minutes;
    }
}
