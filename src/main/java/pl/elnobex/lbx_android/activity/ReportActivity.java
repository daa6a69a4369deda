/*
 * Shows, prints, exports and shares a temperature and door report for one recorded track. onCreate
 * splits the track's active devices into temperature sensors and door sensors (type 5), starts
 * LoadReportTask to cache each sensor's data points and build the timestamp-keyed row tables, and
 * connects a printer: built-in canvas, USB, serial or Bluetooth. Printing runs through
 * prepareAndPrint or startPrintTask into PrintReportTask, whose printReport walks the same
 * sections that exportCsv, exportPdf and writeProtocolReport write, all sharing the sensorPoints
 * cache, the row tables and minutesOutOfRange. Low-level output funnels through printText and
 * sendBytes, which stop once printerHandler sets printFailed from a printer status message.
 */
package pl.elnobex.lbx_android.activity;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import hardware.print.printer;

import hdx.HdxUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pl.elnobex.lbx_android.R;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.ChoiceDialog;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.model.Alarm;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBSimpleData;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import pl.elnobex.lbx_android.view.LineChartView;

import unnamed.SendReportClickListener;
import unnamed.BluetoothService;
import unnamed.ConnectRunnable;
import unnamed.DialogCallback;
import unnamed.EscPosStream;
import unnamed.ImageButtonClickListener;
import unnamed.LogOnUiRunnable;
import unnamed.PdfDocument;
import unnamed.SaveReportClickListener;
import unnamed.PrinterListener;
import unnamed.ProtocolInputStream;
import unnamed.ProtocolReader;
import unnamed.ProtocolStream;
import unnamed.ProtocolWriter;
import unnamed.ReportClickListener;
import unnamed.SerialPrinterWriter;
import unnamed.ShareChooserListener;
import unnamed.ShowReportProgressTask;
import unnamed.StringHelper;
import unnamed.TrackDatabase;
import unnamed.UsbDeviceManager;
import unnamed.UsbPrinterWriter;
import unnamed.WarningOnUiRunnable;

/**
 * Nearly all state lives in public fields that the nested tasks, the anonymous handlers and the
 * listener objects created in onCreate all receive or reach through this activity, so a field's
 * value depends on which of them ran last.
 */
public class ReportActivity extends AppCompatActivity {
    /**
     * Static, so the connection flag and the saved printer address and name outlive a single
     * activity instance; onCreate reloads the address and name from the SETTINGS preferences each
     * time, and bluetoothHandler is the only code here that changes the flag.
     */
    public static boolean printerConnected;
    public static String btAddress;
    public static String btName;
    public ArrayList<LBDevice> sensors;
    /**
     * Read by every output path: 1 adds the alert, door-event and reading-table sections, while 0
     * keeps the short report and disables row stepping. It is only read in this class.
     */
    public int reportDetail;
    /**
     * Created once by showConnectingDialog and reused; bluetoothHandler dismisses it on both a
     * successful connection and a lost one.
     */
    public ProgressDialog connectingDialog;
    public License license;
    public ProgressDialog loadingDialog;
    /**
     * Once set by printerHandler, printText, sendBytes, resetPrinter, setAlignment and setTextSize
     * all return immediately, and PrintReportTask shows printError in a dialog. No code here
     * resets it to false.
     */
    public boolean printFailed;
    public String printError;
    /**
     * Devices of type 5, which onCreate removes from sensors, so after onCreate the two lists hold
     * no device in common.
     */
    public ArrayList<LBDevice> doorSensors;
    /**
     * Stream stack built by initPrinter: protocolStream wraps the raw connection, protocolChannel
     * is its logical output in protocol mode, and escPos is what writeProtocolReport prints
     * through. closeStreams closes escPos and protocolStream in that order.
     */
    public ProtocolStream protocolStream;
    public ProtocolStream.ProtocolOutput protocolChannel;
    public EscPosStream escPos;
    public BluetoothSocket bluetoothSocket;
    public LinearLayout reportLayout;
    public LinearLayout headerLayout;
    public LinearLayout chartsLayout;
    public TrackDatabase database;
    public LBTrack track;
    /**
     * Handle for the device's own printer, created by connectPrinter. printText draws onto its
     * canvas one line at a time, using builtinTextSize and builtinAlignment.
     */
    public printer builtinPrinter;
    /**
     * Wired printer writers, created by connectPrinter or lazily by sendBytes and dropped in
     * finish; printerHandler also drops serialPrinter after a status error before it reconnects.
     */
    public SerialPrinterWriter serialPrinter = null;
    public UsbPrinterWriter usbPrinter = null;
    public BluetoothService bluetoothService = null;
    /**
     * When true, bluetoothHandler clears it and starts prepareAndPrint as soon as the connection
     * reports state 3, so a print requested before the printer is connected runs once after it
     * connects.
     */
    public boolean printPending = false;
    public ArrayList<LineChartView> charts = new ArrayList<>();
    /**
     * Cache of data points per deviceId for the temperature sensors, filled on first use by
     * LoadReportTask, buildRows, minutesOutOfRange and each report writer. The share tasks clear
     * it before exporting so exports reload from the database.
     */
    public HashMap<Integer, ArrayList<LBSimpleData>> sensorPoints = new HashMap<>();
    public HashMap<Integer, ArrayList<LBSimpleData>> doorSensorPoints = new HashMap<>();
    /**
     * Separate caches for the on-screen charts, filled only by LoadReportTask.onPostExecute, so
     * clearing sensorPoints for an export leaves the charts' data untouched.
     */
    public HashMap<Integer, ArrayList<LBSimpleData>> chartPoints = new HashMap<>();
    public HashMap<Integer, ArrayList<LBSimpleData>> doorChartPoints = new HashMap<>();
    /**
     * Rebuilt by buildRows. Each timestamp maps to four column strings indexed by section number
     * minus one, and temperatureTimes holds the same keys in ascending order so output can walk
     * rows chronologically.
     */
    public HashMap<Long, String[]> temperatureRows = new HashMap<>();
    public ArrayList<Long> temperatureTimes = new ArrayList<>();
    /**
     * Same layout as temperatureRows, holding door counts as integer strings instead of
     * temperatures.
     */
    public HashMap<Long, String[]> doorRows = new HashMap<>();
    public ArrayList<Long> doorTimes = new ArrayList<>();
    /**
     * -1 until the options dialog is answered. 1 prints every reading row; any other answer lets
     * the printed table be stepped down to about 50 rows.
     */
    public int printOption = -1;
    /**
     * Chooses the wired or on-device printer paths over Bluetooth. onCreate sets it from
     * preferences only when DeviceUtils reports that the device has such a printer, so it stays
     * false otherwise.
     */
    public boolean useBuiltinPrinter = false;
    /**
     * Set false by printReport and read by bluetoothHandler when a connection is lost, where it
     * decides whether a toast appears.
     */
    public boolean showPrintError = false;
    /**
     * Set by LoadReportTask.onPostExecute: true when the track has no stop time (stopTime equals
     * startTime), in which case the displayed duration runs to the current time.
     */
    public boolean trackRunning = false;
    /**
     * Watches adapter state changes. A switch to ON starts connectPrinter, which is how onCreate's
     * request to enable the adapter turns into a connection.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        // Remembers that the adapter passed through TURNING_ON, so an OFF that follows it produces
        // a toast, while an OFF with no turn-on attempt before it does not.
        public boolean turningOn = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // Integer.MIN_VALUE as the default matches none of the handled states, so an
                // intent without the extra falls to the default branch and is ignored.
                switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                    case BluetoothAdapter.STATE_OFF:
                        if (turningOn) {
                            Toast.makeText(ReportActivity.this, ReportActivity.this.getString(2131886163), Toast.LENGTH_LONG).show();
                        }
                        turningOn = false;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        turningOn = true;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        ReportActivity.this.connectPrinter();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Receives messages from the serial and USB writers, which are built with this handler. what 2
     * carries a status byte array and what 1 carries a state in arg1.
     */
    public Handler printerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what != 1) {
                if (what == 2) {
                    byte[] status = (byte[]) message.obj;
                    // Only the first status byte is inspected; the values 8, 4 and 2 each map to
                    // their own error message, and any other value leaves printFailed as it was.
                    if (status[0] == 8) {
                        ReportActivity.this.printFailed = true;
                        ReportActivity.this.printError = ReportActivity.this.getResources().getString(2131886530);
                    } else if (status[0] == 4) {
                        ReportActivity.this.printFailed = true;
                        ReportActivity.this.printError = ReportActivity.this.getResources().getString(2131886528);
                    } else if (status[0] == 2) {
                        ReportActivity.this.printFailed = true;
                        ReportActivity.this.printError = ReportActivity.this.getResources().getString(2131886529);
                    }
                    // On an error the serial writer thread is interrupted and the writer dropped
                    // before connectPrinter builds a fresh one. printFailed stays true, so later
                    // print calls still return early.
                    if (ReportActivity.this.printFailed) {
                        // Reads serialPrinter even when the message came from the USB writer,
                        // which shares this handler.
                        SerialPrinterWriter writer = ReportActivity.this.serialPrinter;
                        if (writer.writeThread != null) {
                            writer.writeThread.interrupt();
                            writer.writeThread = null;
                        }
                        ReportActivity.this.serialPrinter = null;
                        ReportActivity.this.connectPrinter();
                    }
                }
            } else {
                int state = message.arg1;
                // Writer states 2, 4, 5 and 6 each show their own toast; any other state shows
                // nothing.
                if (state != 2) {
                    if (state != 4) {
                        if (state != 5) {
                            if (state == 6) {
                                // State 6 also queues the two-byte command 27, 43 on the serial
                                // writer before showing its toast.
                                ReportActivity.this.serialPrinter.addCommand(new byte[]{27, 43});
                                Toast.makeText(ReportActivity.this.getApplicationContext(),
                                        ReportActivity.this.getString(2131886202), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ReportActivity.this.getApplicationContext(),
                                    ReportActivity.this.getString(2131886244), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ReportActivity.this.getApplicationContext(),
                                ReportActivity.this.getString(2131886204), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ReportActivity.this.getApplicationContext(),
                            ReportActivity.this.getString(2131886203), Toast.LENGTH_SHORT).show();
                }
            }
            super.handleMessage(message);
        }
    };
    /**
     * Receives messages from BluetoothService. what 1 with arg1 3 marks the printer connected and
     * resumes a pending print; what 5 clears the flag silently; what 6 clears it, closes the
     * connecting dialog and toasts only when showPrintError is set.
     */
    public Handler bluetoothHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what != 1) {
                if (what != 5) {
                    if (what == 6) {
                        ProgressDialog dialog = ReportActivity.this.connectingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        ReportActivity.printerConnected = false;
                        if (ReportActivity.this.showPrintError) {
                            Toast.makeText(ReportActivity.this.getApplicationContext(),
                                    ReportActivity.this.getString(2131886244), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    ReportActivity.printerConnected = false;
                }
            } else if (message.arg1 == 3) {
                ProgressDialog dialog = ReportActivity.this.connectingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                ReportActivity.printerConnected = true;
                // Clearing printPending before calling prepareAndPrint means a second connected
                // message does not start the same print again.
                if (ReportActivity.this.printPending) {
                    ReportActivity.this.printPending = false;
                    ReportActivity.this.prepareAndPrint();
                }
            }
        }
    };
    /**
     * Text height and alignment for the on-device printer, kept here because that printer takes
     * them per canvas. setTextSize maps size 1 to 20 and anything else to 24; setAlignment maps 0
     * to Left and 1 to Centering.
     */
    public int builtinTextSize = 20;
    public printer.Alignment builtinAlignment = printer.Alignment.Left;
    public Handler uiHandler = new Handler();

    /**
     * Builds the whole report as one tagged-text string and sends it through an EscPosStream in a
     * single call, unlike printReport's line-by-line output. The order matches printReport: title,
     * track summary, per-sensor blocks, then for reportDetail 1 the door-sensor blocks, alert
     * events, door events and the reading table, and a closing footer. The dialog parameter is not
     * used. IOException comes from the stream calls at the end.
     */
    private void writeProtocolReport(ProgressDialog dialog, EscPosStream stream) throws IOException {
        // Probes the charset name by encoding a string. If the name is rejected, encoding becomes
        // null, which switches formatText to plain mode below and selects printTaggedText instead
        // of printTaggedTextEncoded at the end.
        String encoding = "";
        try {
            "".getBytes("");
        } catch (Exception e) {
            encoding = null;
        }
        StringBuffer buffer = new StringBuffer();
        // Caps the printed reading table at about 50 lines. For example, 120 rows gives ceil(2.4)
        // = 3, so every third row is printed; 40 rows gives 1.
        int rowStep = (int) Math.ceil(temperatureRows.size() / 50.0F);
        int detail = reportDetail;
        // Every row is printed for reportDetail 0, for reportDetail 1 when the user picked option
        // 1 in showOptionsDialog, and when there are no rows at all, because ceil(0) = 0.
        if (detail == 0 || detail == 1 && printOption == 1 || rowStep < 1) {
            rowStep = 1;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("", Locale.getDefault());
        LBTrack current = this.track;
        long end = current.stopTime;
        long start = current.startTime;
        // Duration in whole minutes. A track whose stopTime equals startTime has not been stopped,
        // so the span runs to lastTimestamp instead. For example, start 0 and lastTimestamp
        // 5,400,000 ms gives 90 min.
        long duration = end - start == 0L ? (current.lastTimestamp - start) / 1000L / 60L : (end - start) / 1000L / 60L;
        // The summary reports the worst sensor: the largest out-of-range minutes over all
        // temperature sensors, each from minutesOutOfRange, which also fills sensorPoints for the
        // sections below.
        long maxOutOfRange = 0L;
        for (LBDevice sensor : sensors) {
            long minutes = minutesOutOfRange(sensor, this.database);
            if (maxOutOfRange < minutes) {
                maxOutOfRange = minutes;
            }
        }
        boolean plain;
        if (encoding == null) {
            plain = true;
        } else {
            plain = false;
        }
        // Brace tags such as {br}, {h}, {center} and {reset} are markup handed to the EscPosStream
        // tagged-text printer, not literal report text.
        buffer.append(String.format("{br}{h}{center}%s{br}{br}{reset}",
                DeviceUtils.formatText(getString(2131886464).toUpperCase(), plain, false)));
        float max = this.database.maxTemperature(this.track.trackNumber);
        float min = this.database.minTemperature(this.track.trackNumber);
        float avg = this.database.avgTemperature(this.track.trackNumber);
        // A min equal to Float.MAX_VALUE is treated as no data. The average is then set to the
        // same marker, so max, min and average each print the no-data resource text instead of a
        // number.
        float shownAvg = min == Float.MAX_VALUE ? Float.MAX_VALUE : avg;
        buffer.append("");
        buffer.append(DeviceUtils.padRight(getString(2131886459) + ":", 20) + dateFormat.format(new Date()) + "");
        buffer.append(DeviceUtils.padRight(DeviceUtils.formatText("", plain, false), 20) + timeFormat.format(new Date()) + "");
        buffer.append(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886307, new StringBuilder(), ":"), plain, false), 20) + license.getQuantity() + "");
        buffer.append(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886552, new StringBuilder(), ":"), plain, false), 20) + DeviceUtils.getDeviceLabel(this) + "");
        StringBuilder ssidLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886519, new StringBuilder(), ":"), plain, false, 20, ssidLine);
        buffer.append(ssidLine.append(this.database.getTrackSsid(this.track)).append("").toString());
        StringBuilder carIdLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886165, new StringBuilder(), ":"), plain, false, 20, carIdLine);
        buffer.append(carIdLine.append(this.track.userCarId).append("").toString());
        StringBuilder trackIdLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886550, new StringBuilder(), ":"), plain, false, 20, trackIdLine);
        buffer.append(trackIdLine.append(this.track.userTrackId).append("").toString());
        buffer.append(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886159, new StringBuilder(), ":"), plain, false), 20)
                + dateFormat.format(new Date(this.track.startTime)) + "");
        buffer.append(DeviceUtils.padRight(DeviceUtils.formatText("", plain, false), 20) + timeFormat.format(new Date(this.track.startTime)) + "");
        StringBuilder stopLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886239, new StringBuilder(), ":"), plain, false, 20, stopLine);
        LBTrack stopped = this.track;
        // An unstopped track, with stopTime equal to startTime, prints a resource text in place of
        // a stop date; otherwise the stop date and time are joined with padding between them.
        buffer.append(stopLine.append(stopped.startTime == stopped.stopTime ? getString(2131886279)
                : dateFormat.format(new Date(this.track.stopTime)) + DeviceUtils.padRight("", 24) + timeFormat.format(new Date(this.track.stopTime)))
                .append("").toString());
        buffer.append(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886456, new StringBuilder(), ":"), plain, false), 20) + duration + "min.{br}");
        StringBuilder countLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886217, new StringBuilder(), ":"), plain, false, 20, countLine);
        buffer.append(countLine.append(sensors.size()).append("").toString());
        StringBuilder maxLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886345, new StringBuilder(), ":"), plain, false, 20, maxLine);
        buffer.append(maxLine.append(max == Float.MAX_VALUE ? getString(2131886429) : max + "").append("")
                .toString());
        StringBuilder minLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886387, new StringBuilder(), ":"), plain, false, 20, minLine);
        buffer.append(minLine.append(min == Float.MAX_VALUE ? getString(2131886429) : min + "").append("")
                .toString());
        StringBuilder avgLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886154, new StringBuilder(), ":"), plain, false, 20, avgLine);
        buffer.append(avgLine.append(shownAvg == Float.MAX_VALUE ? getString(2131886429) : shownAvg + "").append("")
                .toString());
        LBTrack limits = this.track;
        float lowLimit = limits.tempAlarmLow * 1.0F;
        float highLimit = limits.tempAlarmHigh * 1.0F;
        int doorLimit = limits.doorAlarm;
        // The default locale's country picks one of two layouts: labels padded to a 20-character
        // column here, or format-string resources that take the padded value as an argument. Track
        // type 0 has one set of alarm limits for the whole track, printed in this header; type 1
        // prints limits per sensor further down.
        if (Locale.getDefault().getCountry().equals("")) {
            if (this.track.type == 0) {
                buffer.append(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886311, new StringBuilder(), ":"), plain, false), 20) + lowLimit
                        + "");
                buffer.append(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886313, new StringBuilder(), ":"), plain, false), 20) + highLimit
                        + "");
                buffer.append(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886316, new StringBuilder(), ":"), plain, false), 20) + doorLimit
                        + getString(2131886479) + "");
            }
            buffer.append(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886548, new StringBuilder(), ":"), plain, false), 20) + maxOutOfRange + "min.{br}");
        } else {
            if (this.track.type == 0) {
                buffer.append(getString(2131886312, "      " + lowLimit + "") + "");
                buffer.append(getString(2131886314, "      " + highLimit + "") + "");
                buffer.append(getString(2131886317, "         " + doorLimit + getString(2131886479)) + "");
            }
            buffer.append(getString(2131886549, "             " + maxOutOfRange + "min.") + "");
        }
        StringBuilder doorCountLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886537, new StringBuilder(), ":"), plain, false, 20, doorCountLine);
        buffer.append(doorCountLine.append(DeviceUtils.formatValue(this.database.getDoorCountForTrack(this.track.trackNumber), this)).append("").toString());
        SimpleDateFormat eventFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        buffer.append(StringHelper.newBuilder("").append(DeviceUtils.formatText(getString(2131886517), plain, false))
                .append("").toString());
        // index counts only sensors that have data, so a sensor without points neither prints nor
        // consumes a number. It is the fallback section number that getSectionNumber returns for
        // devices of type below 3.
        int index = 1;
        for (LBDevice sensor : sensors) {
            int sensorId = sensor.deviceId;
            ArrayList<LBSimpleData> points = sensorPoints.get(sensorId);
            if (points == null) {
                points = this.database.loadDataPoints(this.track.trackNumber, sensorId);
                sensorPoints.put(sensorId, points);
            }
            if (points.size() > 0) {
                String suffix;
                // Type 2 devices get a suffix from StringHelper.sectionPrefix after the label;
                // other types get three spaces.
                if (sensor.deviceType == 2) {
                    suffix = StringHelper.sectionPrefix("", index);
                } else {
                    suffix = "   ";
                }
                // The section number labels both the name line and the id line. For devices of
                // type 3 or more it comes from the deviceId (see getSectionNumber), otherwise from
                // index.
                int section = getSectionNumber(sensor, index);
                StringBuilder labelLine = new StringBuilder();
                StringHelper.appendSection(this, 2131886423, labelLine, "", section);
                buffer.append(DeviceUtils.padRight(labelLine.append(suffix).append(":").toString(), 20) + sensor.name + "");
                StringBuilder idLine = new StringBuilder();
                StringHelper.appendSection(this, 2131886439, idLine, "", section);
                buffer.append(DeviceUtils.padRight(idLine.append(suffix).append(":").toString(), 20) + LBDevice.getDeviceId(sensorId) + "");
                if (Locale.getDefault().getCountry().equals("")) {
                    if (this.track.type == 1) {
                        StringBuilder lowLine = new StringBuilder();
                        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886311, new StringBuilder(), ":"), plain, false, 20, lowLine);
                        buffer.append(lowLine.append(sensor.alarm.low).append("").append("").toString());
                        StringBuilder highLine = new StringBuilder();
                        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886313, new StringBuilder(), ":"), plain, false, 20, highLine);
                        buffer.append(highLine.append(sensor.alarm.high).append("").append("").toString());
                        StringBuilder doorLine = new StringBuilder();
                        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886316, new StringBuilder(), ":"), plain, false, 20, doorLine);
                        buffer.append(doorLine.append(sensor.alarm.door).append(getString(2131886479)).append("").toString());
                    }
                } else if (this.track.type == 1) {
                    buffer.append(getString(2131886312, StringHelper.newBuilder("      ").append(sensor.alarm.low).append("").toString())
                            + "");
                    buffer.append(getString(2131886314, StringHelper.newBuilder("      ").append(sensor.alarm.high).append("").toString())
                            + "");
                    buffer.append(getString(2131886317,
                            StringHelper.newBuilder("         ").append(sensor.alarm.door).append(getString(2131886479)).toString()) + "");
                }
                buffer.append(DeviceUtils.padRight(getString(2131886344) + ":", 20) + this.database.maxTemperatureForDevice(this.track.trackNumber, sensorId) + "");
                buffer.append(DeviceUtils.padRight(getString(2131886386) + ":", 20) + this.database.minTemperatureForDevice(this.track.trackNumber, sensorId) + "");
                buffer.append(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886154, new StringBuilder(), ": "), plain, false), 20)
                        + this.database.avgTemperatureForDevice(this.track.trackNumber, sensorId) + "");
                // minutesOutOfRange finds this sensor's points already cached in sensorPoints, so
                // the second call per sensor costs no database read.
                buffer.append(DeviceUtils.padRight(getString(2131886534) + ":", 20) + minutesOutOfRange(sensor, this.database) + "min.{br}");
                // The door count line appears only for type 2 devices, which record door data
                // alongside temperature; other types append an empty string.
                buffer.append(new StringBuilder()
                        .append(sensor.deviceType == 2
                        ? DeviceUtils.padRight(getString(2131886537) + ":", 20) + DeviceUtils.formatValue(this.database.getDoorCount(this.track.trackNumber, sensorId), this) + "" : "")
                        .append("").toString());
                index++;
            }
        }
        // Everything up to the footer belongs to the detailed report only.
        if (reportDetail == 1) {
            int doorIndex = 1;
            // Door-sensor blocks are written only in the detailed report here, numbered by
            // doorIndex among door sensors that have data; printReport writes them in every
            // report.
            for (LBDevice sensor : doorSensors) {
                int sensorId = sensor.deviceId;
                ArrayList<LBSimpleData> points = doorSensorPoints.get(sensorId);
                if (points == null) {
                    points = this.database.loadDataPoints(this.track.trackNumber, sensorId);
                    doorSensorPoints.put(sensorId, points);
                }
                if (points.size() > 0) {
                    int section = getSectionNumber(sensor, doorIndex);
                    StringBuilder labelLine = new StringBuilder();
                    StringHelper.appendSection(this, 2131886423, labelLine, "", section);
                    buffer.append(DeviceUtils.padRight(labelLine.append(":").toString(), 20) + sensor.name + "");
                    StringBuilder idLine = new StringBuilder();
                    StringHelper.appendSection(this, 2131886439, idLine, "", section);
                    buffer.append(DeviceUtils.padRight(idLine.append(":").toString(), 20) + LBDevice.getDeviceId(sensorId) + "");
                    if (Locale.getDefault().getCountry().equals("")) {
                        if (this.track.type == 1) {
                            StringBuilder doorLine = new StringBuilder();
                            StringHelper.appendLabel(StringHelper.appendResource(this, 2131886316, new StringBuilder(), ":"), plain, false, 20, doorLine);
                            buffer.append(doorLine.append(sensor.alarm.door).append(getString(2131886479)).append("")
                                    .toString());
                        }
                    } else if (this.track.type == 1) {
                        buffer.append(getString(2131886317,
                                StringHelper.newBuilder("         ").append(sensor.alarm.door).append(getString(2131886479)).toString()) + "");
                    }
                    buffer.append(DeviceUtils.padRight(getString(2131886537) + ":", 20) + DeviceUtils.formatValue(this.database.getDoorCount(this.track.trackNumber, sensorId), this) + "");
                    doorIndex++;
                }
            }
            // Header for the alert section. The dashed separator is left out only in plain mode on
            // a printer that is not USB.
            buffer.append(DeviceUtils.formatText(StringHelper.newBuilder("").append(getString(2131886119)).append(" [").append("")
                    .append("").append(getString(2131886153)).append(", - ").append(getString(2131886234))
                    .append("").append(plain && !DeviceUtils.isUsbPrinter() ? "" : "--------------------------------").toString(), plain, false)
                    + "");
            int alertIndex = 1;
            boolean anyAlert = false;
            // Alert events are written only at crossings: belowLow and aboveHigh remember whether
            // the previous reading was already out of range. For example, with low 2 the readings
            // 3, 1, 0, 4 write "< 2" at the 1 and "> 2" at the 4. The sensor name is written once,
            // before its first event. alertIndex advances for every sensor, including those
            // without data, unlike index above.
            for (LBDevice sensor : sensors) {
                int sensorId = sensor.deviceId;
                ArrayList<LBSimpleData> points = sensorPoints.get(sensorId);
                if (points == null) {
                    points = this.database.loadDataPoints(this.track.trackNumber, sensorId);
                    sensorPoints.put(sensorId, points);
                }
                if (points.size() > 0) {
                    Alarm range = sensor.alarm;
                    float low = range.low;
                    float high = range.high;
                    boolean printed = false;
                    boolean belowLow = false;
                    boolean firstWrite = true;
                    boolean aboveHigh = false;
                    for (LBSimpleData point : points) {
                        // A reading equal to a limit counts as out of range (<= low, >= high), the
                        // same rule minutesOutOfRange uses for its totals.
                        if (!belowLow && point.temperature <= low) {
                            if (firstWrite) {
                                buffer.append(StringHelper.newBuilder("").append(sensor.name).toString());
                                firstWrite = false;
                            }
                            String line = "" + getSectionNumber(sensor, alertIndex) + " < " + low + " " + eventFormat.format(point.timestamp);
                            buffer.append(line + "");
                            printed = true;
                            belowLow = true;
                            anyAlert = true;
                        } else if (belowLow && point.temperature > low) {
                            if (firstWrite) {
                                buffer.append(StringHelper.newBuilder("").append(sensor.name).toString());
                                firstWrite = false;
                            }
                            String line = "" + getSectionNumber(sensor, alertIndex) + " > " + low + " " + eventFormat.format(point.timestamp);
                            buffer.append(line + "");
                            belowLow = false;
                            printed = true;
                            anyAlert = true;
                        }
                        if (!aboveHigh && point.temperature >= high) {
                            if (firstWrite) {
                                buffer.append(StringHelper.newBuilder("").append(sensor.name).toString());
                                firstWrite = false;
                            }
                            String line = "" + getSectionNumber(sensor, alertIndex) + " > " + high + " " + eventFormat.format(point.timestamp);
                            buffer.append(line + "");
                            printed = true;
                            aboveHigh = true;
                        } else if (aboveHigh && point.temperature < high) {
                            if (firstWrite) {
                                buffer.append(StringHelper.newBuilder("").append(sensor.name).toString());
                                firstWrite = false;
                            }
                            String line = "" + getSectionNumber(sensor, alertIndex) + " < " + high + " " + eventFormat.format(point.timestamp);
                            buffer.append(line + "");
                            printed = true;
                            aboveHigh = false;
                        } else {
                            continue;
                        }
                        anyAlert = true;
                    }
                    if (printed) {
                        buffer.append("");
                    }
                }
                alertIndex++;
            }
            // With no crossing for any sensor, one resource line stands in the alert section.
            if (!anyAlert) {
                buffer.append(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886428, new StringBuilder(), ""), plain, false) + "");
            }
            buffer.append(DeviceUtils.formatText(StringHelper.newBuilder("").append(getString(2131886453)).append("").append(getString(2131886441))
                    .append(", - ").append(getString(2131886176)).append("")
                    .toString(), plain, false) + "");
            // Door events come from the dedicated door sensors when there are any, otherwise from
            // the temperature sensors' own points. buildRows makes the same choice.
            ArrayList<LBDevice> doorList;
            HashMap<Integer, ArrayList<LBSimpleData>> doorMap;
            if (doorSensors.size() > 0) {
                doorList = doorSensors;
                doorMap = doorSensorPoints;
            } else {
                doorList = sensors;
                doorMap = sensorPoints;
            }
            boolean anyDoor = false;
            int doorPosition = 0;
            for (LBDevice sensor : doorList) {
                ArrayList<LBSimpleData> points = doorMap.get(sensor.deviceId);
                doorPosition++;
                int total;
                boolean open;
                if (points.size() > 0) {
                    LBSimpleData first = points.get(0);
                    // Only a type 2 device, or one whose first point has device type 5, is scanned
                    // for door events; any other sensor contributes nothing and leaves open false.
                    if (sensor.deviceType == 2 || first.deviceType == 5) {
                        int count = points.size();
                        total = 0;
                        open = false;
                        boolean firstWrite = true;
                        // Door values form episodes. A positive value opens one with total set to
                        // that value, later positive values add to it, and a zero closes it and
                        // prints the total. For example, door values 2, 3, 0 open with total 2,
                        // add 3 to reach 5, then close and print 5. The first test does not fire
                        // on the opening reading because open is still false there.
                        for (int k = 0; k < count; k++) {
                            LBSimpleData point = points.get(k);
                            float amount = point.door;
                            if (amount > 0.0F && open) {
                                total = (int) (total + amount);
                            }
                            if (amount > 0.0F && !open) {
                                if (firstWrite) {
                                    buffer.append(StringHelper.newBuilder("").append(sensor.name).toString());
                                    firstWrite = false;
                                }
                                total = (int) point.door;
                                String line = "" + getSectionNumber(sensor, doorPosition) + " " + eventFormat.format(point.timestamp);
                                buffer.append(line + "");
                                anyDoor = true;
                                open = true;
                            } else if (amount == 0.0F && open) {
                                if (firstWrite) {
                                    buffer.append(StringHelper.newBuilder("").append(sensor.name).toString());
                                    firstWrite = false;
                                }
                                String line = "" + getSectionNumber(sensor, doorPosition) + " " + eventFormat.format(point.timestamp);
                                buffer.append(line + "");
                                buffer.append("  " + getString(2131886538) + ": " + DeviceUtils.formatValue(total, this) + "");
                                open = false;
                            }
                        }
                    } else {
                        open = false;
                        total = 0;
                    }
                } else {
                    open = false;
                    total = 0;
                }
                // An episode still open at the last reading prints its running total without a
                // closing time.
                if (open) {
                    buffer.append(StringHelper.newBuilder("  ").append(getString(2131886538)).append(": ").append(DeviceUtils.formatValue(total, this))
                            .append("").toString());
                }
            }
            // With no door episode for any sensor, one resource line stands in the door section.
            if (!anyDoor) {
                buffer.append(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886430, new StringBuilder(), ""), plain, false) + "");
            }
            buffer.append(StringHelper.newBuilder("").append(getString(2131886454)).append(" [").append("")
                    .append("").toString() + "");
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            buffer.append(StringHelper.appendResource(this, 2131886210, new StringBuilder(), "") + "");
            String lastDay = null;
            int size = temperatureTimes.size();
            int row;
            // Walks the sorted timestamps in steps of rowStep. A date line is written only when
            // the day changes from the previous printed row, so each day heads its group of times.
            for (row = 0; row < size; row += rowStep) {
                Long time = temperatureTimes.get(row);
                String day = dayFormat.format(time);
                if (lastDay == null || lastDay.compareTo(day) != 0) {
                    buffer.append(day + "");
                    lastDay = day;
                }
                String[] values = temperatureRows.get(time);
                // Each line is the time followed by the four columns; each column value is
                // preceded by padLeft called with that value and a width of 5 for the first column
                // and 7 for the rest, with "    -" in columns that had no reading at that time.
                String line = timeFormat.format(new Date(time)) + " " + DeviceUtils.padLeft(values[0], 5) + values[0] + DeviceUtils.padLeft(values[1], 7)
                        + values[1] + DeviceUtils.padLeft(values[2], 7) + values[2] + DeviceUtils.padLeft(values[3], 7) + values[3];
                buffer.append(line + "");
            }
            // After the loop row is at least size, so whenever rowStep is above 1 the last sorted
            // row is written again here, making the table end at the final timestamp.
            if (rowStep > 1 && row > temperatureTimes.size() - 1) {
                ArrayList<Long> times = temperatureTimes;
                Long time = times.get(times.size() - 1);
                String day = dayFormat.format(time);
                if (lastDay == null || lastDay.compareTo(day) != 0) {
                    buffer.append(day + "");
                }
                String[] values = temperatureRows.get(time);
                String line = timeFormat.format(new Date(time)) + " " + DeviceUtils.padLeft(values[0], 5) + values[0] + DeviceUtils.padLeft(values[1], 7)
                        + values[1] + DeviceUtils.padLeft(values[2], 7) + values[2] + DeviceUtils.padLeft(values[3], 7) + values[3];
                buffer.append(line + "");
            }
        }
        buffer.append(StringHelper.newBuilder("{br}{br}{center}").append(getString(2131886211)).append(":{br}{center}")
                .append(eventFormat.format(new Date())).append("").toString());
        buffer.append("{center}.............................{br}{center}" + getString(2131886516) + "");
        buffer.append(String.format("{center}<<< %s >>>{br}{br}", getString(2131886298)));
        // The stream is reset and its code page set before the text goes out. The probe at the top
        // decides between the encoded and unencoded tagged-text call; feedPaper advances the paper
        // and flush pushes the buffered output.
        stream.reset();
        stream.setCodePage(4);
        if (encoding != null) {
            stream.printTaggedTextEncoded(buffer.toString(), encoding);
        } else {
            stream.printTaggedText(buffer.toString());
        }
        stream.feedPaper(110);
        stream.flush();
    }

    /**
     * Logs the message, then hands it to a LogOnUiRunnable on the UI thread, so it can be called
     * from the printing thread.
     */
    public static void logOnUiThread(ReportActivity activity, String message) {
        Log.d("PrinterDPP-250", message);
        activity.runOnUiThread(new LogOnUiRunnable(activity, message));
    }

    /**
     * Flattens per-sensor readings into rows keyed by timestamp, each with four column strings.
     * For example, a section 1 sensor reading 4.5 and a section 3 sensor reading 6.0, both at time
     * T, give the row {"4.5", "    -", "6.0", "    -"}. Door rows follow the same layout. The
     * sorted key lists are rebuilt at the end, so callers read temperatureTimes and doorTimes only
     * after this returns.
     */
    public final void buildRows() {
        temperatureRows.clear();
        doorRows.clear();
        int count = sensors.size();
        boolean hasDoorSensors;
        if (doorSensors.size() > 0) {
            hasDoorSensors = true;
        } else {
            hasDoorSensors = false;
        }
        int position = 0;
        while (position < count) {
            LBDevice sensor = sensors.get(position);
            int sensorId = sensor.deviceId;
            position++;
            // The column is the section number minus one, so the four slots hold sections 1 to 4.
            // position is incremented first, so the fallback for devices of type below 3 is the
            // 1-based list position.
            int column = getSectionNumber(sensor, position) - 1;
            ArrayList<LBSimpleData> points = sensorPoints.get(sensorId);
            if (points == null) {
                points = database.loadDataPoints(track.trackNumber, sensorId);
                sensorPoints.put(sensorId, points);
            }
            int pointCount = points.size();
            for (int k = 0; k < pointCount; k++) {
                LBSimpleData point = points.get(k);
                String[] row = temperatureRows.get(point.timestamp);
                // The first reading at a timestamp creates the row with "    -" in all four
                // columns. Later sensors with the same timestamp fill their own column in the same
                // row, and the exports strip those spaces.
                if (row == null) {
                    row = new String[4];
                    for (int j = 0; j < 4; j++) {
                        row[j] = "    -";
                    }
                    temperatureRows.put(point.timestamp, row);
                }
                row[column] = StringHelper.newBuilder("").append(point.temperature).toString();
                // Without dedicated door sensors, door columns are filled from the temperature
                // sensors' points of type 2 or 5; a point of any other type still creates its door
                // row but leaves the placeholder.
                if (!hasDoorSensors) {
                    String[] doorRow = doorRows.get(point.timestamp);
                    if (doorRow == null) {
                        doorRow = new String[4];
                        for (int j = 0; j < 4; j++) {
                            doorRow[j] = "    -";
                        }
                        doorRows.put(point.timestamp, doorRow);
                    }
                    int type = point.deviceType;
                    if (type == 2 || type == 5) {
                        doorRow[column] = StringHelper.newBuilder("").append((int) point.door).toString();
                    }
                }
            }
        }
        // Dedicated door sensors fill doorRows from their own cache, doorSensorPoints, numbered by
        // their position among door sensors.
        if (hasDoorSensors) {
            int doorCount = doorSensors.size();
            int doorPosition = 0;
            while (doorPosition < doorCount) {
                LBDevice sensor = doorSensors.get(doorPosition);
                int sensorId = sensor.deviceId;
                doorPosition++;
                int column = getSectionNumber(sensor, doorPosition) - 1;
                ArrayList<LBSimpleData> points = doorSensorPoints.get(sensorId);
                if (points == null) {
                    points = database.loadDataPoints(track.trackNumber, sensorId);
                    doorSensorPoints.put(sensorId, points);
                }
                int pointCount = points.size();
                for (int k = 0; k < pointCount; k++) {
                    LBSimpleData point = points.get(k);
                    String[] doorRow = doorRows.get(point.timestamp);
                    if (doorRow == null) {
                        doorRow = new String[4];
                        for (int j = 0; j < 4; j++) {
                            doorRow[j] = "    -";
                        }
                        doorRows.put(point.timestamp, doorRow);
                    }
                    int type = point.deviceType;
                    if (type == 2 || type == 5) {
                        doorRow[column] = StringHelper.newBuilder("").append((int) point.door).toString();
                    }
                }
            }
        }
        // Both key lists are fresh sorted copies; writing to the maps afterwards does not update
        // them until buildRows runs again.
        temperatureTimes = sortedKeys(temperatureRows);
        doorTimes = sortedKeys(doorRows);
    }

    /**
     * Total minutes a sensor spent at or beyond its alarm limits, with the low and high intervals
     * counted separately and added together. For example, with low 2, readings 5 at 0 ms, 1 at
     * 60,000 ms and 3 at 240,000 ms give 180,000 ms below the limit, which is 3 minutes. The
     * sensor's points are loaded into sensorPoints on first use. A sensor with no points returns
     * 0.
     */
    public final long minutesOutOfRange(LBDevice sensor, TrackDatabase db) {
        ArrayList<LBSimpleData> points = sensorPoints.get(sensor.deviceId);
        if (points == null) {
            points = db.loadDataPoints(this.track.trackNumber, sensor.deviceId);
            sensorPoints.put(sensor.deviceId, points);
        }
        int size = points.size();
        long outside = 0L;
        if (size > 0) {
            Alarm range = sensor.alarm;
            float low = range.low;
            float high = range.high;
            Iterator<LBSimpleData> iterator = points.iterator();
            long lowStart = 0L;
            long highStart = 0L;
            boolean belowLow = false;
            boolean aboveHigh = false;
            while (iterator.hasNext()) {
                LBSimpleData point = iterator.next();
                // An excursion opens at the first reading at or past a limit and closes at the
                // first reading back inside. A reading exactly on the limit opens one, which
                // matches the alert-event tests in the report writers.
                if (!belowLow && point.temperature <= low) {
                    lowStart = point.timestamp;
                    belowLow = true;
                } else if (belowLow && point.temperature > low) {
                    outside += point.timestamp - lowStart;
                    belowLow = false;
                }
                if (!aboveHigh && point.temperature >= high) {
                    highStart = point.timestamp;
                    aboveHigh = true;
                } else if (aboveHigh && point.temperature < high) {
                    // The same sum as the low-limit branch above; a reading can close a low
                    // interval and open a high one at the same time, and each is tracked on its
                    // own flag.
                    outside = point.timestamp - highStart + outside;
                    aboveHigh = false;
                }
            }
            LBTrack current = this.track;
            long end = current.stopTime;
            // An excursion still open after the last reading runs to the stop time, or to
            // lastTimestamp for a track that has not been stopped.
            if (end == current.startTime) {
                end = current.lastTimestamp;
            }
            if (belowLow) {
                outside += end - lowStart;
            }
            if (aboveHigh) {
                outside += end - highStart;
            }
            // Milliseconds become whole minutes by integer division, so 179,999 ms gives 2.
            return outside / 1000L / 60L;
        }
        return outside;
    }

    /**
     * Devices of type 3 or more carry their section in the deviceId: millions plus one, with 4
     * subtracted above 4. For example, deviceId 5,123,456 gives 5 + 1 = 6, then 2; deviceId
     * 2,000,001 gives 3. Other types return the caller's position-based fallback. The result falls
     * in 1 to 4 while deviceId / 1000000 is at most 7.
     */
    public final int getSectionNumber(LBDevice sensor, int fallback) {
        if (sensor.deviceType >= 3) {
            int section = sensor.deviceId / 1000000 + 1;
            return section > 4 ? section - 4 : section;
        }
        return fallback;
    }

    public final ArrayList<Long> sortedKeys(HashMap<Long, String[]> map) {
        ArrayList<Long> list = new ArrayList<>();
        for (Long key : map.keySet()) {
            list.add(key);
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Opens the selected printer. With useBuiltinPrinter it picks the on-device canvas printer,
     * then the USB writer, then the serial writer, in that order. Otherwise it builds a
     * BluetoothService that reports to bluetoothHandler and, when an address was saved, starts a
     * connection. Any exception on the Bluetooth path is caught and discarded.
     */
    public final void connectPrinter() {
        if (useBuiltinPrinter) {
            if (DeviceUtils.isBuiltinPrinter()) {
                builtinPrinter = new printer();
                printer.Open();
            } else if (DeviceUtils.isUsbPrinter()) {
                usbPrinter = new UsbPrinterWriter(printerHandler);
                usbPrinter.tryOpen();
                // Powers the printer through HdxUtil after the USB writer is opened, then blocks
                // the calling thread for 1.5 s before returning.
                HdxUtil.SwitchSerialFunction(0);
                HdxUtil.SetPrinterPower(1);
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                serialPrinter = new SerialPrinterWriter(printerHandler);
                serialPrinter.tryOpen();
            }
        } else {
            try {
                BluetoothService service = new BluetoothService(bluetoothHandler);
                bluetoothService = service;
                boolean available;
                // The adapter is read while holding the service's monitor, the same lock finish
                // and connectToDevice take on the service.
                synchronized (service) {
                    available = service.adapter != null;
                }
                if (!available) {
                    Toast.makeText(this, getString(2131886160), Toast.LENGTH_LONG).show();
                } else {
                    String address = ReportActivity.btAddress;
                    // Connects only when an address was saved. The stored name then picks
                    // connectBluetooth, which passes the address and default adapter to a
                    // ConnectRunnable on a new thread without showing a progress dialog, or
                    // connectToDevice, which connects through bluetoothService and reports on
                    // bluetoothHandler.
                    if (address != null && address.length() > 0) {
                        if (TextUtils.equals(btName.toLowerCase(), "")) {
                            connectBluetooth(ReportActivity.btAddress, false);
                        } else {
                            connectToDevice();
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Builds the stream stack used by writeProtocolReport over an already opened input and output
     * pair. In protocol mode output goes through a ProtocolOutput constructed with 1 and wrapped
     * in a ProtocolReader and ProtocolWriter; otherwise the EscPosStream reads from a
     * ProtocolInputStream and writes to the raw output. Both paths end with a PrinterListener
     * attached.
     */
    public void initPrinter(InputStream input, OutputStream output) {
        Log.d("PrinterDPP-250", "Initialize printer...");
        protocolStream = new ProtocolStream(input, output);
        if (protocolStream.protocolMode) {
            Log.d("PrinterDPP-250", "Protocol mode is enabled");
            ProtocolStream stream = protocolStream;
            stream.listener = new ProtocolStream.ProtocolListener() {};
            // protocolMode is checked again on the same object before the inner ProtocolOutput is
            // created, and the throw stops channel creation on a stream without protocol mode.
            if (!stream.protocolMode) {
                throw new IllegalAccessError("Protocol mode is not supported");
            }
            ProtocolStream.ProtocolOutput channel = this.protocolChannel = stream.new ProtocolOutput(1, null);
            ProtocolReader reader = new ProtocolReader(channel);
            ProtocolWriter writer = new ProtocolWriter(this.protocolChannel);
            escPos = new EscPosStream(reader, writer);
        } else {
            Log.d("PrinterDPP-250", "Protocol mode is disabled");
            ProtocolStream stream = protocolStream;
            // The input and output wrappers are created once and stored on the stream, so a second
            // call reuses them; the output defaults to the raw stream itself.
            if (stream.protocolInput == null) {
                stream.protocolInput = new ProtocolInputStream(stream);
            }
            InputStream protocolInput = stream.protocolInput;
            if (stream.protocolOutput == null) {
                stream.protocolOutput = stream.rawOutput;
            }
            OutputStream protocolOutput = stream.protocolOutput;
            escPos = new EscPosStream(protocolInput, protocolOutput);
        }
        escPos.listener = new PrinterListener(this);
    }

    /**
     * False when the device has no Bluetooth adapter as well as when the adapter is switched off.
     */
    public final boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Prints the report line by line on the current printer and runs on PrintReportTask's
     * background thread, where printText's sleeps pace the output. narrow is true only for the
     * serial path (see PrintReportTask); it removes the dashed separators, adds extra paper feed
     * at the end and, when the charset probe succeeds, selects plain text. The section order
     * matches writeProtocolReport.
     */
    public final void printReport(boolean narrow) {
        // The same name comparison connectPrinter uses sends this print to the protocol path,
        // which builds its own report, and skips everything below.
        if (TextUtils.equals(btName != null ? btName.toLowerCase() : null, "")) {
            startProtocolPrint();
            return;
        }
        showPrintError = false;
        // The same step rule as writeProtocolReport: about 50 printed rows, for example 120 rows
        // gives a step of 3, with every row kept for reportDetail 0, for option 1 or when there
        // are no rows.
        int rowStep = (int) Math.ceil(temperatureRows.size() / 50.0F);
        int detail = reportDetail;
        if (detail == 0 || detail == 1 && printOption == 1 || rowStep < 1) {
            rowStep = 1;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("", Locale.getDefault());
        LBTrack current = this.track;
        long end = current.stopTime;
        long start = current.startTime;
        long duration = end - start == 0L ? (current.lastTimestamp - start) / 1000L / 60L : (end - start) / 1000L / 60L;
        long maxOutOfRange = 0L;
        for (LBDevice sensor : sensors) {
            long minutes = minutesOutOfRange(sensor, this.database);
            if (maxOutOfRange < minutes) {
                maxOutOfRange = minutes;
            }
        }
        String encoding = "";
        try {
            "".getBytes("");
        } catch (Exception e) {
            encoding = null;
        }
        // Plain text is forced when the charset probe fails; otherwise it follows narrow.
        boolean plain;
        if (encoding == null) {
            plain = true;
        } else {
            plain = narrow;
        }
        String unit;
        if (narrow) {
            unit = "";
        } else {
            unit = "";
        }
        // Each block sets printer state first: reset, size 2 and centered (1) for the title, then
        // size 1 and left (0) for the body. On the on-device printer these only change
        // builtinTextSize and builtinAlignment.
        resetPrinter();
        setTextSize(2);
        setAlignment(1);
        printLine(String.format("", DeviceUtils.formatText(getString(2131886464).toUpperCase(), plain, false)));
        setTextSize(1);
        setAlignment(0);
        float max = this.database.maxTemperature(this.track.trackNumber);
        float min = this.database.minTemperature(this.track.trackNumber);
        float avg = this.database.avgTemperature(this.track.trackNumber);
        // A min equal to Float.MAX_VALUE marks no data; the average is then given the same marker,
        // so max, min and average each print the no-data resource text.
        float shownAvg = min == Float.MAX_VALUE ? Float.MAX_VALUE : avg;
        printLine(narrow ? "" : "");
        printLine(DeviceUtils.padRight(getString(2131886459) + ":", 20) + dateFormat.format(new Date()));
        printLine(DeviceUtils.padRight(DeviceUtils.formatText("", plain, false), 20) + timeFormat.format(new Date()));
        printLine(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886307, new StringBuilder(), ":"), plain, false), 20) + license.getQuantity());
        printLine(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886552, new StringBuilder(), ":"), plain, false), 20) + DeviceUtils.getDeviceLabel(this));
        StringBuilder ssidLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886519, new StringBuilder(), ":"), plain, false, 20, ssidLine);
        printLine(ssidLine.append(this.database.getTrackSsid(this.track)).toString());
        StringBuilder carIdLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886165, new StringBuilder(), ":"), plain, false, 20, carIdLine);
        printLine(carIdLine.append(this.track.userCarId).toString());
        StringBuilder trackIdLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886550, new StringBuilder(), ":"), plain, false, 20, trackIdLine);
        printLine(trackIdLine.append(this.track.userTrackId).toString());
        printLine(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886159, new StringBuilder(), ":"), plain, false), 20)
                + dateFormat.format(new Date(this.track.startTime)));
        printLine(DeviceUtils.padRight(DeviceUtils.formatText("", plain, false), 20) + timeFormat.format(new Date(this.track.startTime)));
        StringBuilder stopLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886239, new StringBuilder(), ":"), plain, false, 20, stopLine);
        LBTrack stopped = this.track;
        printLine(stopLine.append(stopped.startTime == stopped.stopTime ? getString(2131886279)
                : dateFormat.format(new Date(this.track.stopTime)) + DeviceUtils.padRight("\n", 21) + timeFormat.format(new Date(this.track.stopTime))).toString());
        printLine(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886456, new StringBuilder(), ":"), plain, false), 20) + duration + "min.");
        StringBuilder countLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886217, new StringBuilder(), ":"), plain, false, 20, countLine);
        printLine(countLine.append(sensors.size()).toString());
        StringBuilder maxLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886345, new StringBuilder(), ":"), plain, false, 20, maxLine);
        printLine(maxLine.append(max == Float.MAX_VALUE ? getString(2131886429) : max + unit).toString());
        StringBuilder minLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886387, new StringBuilder(), ":"), plain, false, 20, minLine);
        printLine(minLine.append(min == Float.MAX_VALUE ? getString(2131886429) : min + unit).toString());
        StringBuilder avgLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886154, new StringBuilder(), ":"), plain, false, 20, avgLine);
        printLine(avgLine.append(shownAvg == Float.MAX_VALUE ? getString(2131886429) : shownAvg + unit).toString());
        LBTrack limits = this.track;
        float lowLimit = limits.tempAlarmLow * 1.0F;
        float highLimit = limits.tempAlarmHigh * 1.0F;
        int doorLimit = limits.doorAlarm;
        // The default locale's country picks padded label columns or format-string resources.
        // Track type 0 prints its single set of alarm limits here; type 1 prints limits per
        // sensor.
        if (Locale.getDefault().getCountry().equals("")) {
            if (this.track.type == 0) {
                printLine(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886311, new StringBuilder(), ":"), plain, false), 20) + lowLimit + unit);
                printLine(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886313, new StringBuilder(), ":"), plain, false), 20) + highLimit + unit);
                printLine(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886316, new StringBuilder(), ":"), plain, false), 20) + doorLimit
                        + getString(2131886479));
            }
            printLine(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886548, new StringBuilder(), ":"), plain, false), 20) + maxOutOfRange + "min.");
        } else {
            if (this.track.type == 0) {
                printLine(getString(2131886312, "      " + lowLimit + unit));
                printLine(getString(2131886314, "      " + highLimit + unit));
                printLine(getString(2131886317, "         " + doorLimit + getString(2131886479)));
            }
            printLine(getString(2131886549, "             " + maxOutOfRange + "min."));
        }
        StringBuilder doorCountLine = new StringBuilder();
        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886537, new StringBuilder(), ":"), plain, false, 20, doorCountLine);
        printLine(doorCountLine.append(DeviceUtils.formatValue(this.database.getDoorCountForTrack(this.track.trackNumber), this)).toString());
        SimpleDateFormat eventFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        printLine(StringHelper.newBuilder("\n").append(DeviceUtils.formatText(getString(2131886517), plain, false)).append("\n")
                .append(narrow ? "" : "--------------------------------").toString());
        // index counts only sensors with data and is the section fallback for devices of type
        // below 3; type 2 devices get a sectionPrefix suffix, other types three spaces.
        int index = 1;
        for (LBDevice sensor : sensors) {
            int sensorId = sensor.deviceId;
            ArrayList<LBSimpleData> points = sensorPoints.get(sensorId);
            if (points == null) {
                points = this.database.loadDataPoints(this.track.trackNumber, sensorId);
                sensorPoints.put(sensorId, points);
            }
            if (points.size() > 0) {
                String suffix;
                if (sensor.deviceType == 2) {
                    suffix = StringHelper.sectionPrefix("", index);
                } else {
                    suffix = "   ";
                }
                int section = getSectionNumber(sensor, index);
                StringBuilder labelLine = new StringBuilder();
                StringHelper.appendSection(this, 2131886423, labelLine, "", section);
                printLine(DeviceUtils.padRight(labelLine.append(suffix).append(":").toString(), 20) + sensor.name);
                StringBuilder idLine = new StringBuilder();
                StringHelper.appendSection(this, 2131886439, idLine, "", section);
                printLine(DeviceUtils.padRight(idLine.append(suffix).append(":").toString(), 20) + LBDevice.getDeviceId(sensorId));
                if (Locale.getDefault().getCountry().equals("")) {
                    if (this.track.type == 1) {
                        StringBuilder lowLine = new StringBuilder();
                        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886311, new StringBuilder(), ":"), plain, false, 20, lowLine);
                        printLine(lowLine.append(sensor.alarm.low).append(unit).toString());
                        StringBuilder highLine = new StringBuilder();
                        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886313, new StringBuilder(), ":"), plain, false, 20, highLine);
                        printLine(highLine.append(sensor.alarm.high).append(unit).toString());
                        // Devices of type 3 or more get no door limit line; they take their
                        // section from the deviceId.
                        if (sensor.deviceType < 3) {
                            StringBuilder doorLine = new StringBuilder();
                            StringHelper.appendLabel(StringHelper.appendResource(this, 2131886316, new StringBuilder(), ":"), plain, false, 20, doorLine);
                            printLine(doorLine.append(sensor.alarm.door).append(getString(2131886479)).toString());
                        }
                    }
                } else if (this.track.type == 1) {
                    printLine(getString(2131886312, StringHelper.newBuilder("      ").append(sensor.alarm.low).append(unit).toString()));
                    printLine(getString(2131886314, StringHelper.newBuilder("      ").append(sensor.alarm.high).append(unit).toString()));
                    if (sensor.deviceType < 3) {
                        printLine(getString(2131886317,
                                StringHelper.newBuilder("         ").append(sensor.alarm.door).append(getString(2131886479)).toString()));
                    }
                }
                printLine(DeviceUtils.padRight(getString(2131886344) + ":", 20) + this.database.maxTemperatureForDevice(this.track.trackNumber, sensorId) + unit);
                printLine(DeviceUtils.padRight(getString(2131886386) + ":", 20) + this.database.minTemperatureForDevice(this.track.trackNumber, sensorId) + unit);
                printLine(DeviceUtils.padRight(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886154, new StringBuilder(), ": "), plain, false), 20)
                        + this.database.avgTemperatureForDevice(this.track.trackNumber, sensorId) + unit);
                printLine(DeviceUtils.padRight(getString(2131886534) + ":", 20) + minutesOutOfRange(sensor, this.database) + "min.");
                // Type 2 prints its door count followed by a line break, other types below 3 print
                // only a line break, and types 3 and above print an empty line.
                int kind = sensor.deviceType;
                if (kind < 3) {
                    printLine(kind == 2 ? DeviceUtils.padRight(getString(2131886537) + ":", 20)
                            + DeviceUtils.formatValue(this.database.getDoorCount(this.track.trackNumber, sensorId), this) + "\n"
                            : "\n");
                } else {
                    printLine("");
                }
                // Alignment is set back to left after each block so the next block starts in the
                // same state.
                setAlignment(0);
                index++;
            }
        }
        // Door-sensor blocks print in every report here, numbered by doorIndex among door sensors
        // that have data, with the door limit for type 1 tracks and the door count.
        int doorIndex = 1;
        for (LBDevice sensor : doorSensors) {
            int sensorId = sensor.deviceId;
            ArrayList<LBSimpleData> points = doorSensorPoints.get(sensorId);
            if (points == null) {
                points = this.database.loadDataPoints(this.track.trackNumber, sensorId);
                doorSensorPoints.put(sensorId, points);
            }
            if (points.size() > 0) {
                int section = getSectionNumber(sensor, doorIndex);
                StringBuilder labelLine = new StringBuilder();
                StringHelper.appendSection(this, 2131886423, labelLine, "", section);
                printLine(DeviceUtils.padRight(labelLine.append(":").toString(), 20) + sensor.name);
                StringBuilder idLine = new StringBuilder();
                StringHelper.appendSection(this, 2131886439, idLine, "", section);
                printLine(DeviceUtils.padRight(idLine.append(":").toString(), 20) + LBDevice.getDeviceId(sensorId));
                if (Locale.getDefault().getCountry().equals("")) {
                    if (this.track.type == 1) {
                        StringBuilder doorLine = new StringBuilder();
                        StringHelper.appendLabel(StringHelper.appendResource(this, 2131886316, new StringBuilder(), ":"), plain, false, 20, doorLine);
                        printLine(doorLine.append(sensor.alarm.door).append(getString(2131886479)).toString());
                    }
                } else if (this.track.type == 1) {
                    printLine(getString(2131886317, StringHelper.newBuilder("         ").append(sensor.alarm.door).append(getString(2131886479)).toString()));
                }
                printLine(DeviceUtils.padRight(getString(2131886537) + ":", 20)
                        + DeviceUtils.formatValue(this.database.getDoorCount(this.track.trackNumber, sensorId), this) + "\n");
                setAlignment(0);
                doorIndex++;
            }
        }
        // The detailed part: alert events, door events and the reading table, each with a header
        // line.
        if (reportDetail == 1) {
            setTextSize(1);
            printLine(DeviceUtils.formatText(new StringBuilder().append("\n").append(getString(2131886119)).append(" [").append(unit)
                    .append("]\n+ ").append(getString(2131886153)).append(", - ").append(getString(2131886234))
                    .append("\n").append(narrow && !DeviceUtils.isUsbPrinter() ? "" : "--------------------------------").toString(), plain, false));
            int alertIndex = 1;
            boolean anyAlert = false;
            // Only crossings are printed: belowLow and aboveHigh remember whether the previous
            // reading was already out of range. For example, with high 8 the readings 7, 9, 10, 6
            // print "> 8" at the 9 and "< 8" at the 6. The sensor name heads its first event, and
            // alertIndex advances for every sensor, including those without data.
            for (LBDevice sensor : sensors) {
                int sensorId = sensor.deviceId;
                ArrayList<LBSimpleData> points = sensorPoints.get(sensorId);
                if (points == null) {
                    points = this.database.loadDataPoints(this.track.trackNumber, sensorId);
                    sensorPoints.put(sensorId, points);
                }
                if (points.size() > 0) {
                    Alarm range = sensor.alarm;
                    float low = range.low;
                    float high = range.high;
                    boolean printed = false;
                    boolean belowLow = false;
                    boolean firstWrite = true;
                    boolean aboveHigh = false;
                    for (LBSimpleData point : points) {
                        // A reading equal to a limit counts as out of range, matching
                        // minutesOutOfRange. Unlike writeProtocolReport, every branch here sets
                        // anyAlert itself.
                        if (!belowLow && point.temperature <= low) {
                            if (firstWrite) {
                                printText(DeviceUtils.formatText(StringHelper.newBuilder("\n").append(sensor.name).toString(), plain, false), 70);
                                firstWrite = false;
                            }
                            printText("" + getSectionNumber(sensor, alertIndex) + " < " + low + " " + eventFormat.format(point.timestamp), 70);
                            printed = true;
                            belowLow = true;
                            anyAlert = true;
                        } else if (belowLow && point.temperature > low) {
                            if (firstWrite) {
                                printText(DeviceUtils.formatText(StringHelper.newBuilder("\n").append(sensor.name).toString(), plain, false), 70);
                                firstWrite = false;
                            }
                            printText("" + getSectionNumber(sensor, alertIndex) + " > " + low + " " + eventFormat.format(point.timestamp), 70);
                            printed = true;
                            belowLow = false;
                            anyAlert = true;
                        }
                        if (!aboveHigh && point.temperature >= high) {
                            if (firstWrite) {
                                printText(DeviceUtils.formatText(StringHelper.newBuilder("\n").append(sensor.name).toString(), plain, false), 70);
                                firstWrite = false;
                            }
                            printText("" + getSectionNumber(sensor, alertIndex) + " > " + high + " " + eventFormat.format(point.timestamp), 70);
                            printed = true;
                            aboveHigh = true;
                            anyAlert = true;
                        } else if (aboveHigh && point.temperature < high) {
                            if (firstWrite) {
                                printText(DeviceUtils.formatText(StringHelper.newBuilder("\n").append(sensor.name).toString(), plain, false), 70);
                                firstWrite = false;
                            }
                            printText("" + getSectionNumber(sensor, alertIndex) + " < " + high + " " + eventFormat.format(point.timestamp), 70);
                            printed = true;
                            aboveHigh = false;
                            anyAlert = true;
                        }
                    }
                    // A sensor that printed events is followed by a spacer line.
                    if (printed) {
                        printLine(" ");
                    }
                }
                alertIndex++;
            }
            if (!anyAlert) {
                printLine(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886428, new StringBuilder(), "\n"), plain, false));
            }
            setTextSize(1);
            printLine(DeviceUtils.formatText(new StringBuilder().append("\n").append(getString(2131886453)).append("\n+ ")
                    .append(getString(2131886441)).append(", - ").append(getString(2131886176)).append("\n")
                    .append(narrow && !DeviceUtils.isUsbPrinter() ? "" : "--------------------------------").toString(), plain, false));
            // Door events come from the dedicated door sensors when any exist, otherwise from the
            // temperature sensors' points, the same choice buildRows makes for doorRows.
            ArrayList<LBDevice> doorList;
            HashMap<Integer, ArrayList<LBSimpleData>> doorMap;
            if (doorSensors.size() > 0) {
                doorList = doorSensors;
                doorMap = doorSensorPoints;
            } else {
                doorList = sensors;
                doorMap = sensorPoints;
            }
            boolean anyDoor = false;
            int doorPosition = 0;
            for (LBDevice sensor : doorList) {
                ArrayList<LBSimpleData> points = doorMap.get(sensor.deviceId);
                doorPosition++;
                int total;
                boolean open;
                if (points.size() > 0) {
                    LBSimpleData first = points.get(0);
                    // Only a type 2 device, or one whose first point has device type 5, is
                    // scanned. An episode opens at a positive door value with total set to it,
                    // adds later positive values and closes at zero, printing the total: values 1,
                    // 4, 0 print 5.
                    if (sensor.deviceType == 2 || first.deviceType == 5) {
                        int count = points.size();
                        total = 0;
                        open = false;
                        boolean firstWrite = true;
                        for (int k = 0; k < count; k++) {
                            LBSimpleData point = points.get(k);
                            float amount = point.door;
                            if (amount > 0.0F && open) {
                                total = (int) (total + amount);
                            }
                            if (amount > 0.0F && !open) {
                                if (firstWrite) {
                                    printText(DeviceUtils.formatText(StringHelper.newBuilder("\n").append(sensor.name).toString(), plain, false), 70);
                                    firstWrite = false;
                                }
                                total = (int) point.door;
                                printText("" + getSectionNumber(sensor, doorPosition) + " " + eventFormat.format(point.timestamp), 70);
                                anyDoor = true;
                                open = true;
                            } else if (amount == 0.0F && open) {
                                if (firstWrite) {
                                    printText(DeviceUtils.formatText(StringHelper.newBuilder("\n").append(sensor.name).toString(), plain, false), 70);
                                    firstWrite = false;
                                }
                                printText("" + getSectionNumber(sensor, doorPosition) + " " + eventFormat.format(point.timestamp), 70);
                                printText("  " + getString(2131886538) + ": " + DeviceUtils.formatValue(total, this), 70);
                                open = false;
                            }
                        }
                    } else {
                        total = 0;
                        open = false;
                    }
                } else {
                    total = 0;
                    open = false;
                }
                // An episode still open at the last reading prints its running total with no
                // closing time.
                if (open) {
                    printLine(StringHelper.newBuilder("  ").append(getString(2131886538)).append(": ").append(DeviceUtils.formatValue(total, this)).append("")
                            .toString());
                }
            }
            if (!anyDoor) {
                printLine(DeviceUtils.formatText(StringHelper.appendResource(this, 2131886430, new StringBuilder(), "\n"), plain, false));
            }
            printLine(StringHelper.newBuilder("\n").append(getString(2131886454)).append(" [").append(unit).append("]\n")
                    .append(narrow ? "" : "--------------------------------").toString());
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            printLine(getString(2131886210) + "");
            String lastDay = null;
            int size = temperatureTimes.size();
            int row;
            // Walks the sorted timestamps in rowStep steps, printing a date line only when the day
            // changes from the previous printed row.
            for (row = 0; row < size; row += rowStep) {
                Long time = temperatureTimes.get(row);
                String day = dayFormat.format(time);
                if (lastDay == null || lastDay.compareTo(day) != 0) {
                    printText(day, 70);
                    lastDay = day;
                }
                String[] values = temperatureRows.get(time);
                printText(timeFormat.format(new Date(time)) + " " + DeviceUtils.padLeft(values[0], 5) + values[0] + DeviceUtils.padLeft(values[1], 7) + values[1]
                        + DeviceUtils.padLeft(values[2], 7) + values[2] + DeviceUtils.padLeft(values[3], 7) + values[3], 70);
            }
            // After the loop row is at least size, so whenever rowStep is above 1 the last sorted
            // row is printed again here and the table ends at the final timestamp.
            if (rowStep > 1 && row > temperatureTimes.size() - 1) {
                ArrayList<Long> times = temperatureTimes;
                Long time = times.get(times.size() - 1);
                String day = dayFormat.format(time);
                if (lastDay == null || lastDay.compareTo(day) != 0) {
                    printText(day, 70);
                }
                String[] values = temperatureRows.get(time);
                printText(timeFormat.format(new Date(time)) + " " + DeviceUtils.padLeft(values[0], 5) + values[0] + DeviceUtils.padLeft(values[1], 7) + values[1]
                        + DeviceUtils.padLeft(values[2], 7) + values[2] + DeviceUtils.padLeft(values[3], 7) + values[3], 70);
            }
        }
        setTextSize(1);
        setAlignment(1);
        printLine("\n\n" + getString(2131886211) + ":\n" + eventFormat.format(new Date()) + "\n\n");
        printLine("" + getString(2131886516) + "\n\n");
        printLine(String.format("", getString(2131886298)));
        // Extra paper feed depends on the printer: six line breaks for the narrow serial path, two
        // for USB and four for the on-device printer, each added on top of the footer.
        if (narrow) {
            printLine("\n\n\n\n\n\n");
        }
        if (DeviceUtils.isUsbPrinter()) {
            printLine("\n\n");
        }
        if (DeviceUtils.isBuiltinPrinter()) {
            printLine("\n\n\n\n");
        }
    }

    /**
     * All report lines go through printText with a 70 ms pause after each on wired printers.
     */
    public final void printLine(String text) {
        printText(text, 70);
    }

    /**
     * Sends one piece of text to whichever printer is active and does nothing once printFailed is
     * set. The on-device printer draws the text, USB and serial writers queue encoded bytes and
     * then sleep for pause milliseconds, and Bluetooth sends the text with a trailing line break
     * through sendBytes.
     */
    public final void printText(String text, int pause) {
        if (printFailed) {
            return;
        }
        String encoding = null;
        if (useBuiltinPrinter) {
            if (DeviceUtils.isBuiltinPrinter()) {
                // The built-in printer takes bitmaps: each line is rendered and sent as an image.
                for (String line : text.replace("\n\n", "\n \n ").split("\n")) {
                    // Doubled line breaks are rewritten before splitting so blank lines keep a
                    // space and still print. Each line gets its own canvas at the current
                    // builtinTextSize and builtinAlignment.
                    this.builtinPrinter.initCanvas(builtinTextSize);
                    this.builtinPrinter.drawText(line, builtinTextSize, builtinAlignment, true);
                    this.builtinPrinter.printCanvas();
                }
                return;
            }
            if (DeviceUtils.isUsbPrinter()) {
                UsbPrinterWriter writer = this.usbPrinter;
                // The text is encoded with the probed charset, falling back to the platform
                // default when the name is rejected, and queued on the writer; the queue is
                // emptied by the writer's own thread.
                String line = StringHelper.joinPath(text, "\n");
                byte[] bytes;
                try {
                    bytes = line.getBytes("");
                } catch (UnsupportedEncodingException e) {
                    bytes = line.getBytes();
                }
                writer.addCommand(bytes);
            } else {
                SerialPrinterWriter writer = this.serialPrinter;
                String line = StringHelper.joinPath(text, "\n");
                byte[] bytes;
                try {
                    bytes = line.getBytes("");
                } catch (UnsupportedEncodingException e) {
                    bytes = line.getBytes();
                }
                writer.addCommand(bytes);
            }
            // The sleep paces queued writes for USB and serial printers only; the on-device and
            // Bluetooth paths return without it.
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        // encoding stays null unless the charset probe succeeds, and then the platform default
        // charset is used for the Bluetooth bytes.
        try {
            "".getBytes("");
            encoding = "";
        } catch (Exception e) {}
        try {
            if (encoding == null) {
                sendBytes((text + "\n").getBytes());
            } else {
                sendBytes((text + "\n").getBytes(encoding));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a detailed report with no option chosen yet, rebuilds the rows and, past 50 rows, posts
     * the options dialog after 300 ms. PrintReportTask starts here in every case, including when
     * the dialog was posted; answering the dialog calls this method again with printOption set,
     * which then skips straight to a new PrintReportTask.
     */
    public final void startPrintTask() {
        if (reportDetail == 1 && printOption == -1) {
            buildRows();
            if (temperatureRows.size() > 50) {
                new Handler().postDelayed(this::showOptionsDialog, 300L);
            }
        }
        new PrintReportTask().execute();
    }

    /**
     * Posts a ShowReportProgressTask for this activity on the UI handler instead of starting
     * PrintReportTask.
     */
    public final void startProtocolPrint() {
        uiHandler.post(new ShowReportProgressTask(this));
    }

    /**
     * Lowest output step for raw bytes. It is skipped after a failure and skipped on the on-device
     * printer, which only takes drawn text. With useBuiltinPrinter the USB or serial writer is
     * created and opened on first use, so the first write works even if connectPrinter did not
     * run; otherwise the bytes go to bluetoothService and any exception is caught and discarded.
     */
    public final void sendBytes(byte[] bytes) {
        if (printFailed) {
            return;
        }
        if (DeviceUtils.isBuiltinPrinter()) {
            return;
        }
        if (useBuiltinPrinter) {
            if (DeviceUtils.isUsbPrinter()) {
                UsbPrinterWriter writer = this.usbPrinter;
                if (writer != null) {
                    writer.addCommand(bytes);
                } else {
                    (this.usbPrinter = new UsbPrinterWriter(printerHandler)).tryOpen();
                    this.usbPrinter.addCommand(bytes);
                }
            } else {
                SerialPrinterWriter writer = this.serialPrinter;
                if (writer != null) {
                    writer.addCommand(bytes);
                } else {
                    (this.serialPrinter = new SerialPrinterWriter(printerHandler)).tryOpen();
                    this.serialPrinter.addCommand(bytes);
                }
            }
        } else {
            try {
                bluetoothService.write(bytes);
            } catch (Exception e) {}
        }
    }

    /**
     * Sends an empty byte array as the reset step; on wired printers a 50 ms pause follows, except
     * for USB, which returns right after the send.
     */
    public final void resetPrinter() {
        if (printFailed) {
            return;
        }
        if (DeviceUtils.isBuiltinPrinter()) {
            return;
        }
        if (useBuiltinPrinter && DeviceUtils.isUsbPrinter()) {
            sendBytes(new byte[]{});
            return;
        }
        sendBytes(new byte[]{});
        if (useBuiltinPrinter) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On the on-device printer only 0 (left) and 1 (centered) change the stored alignment and any
     * other value leaves it as it was. Elsewhere it sends the ESC/POS alignment command ESC a n,
     * followed by a 50 ms pause on wired printers.
     */
    public final void setAlignment(int alignment) {
        if (printFailed) {
            return;
        }
        if (DeviceUtils.isBuiltinPrinter()) {
            if (alignment == 0) {
                builtinAlignment = printer.Alignment.Left;
            }
            if (alignment == 1) {
                builtinAlignment = printer.Alignment.Centering;
            }
            return;
        }
        sendBytes(new byte[]{27, 97, (byte) alignment});
        if (useBuiltinPrinter) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On the on-device printer size 1 gives height 20 and any other size 24. Elsewhere it sends
     * the ESC/POS print-mode command ESC ! n: size 0 sends 1, size 1 sends 0, size 2 sends 16
     * (double height), and any other size leaves the array's default 0.
     */
    public final void setTextSize(int size) {
        if (printFailed) {
            return;
        }
        if (DeviceUtils.isBuiltinPrinter()) {
            if (size == 1) {
                builtinTextSize = 20;
            } else {
                builtinTextSize = 24;
            }
            return;
        }
        // Bytes 0 and 1 are the ESC ! prefix; byte 2 is set by the size branches below.
        byte[] command = new byte[3];
        command[0] = 27;
        command[1] = 33;
        if (size != 0) {
            if (size != 1) {
                if (size == 2) {
                    command[2] = 16;
                }
            } else {
                command[2] = 0;
            }
        } else {
            command[2] = 1;
        }
        sendBytes(command);
        if (useBuiltinPrinter) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks whether to print every reading row or a stepped table. The chosen index is stored in
     * printOption before anything else. Index 1 (every row) first shows a confirmation message and
     * prints only from its confirm button; any other index prints at once. In both cases
     * startPrintTask runs with printOption no longer -1, so it skips the row rebuild and the
     * dialog.
     */
    public final void showOptionsDialog() {
        new ChoiceDialog(new DialogCallback() {
            @Override
            public void onSelected(int index) {
                ReportActivity activity = ReportActivity.this;
                activity.printOption = index;
                if (index == 1) {
                    new MessageDialog(new DialogCallback() {
                        @Override
                        public void onDismiss() {}

                        @Override
                        public void onSelected(int index) {}

                        @Override
                        public void onConfirm() {
                            ReportActivity.this.startPrintTask();
                        }

                        @Override
                        public void onCancel() {}
                    }, ReportActivity.this.getString(2131886139), ReportActivity.this.getString(2131886164),
                            ReportActivity.this.getString(2131886449))
                            .show(ReportActivity.this.getFragmentManager(), "MessageDialog");
                } else {
                    activity.startPrintTask();
                }
            }

            @Override
            public void onDismiss() {}

            @Override
            public void onConfirm() {}

            @Override
            public void onCancel() {}
        }, getString(2131886172), getString(2131886164), new String[]{getString(2131886465), getString(2131886466)},
                null).show(getFragmentManager(), "Dialog");
    }

    /**
     * The dialog is built once and reused on later calls; bluetoothHandler dismisses it when a
     * connection succeeds or is lost.
     */
    public final void showConnectingDialog() {
        if (connectingDialog == null) {
            (connectingDialog = new ProgressDialog(this)).setMessage(getString(2131886203));
        }
        connectingDialog.show();
    }

    /**
     * Releases the printer when the activity is left. Under the service's monitor the Bluetooth
     * service is set to state 0 and its connect, connected and accept threads are cancelled and
     * cleared, then the reference is dropped. The wired writers are stopped by interrupting their
     * write threads, and the USB printer is powered off. onDestroy later closes the socket-based
     * stream stack separately.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
        BluetoothService service = this.bluetoothService;
        if (service != null) {
            synchronized (service) {
                Log.d("BluetoothService", "stop");
                service.setState(0);
                BluetoothService.ConnectThread connectThread = service.connectThread;
                if (connectThread != null) {
                    connectThread.cancel();
                    service.connectThread = null;
                }
                BluetoothService.ConnectedThread connectedThread = service.connectedThread;
                if (connectedThread != null) {
                    connectedThread.cancel();
                    service.connectedThread = null;
                }
                BluetoothService.AcceptThread acceptThread = service.acceptThread;
                if (acceptThread != null) {
                    acceptThread.cancel();
                    service.acceptThread = null;
                }
            }
            this.bluetoothService = null;
        }
        if (DeviceUtils.isUsbPrinter()) {
            UsbPrinterWriter writer = this.usbPrinter;
            if (writer != null) {
                // The shared USB session is closed before the writer thread is interrupted, and
                // printer power is switched off only after the writer has been dropped.
                UsbDeviceManager.instance.session.close();
                if (writer.writeThread != null) {
                    writer.writeThread.interrupt();
                    writer.writeThread = null;
                }
                this.usbPrinter = null;
                if (DeviceUtils.isUsbPrinter()) {
                    HdxUtil.SetPrinterPower(0);
                }
            }
        } else {
            SerialPrinterWriter writer = this.serialPrinter;
            if (writer != null) {
                if (writer.writeThread != null) {
                    writer.writeThread.interrupt();
                    writer.writeThread = null;
                }
                this.serialPrinter = null;
            }
        }
    }

    /**
     * Sets up the screen and printer. It reads the printer choice and saved Bluetooth address and
     * name, takes the track from the intent extra "track", loads its active devices and moves type
     * 5 devices into doorSensors. It wires the buttons, starts LoadReportTask and either connects
     * now or switches Bluetooth on and leaves the connection to bluetoothStateReceiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131558434);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
        loadingDialog = new ProgressDialog(this);
        license = new License(this);
        SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
        // The preference defaults to true and is read only when the device reports such a printer;
        // otherwise useBuiltinPrinter keeps false and Bluetooth is used.
        if (DeviceUtils.hasBuildinPrinter()) {
            useBuiltinPrinter = prefs.getBoolean("buildinPrinter", true);
        }
        btAddress = prefs.getString("btAddress", null);
        btName = prefs.getString("btName", null);
        track = getIntent().getParcelableExtra("track");
        database = new TrackDatabase(this);
        sensors = database.loadActiveDevices(track);
        doorSensors = new ArrayList<>();
        int count = sensors.size();
        for (int i = 0; i < count; i++) {
            LBDevice sensor = sensors.get(i);
            if (sensor.deviceType == 5) {
                doorSensors.add(sensor);
            }
        }
        // Removing the door sensors leaves sensors with temperature devices only, so the report
        // loops over the two lists separately.
        sensors.removeAll(doorSensors);
        reportLayout = (LinearLayout) findViewById(2131362134);
        headerLayout = (LinearLayout) findViewById(2131362133);
        chartsLayout = (LinearLayout) findViewById(2131362131);
        findViewById(2131361912).setOnClickListener(new SaveReportClickListener(this));
        findViewById(2131361914).setOnClickListener(new SendReportClickListener(this));
        findViewById(2131361909).setOnClickListener(new ReportClickListener(this));
        // LoadReportTask starts before any connection attempt; its background step waits up to
        // five seconds for Bluetooth before loading data.
        new LoadReportTask().execute();
        if (useBuiltinPrinter) {
            connectPrinter();
        } else if (isBluetoothEnabled()) {
            connectPrinter();
        } else {
            // When Bluetooth is off the adapter is asked to turn on; the STATE_ON broadcast then
            // reaches bluetoothStateReceiver, which calls connectPrinter.
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter != null && !defaultAdapter.isEnabled()) {
                defaultAdapter.enable();
            }
        }
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(bluetoothStateReceiver, filter);
        findViewById(2131362088).setOnClickListener(new ImageButtonClickListener(this));
    }

    /**
     * Dismisses the loading dialog if LoadReportTask has not already done so, switches the
     * Bluetooth adapter off if it is on, closes the database, closes the stream stack and socket
     * through disconnect, and unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressDialog dialog = loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
            loadingDialog = null;
        }
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null && defaultAdapter.isEnabled()) {
            defaultAdapter.disable();
        }
        database.close();
        disconnect();
        unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    /**
     * Like startPrintTask, but a detailed report with more than 50 rows shows only the options
     * dialog and does not print yet; the print starts from the dialog's answer. bluetoothHandler
     * uses this path once a connection is made.
     */
    public final void prepareAndPrint() {
        if (reportDetail == 1 && printOption == -1) {
            buildRows();
            if (temperatureRows.size() > 50) {
                new Handler().postDelayed(this::showOptionsDialog, 300L);
            } else {
                startPrintTask();
            }
        } else {
            startPrintTask();
        }
    }

    /**
     * Closes the stream stack first, then the Bluetooth socket. The field is cleared before the
     * close, so a second call finds null and does nothing. The nested lock is the same monitor and
     * is simply re-entered.
     */
    public final void disconnect() {
        synchronized (this) {
            closeStreams();
            synchronized (this) {
                BluetoothSocket socket = this.bluetoothSocket;
                this.bluetoothSocket = null;
                if (socket != null) {
                    Log.d("PrinterDPP-250", "Close Bluetooth socket");
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Stores a closed error on each stream before closing its input and output, then does the same
     * for the protocol stream's raw input and output. IOExceptions on close are caught and
     * discarded so every close is attempted.
     */
    public final synchronized void closeStreams() {
        EscPosStream stream = this.escPos;
        if (stream != null) {
            synchronized (stream) {
                stream.closeError = new IOException("The object is closed");
                try {
                    InputStream input = stream.input;
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {}
                try {
                    OutputStream output = stream.output;
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {}
            }
        }
        ProtocolStream protocol = protocolStream;
        if (protocol != null) {
            synchronized (protocol) {
                protocol.closeError = new IOException("The object is closed");
                try {
                    protocol.rawInput.close();
                } catch (IOException e) {}
                try {
                    protocol.rawOutput.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Looks up the remote device for the saved address under the service's monitor and asks
     * bluetoothService to connect; the result arrives on bluetoothHandler. Any exception,
     * including when no service or adapter exists, is caught and discarded.
     */
    public final void connectToDevice() {
        try {
            BluetoothService service = this.bluetoothService;
            String address = ReportActivity.btAddress;
            BluetoothDevice remoteDevice;
            synchronized (service) {
                remoteDevice = service.adapter.getRemoteDevice(address);
            }
            this.bluetoothService.connect(remoteDevice);
        } catch (Exception e) {}
    }

    /**
     * Builds a report card for a door sensor by inflating the chart card layout with its chart
     * hidden, then adding name, id, the door limit for type 1 tracks, and the door count. Devices
     * of type 2 or 5 get a sectionPrefix suffix built from the section number.
     */
    public final View createSectionView(TrackDatabase db, LBTrack track, LBDevice sensor, int index) {
        View view = View.inflate(this, 2131558563, null);
        view.findViewById(2131362478).setVisibility(View.GONE);
        LinearLayout infoLayout = (LinearLayout) view.findViewById(2131362132);
        int sensorId = sensor.deviceId;
        int section = getSectionNumber(sensor, index);
        int kind = sensor.deviceType;
        String suffix;
        if (kind != 2 && kind != 5) {
            suffix = "";
        } else {
            suffix = StringHelper.sectionPrefix("", section);
        }
        infoLayout.addView(createRowView(StringHelper.appendResource(this, 2131886423, new StringBuilder(), suffix), sensor.name));
        infoLayout.addView(createRowView(StringHelper.appendResource(this, 2131886439, new StringBuilder(), suffix),
                StringHelper.newBuilder("").append(LBDevice.getDeviceId(sensorId)).toString()));
        if (track.type == 1) {
            String doorLabel = getString(2131886315);
            StringBuilder builder = StringHelper.newBuilder("");
            StringHelper.addFormattedRow(Locale.getDefault(), "", new Object[]{sensor.alarm.door, getString(2131886479)}, builder, this, doorLabel,
                    infoLayout);
        }
        infoLayout.addView(createRowView(getString(2131886536),
                StringHelper.newBuilder("").append(DeviceUtils.formatValue(db.getDoorCount(track.trackNumber, sensorId), this)).toString()));
        return view;
    }

    /**
     * Inflates one label and value row; the caller adds it to a layout.
     */
    public final View createRowView(String label, String value) {
        View view = View.inflate(this, 2131558564, null);
        TextView labelView = (TextView) view.findViewById(2131362425);
        TextView valueView = (TextView) view.findViewById(2131362424);
        labelView.setText(label);
        valueView.setText(value);
        return view;
    }

    /**
     * Logs at warning level, then hands the message to a WarningOnUiRunnable on the UI thread.
     */
    public final void logWarning(String message) {
        Log.w("PrinterDPP-250", message);
        runOnUiThread(new WarningOnUiRunnable(this, message));
    }

    /**
     * Prepares a non-cancellable progress dialog and shows it only when showProgress is set. The
     * connection runs in a ConnectRunnable on a new thread, which receives the dialog and the
     * flag.
     */
    public final void connectBluetooth(String address, boolean showProgress) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(2131886203));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        if (showProgress) {
            progressDialog.show();
        }
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        new Thread(new ConnectRunnable(this, address, defaultAdapter, progressDialog, showProgress)).start();
    }

    /**
     * Writes the report as a semicolon-separated file in the app's temp directory, with the same
     * sections as the printed report. Decimal points become commas and the reading and door tables
     * include every row, with no stepping. It calls buildRows first, so the row tables reflect the
     * current caches. Any exception returns null.
     */
    public final File exportCsv(LBTrack track, TrackDatabase db) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String fileName = StringHelper.newBuilder("raport_").append(track.trackNumber).append(".csv").toString();
        File dir = new File(getFilesDir(), "temp");
        // Creates the temp directory if needed. Only one level is created, which is enough because
        // getFilesDir already exists.
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(getFilesDir(), StringHelper.joinPath("temp/", fileName));
        // A file is reused only for a finished track, and only if written after it finished.
        if (file.exists() && file.length() > 100L && track.startTime != track.stopTime && file.lastModified() > track.stopTime) {
            return file;
        }
        buildRows();
        try {
            FileOutputStream stream = new FileOutputStream(file);
            // The file is written in Windows-1250, so text outside that charset cannot be
            // represented in it.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, "Windows-1250"));
            writer.write(getString(2131886157) + ";\n");
            writer.write(getString(2131886212) + ";" + format.format(new Date()) + "\n");
            writer.write(getString(2131886307) + ";" + license.getQuantity() + "\n");
            writer.write(getString(2131886552) + ";" + DeviceUtils.getDeviceLabel(this) + "\n");
            writer.write(getString(2131886519) + ";\"" + db.getTrackSsid(track) + "\"\n");
            writer.write(getString(2131886165) + ";\"" + track.userCarId + "\"\n");
            writer.write(getString(2131886550) + ";\"" + track.userTrackId + "\"\n");
            writer.write(getString(2131886159) + ";" + format.format(new Date(track.startTime)) + "\n");
            writer.write(new StringBuilder().append(getString(2131886239)).append(";")
                    .append(track.startTime == track.stopTime ? getString(2131886279) : format.format(new Date(track.stopTime)))
                    .append("\n").toString());
            // Duration in whole minutes, running to lastTimestamp for a track whose stopTime
            // equals startTime; for example 2,700,000 ms gives 45.
            long end = track.stopTime;
            long start = track.startTime;
            long duration = end - start == 0L ? (track.lastTimestamp - start) / 1000L / 60L : (end - start) / 1000L / 60L;
            long maxOutOfRange = 0L;
            for (LBDevice sensor : sensors) {
                long minutes = minutesOutOfRange(sensor, db);
                if (maxOutOfRange < minutes) {
                    maxOutOfRange = minutes;
                }
            }
            writer.write(getString(2131886236) + " [min.];" + duration + "\n");
            writer.write(getString(2131886217) + ";" + sensors.size() + "\n");
            float max = db.maxTemperature(track.trackNumber);
            // The decimal point becomes a comma in every number written, for example 4.5 becomes
            // "4,5". A max of Float.MAX_VALUE writes the no-data text instead.
            String maxText = ("" + max).replace(".", ",");
            writer.write(new StringBuilder().append(getString(2131886344)).append("")
                    .append(max == Float.MAX_VALUE ? getString(2131886429) : maxText).append("\n").toString());
            float min = db.minTemperature(track.trackNumber);
            String minText = ("" + min).replace(".", ",");
            writer.write(new StringBuilder().append(getString(2131886386)).append("")
                    .append(min == Float.MAX_VALUE ? getString(2131886429) : minText).append("\n").toString());
            float avg = db.avgTemperature(track.trackNumber);
            // A min of Float.MAX_VALUE marks no data, and the average is given the same marker so
            // it too writes the no-data text.
            if (min == Float.MAX_VALUE) {
                avg = Float.MAX_VALUE;
            }
            float lowLimit = track.tempAlarmLow;
            float highLimit = track.tempAlarmHigh;
            int doorLimit = track.doorAlarm;
            String avgText = ("" + avg).replace(".", ",");
            writer.write(new StringBuilder().append(getString(2131886154)).append("")
                    .append(avg == Float.MAX_VALUE ? getString(2131886429) : avgText).append("\n").toString());
            String lowLimitText = ("" + lowLimit).replace(".", ",");
            // Track type 0 writes its single set of alarm limits here; type 1 writes limits per
            // sensor below.
            if (track.type == 0) {
                writer.write(getString(2131886311) + "" + lowLimitText + "\n");
                String highLimitText = ("" + highLimit).replace(".", ",");
                writer.write(getString(2131886313) + "" + highLimitText + "\n");
                writer.write(getString(2131886315) + " [" + getString(2131886479) + "];" + doorLimit + "\n");
            }
            writer.write(getString(2131886547) + " [min.];" + maxOutOfRange + "\n");
            writer.write(getString(2131886536) + " [" + getString(2131886479) + "];" + db.getDoorCountForTrack(track.trackNumber) + "\n");
            writer.write("\n\n" + getString(2131886517) + "\n");
            Iterator<LBDevice> iterator = sensors.iterator();
            int index = 1;
            while (iterator.hasNext()) {
                LBDevice sensor = iterator.next();
                int sensorId = sensor.deviceId;
                ArrayList<LBSimpleData> points = sensorPoints.get(sensorId);
                if (points == null) {
                    points = db.loadDataPoints(track.trackNumber, sensorId);
                    sensorPoints.put(sensorId, points);
                }
                if (points.size() > 0) {
                    String deviceMax = ("" + db.maxTemperatureForDevice(track.trackNumber, sensorId)).replace(".", ",");
                    String deviceMin = ("" + db.minTemperatureForDevice(track.trackNumber, sensorId)).replace(".", ",");
                    String deviceAvg = ("" + db.avgTemperatureForDevice(track.trackNumber, sensorId)).replace(".", ",");
                    int kind = sensor.deviceType;
                    String suffix;
                    if (kind != 2 && kind != 5) {
                        suffix = "";
                    } else {
                        // Devices of type 2 or 5 get their list position appended after the
                        // section number; for example section 1 at position 2 gives "12".
                        suffix = "" + index;
                    }
                    int section = getSectionNumber(sensor, index);
                    writer.write(getString(2131886423) + "" + section + suffix + ";" + sensor.name + "\n" + getString(2131886439)
                            + "" + section + suffix + ";" + LBDevice.getDeviceId(sensorId) + "\n");
                    if (track.type == 1) {
                        String lowText = ("" + sensor.alarm.low).replace(".", ",");
                        writer.write(getString(2131886311) + "" + lowText + "\n");
                        String highText = ("" + sensor.alarm.high).replace(".", ",");
                        writer.write(getString(2131886313) + "" + highText + "\n");
                        writer.write(getString(2131886315) + " [" + getString(2131886479) + "];" + sensor.alarm.door + "\n");
                    }
                    StringBuilder builder = new StringBuilder().append(getString(2131886344)).append("")
                            .append(deviceMax).append("\n").append(getString(2131886386)).append("").append(deviceMin)
                            .append("\n").append(getString(2131886154)).append("").append(deviceAvg)
                            .append("\n").append(getString(2131886534)).append(" [min.];").append(minutesOutOfRange(sensor, db))
                            .append("\n");
                    writer.write(builder.append(kind != 2 && kind != 5 ? "\n"
                            : getString(2131886536) + " [" + getString(2131886479) + "];" + db.getDoorCount(track.trackNumber, sensorId)
                            + "\n\n").toString());
                    index++;
                }
            }
            // Door sensors continue the index from the temperature sensors, so a
            // devices-of-type-below-3 fallback would follow on from their numbering.
            for (LBDevice sensor : doorSensors) {
                int sensorId = sensor.deviceId;
                ArrayList<LBSimpleData> points = doorSensorPoints.get(sensorId);
                if (points == null) {
                    points = db.loadDataPoints(track.trackNumber, sensorId);
                    doorSensorPoints.put(sensorId, points);
                }
                if (points.size() > 0) {
                    int section = getSectionNumber(sensor, index);
                    writer.write(getString(2131886423) + "" + section + ";" + sensor.name + "\n" + getString(2131886439)
                            + "" + section + ";" + LBDevice.getDeviceId(sensorId) + "\n");
                    if (track.type == 1) {
                        writer.write(getString(2131886315) + " [" + getString(2131886479) + "];" + sensor.alarm.door + "\n");
                    }
                    writer.write(getString(2131886536) + " [" + getString(2131886479) + "];" + db.getDoorCount(track.trackNumber, sensorId)
                            + "\n\n");
                    index++;
                }
            }
            writer.write("\n");
            writer.write(getString(2131886119) + "\n+ " + getString(2131886153) + ", - " + getString(2131886234)
                    + "\n" + getString(2131886521) + ";" + getString(2131886210) + "\n");
            int alertIndex = 1;
            boolean anyAlert = false;
            // Only crossings are written: belowLow and aboveHigh remember whether the previous
            // reading was out of range, and limits count as out of range (<= low, >= high). For
            // example, with low 2 the readings 3, 1, 4 write "< 2" at the 1 and "> 2" at the 4.
            // Only the label part has its decimal point replaced, before the time is appended.
            for (LBDevice sensor : sensors) {
                int sensorId = sensor.deviceId;
                ArrayList<LBSimpleData> points = sensorPoints.get(sensorId);
                if (points == null) {
                    points = db.loadDataPoints(track.trackNumber, sensorId);
                    sensorPoints.put(sensorId, points);
                }
                if (points.size() > 0) {
                    Alarm range = sensor.alarm;
                    float low = range.low;
                    float high = range.high;
                    boolean belowLow = false;
                    boolean firstWrite = true;
                    boolean aboveHigh = false;
                    for (LBSimpleData point : points) {
                        if (!belowLow && point.temperature <= low) {
                            if (firstWrite) {
                                writer.write("\n" + sensor.name + "\n");
                                firstWrite = false;
                            }
                            writer.write(("" + getSectionNumber(sensor, alertIndex) + " < " + low + "").replace(".", ",")
                                    + format.format(point.timestamp) + "\n");
                            belowLow = true;
                            anyAlert = true;
                        } else if (belowLow && point.temperature > low) {
                            if (firstWrite) {
                                writer.write("\n" + sensor.name + "\n");
                                firstWrite = false;
                            }
                            writer.write(("" + getSectionNumber(sensor, alertIndex) + " > " + low + "").replace(".", ",")
                                    + format.format(point.timestamp) + "\n");
                            belowLow = false;
                            anyAlert = true;
                        }
                        if (!aboveHigh && point.temperature >= high) {
                            if (firstWrite) {
                                writer.write("\n" + sensor.name + "\n");
                                firstWrite = false;
                            }
                            writer.write(("" + getSectionNumber(sensor, alertIndex) + " > " + high + "").replace(".", ",")
                                    + format.format(point.timestamp) + "\n");
                            aboveHigh = true;
                        } else if (aboveHigh && point.temperature < high) {
                            if (firstWrite) {
                                writer.write("\n" + sensor.name + "\n");
                                firstWrite = false;
                            }
                            writer.write(("" + getSectionNumber(sensor, alertIndex) + " < " + high + "").replace(".", ",")
                                    + format.format(point.timestamp) + "\n");
                            aboveHigh = false;
                        } else {
                            continue;
                        }
                        anyAlert = true;
                    }
                }
                alertIndex++;
            }
            if (!anyAlert) {
                writer.write(getString(2131886428) + "\n");
            }
            writer.write("\n" + getString(2131886453) + "\n+ " + getString(2131886441) + ", - "
                    + getString(2131886176) + "\n" + getString(2131886521) + ";" + getString(2131886210) + ";"
                    + getString(2131886535) + "[" + getString(2131886479) + "");
            ArrayList<LBDevice> doorList;
            HashMap<Integer, ArrayList<LBSimpleData>> doorMap;
            if (doorSensors.size() > 0) {
                doorList = doorSensors;
                doorMap = doorSensorPoints;
            } else {
                doorList = sensors;
                doorMap = sensorPoints;
            }
            Iterator<LBDevice> doorIterator = doorList.iterator();
            boolean anyDoor = false;
            int doorPosition = 0;
            while (doorIterator.hasNext()) {
                LBDevice sensor = doorIterator.next();
                ArrayList<LBSimpleData> points = doorMap.get(sensor.deviceId);
                doorPosition++;
                boolean open;
                int total;
                if (points.size() > 0) {
                    int kind = sensor.deviceType;
                    // Only devices of type 2 or 5 are scanned here, checked on the device itself
                    // rather than on its first point as in the printed reports. Episodes open at a
                    // positive door value and close at zero, writing the summed total: values 2,
                    // 3, 0 write a total of 5.
                    if (kind == 2 || kind == 5) {
                        int count = points.size();
                        open = false;
                        boolean firstWrite = true;
                        total = 0;
                        for (int k = 0; k < count; k++) {
                            LBSimpleData point = points.get(k);
                            float amount = point.door;
                            if (amount > 0.0F && open) {
                                total = (int) (total + amount);
                            }
                            if (amount > 0.0F && !open) {
                                if (firstWrite) {
                                    writer.write("\n" + sensor.name + "\n");
                                    firstWrite = false;
                                }
                                total = (int) point.door;
                                String section = "" + getSectionNumber(sensor, doorPosition) + ";";
                                writer.write(section + format.format(point.timestamp) + "\n");
                                anyDoor = true;
                                open = true;
                            } else if (amount == 0.0F && open) {
                                if (firstWrite) {
                                    writer.write("\n" + sensor.name + "\n");
                                    firstWrite = false;
                                }
                                String section = "" + getSectionNumber(sensor, doorPosition) + ";";
                                writer.write(section + format.format(point.timestamp) + ";" + total + "\n");
                                open = false;
                            }
                        }
                    } else {
                        open = false;
                        total = 0;
                    }
                } else {
                    open = false;
                    total = 0;
                }
                // An episode still open at the last reading writes its total in the third column
                // with the first two empty.
                if (open) {
                    writer.write(";;" + total + "\n");
                }
            }
            if (!anyDoor) {
                writer.write(getString(2131886430) + "\n");
            }
            writer.write("\n");
            writer.write("\n" + getString(2131886454) + "\n");
            writer.write(getString(2131886210) + "");
            // The reading table writes every sorted row. Spaces are removed, so the "    -"
            // placeholder becomes "-", and decimal points become commas.
            int rowCount = temperatureTimes.size();
            for (int row = 0; row < rowCount; row++) {
                Long time = temperatureTimes.get(row);
                String[] values = temperatureRows.get(time);
                writer.write((format.format(new Date(time)) + ";" + values[0].replace(" ", "") + ";"
                        + values[1].replace(" ", "") + ";" + values[2].replace(" ", "") + ";" + values[3].replace(" ", "")
                        + "\n").replace(".", ","));
            }
            writer.write("\n");
            writer.write(getString(2131886210) + "");
            int doorRowCount = doorTimes.size();
            for (int row = 0; row < doorRowCount; row++) {
                Long time = doorTimes.get(row);
                String[] values = doorRows.get(time);
                writer.write((format.format(new Date(time)) + ";" + values[0].replace(" ", "") + ";"
                        + values[1].replace(" ", "") + ";" + values[2].replace(" ", "") + ";" + values[3].replace(" ", "")
                        + "\n").replace(".", ","));
            }
            writer.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the report onto A4 pages of 595 by 842 points and saves it in the temp directory,
     * reusing a cached file under the same rule as exportCsv. y falls as the page goes down: rows
     * descend in 16-point steps, and after the header the layout tracks a distance from the top
     * edge (offset, alertY, doorY, rowY), breaking to a new page when too little room is left.
     * Each page finally gets a page number and a footer line. Returns null when the save reports
     * false or throws.
     */
    public final File exportPdf() {
        String fileName = StringHelper.newBuilder("raport_").append(this.track.trackNumber).append(".pdf").toString();
        File dir = new File(getFilesDir(), "temp");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(getFilesDir(), StringHelper.joinPath("temp/", fileName));
        // A file is reused only for a finished track, and only if written after it finished.
        if (file.exists() && file.length() > 100L && track.startTime != track.stopTime && file.lastModified() > track.stopTime) {
            return file;
        }
        buildRows();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        LBTrack current = this.track;
        long end = current.stopTime;
        long start = current.startTime;
        long duration = end - start == 0L ? (current.lastTimestamp - start) / 1000L / 60L : (end - start) / 1000L / 60L;
        long maxOutOfRange = 0L;
        for (LBDevice sensor : sensors) {
            long minutes = minutesOutOfRange(sensor, this.database);
            if (maxOutOfRange < minutes) {
                maxOutOfRange = minutes;
            }
        }
        PdfDocument doc = new PdfDocument(595, 842);
        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        doc.beginPage("");
        // The title is drawn in bold; body text switches to the regular font after the rule at y
        // 752. newPage is followed by a font reset wherever a page break occurs inside a section.
        doc.drawText(157, 802, 17, DeviceUtils.formatText(getString(2131886464).toUpperCase(), true, true));
        doc.drawText(30, 762, 15, getString(2131886157));
        doc.drawLine(30, 752, 565, 752);
        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
        doc.drawText(30, 736, 13, DeviceUtils.formatText(getString(2131886212), true, true));
        doc.drawText(30, 720, 13, DeviceUtils.formatText(getString(2131886307), true, true));
        doc.drawText(30, 704, 13, DeviceUtils.formatText(getString(2131886552), true, true));
        doc.drawText(30, 688, 13, DeviceUtils.formatText(getString(2131886519), true, true));
        doc.drawText(30, 672, 13, DeviceUtils.formatText(getString(2131886165), true, true));
        doc.drawText(30, 656, 13, getString(2131886550));
        doc.drawText(30, 640, 13, DeviceUtils.formatText(getString(2131886159), true, true));
        doc.drawText(30, 624, 13, getString(2131886239));
        doc.drawText(30, 608, 13, StringHelper.appendResource(this, 2131886236, new StringBuilder(), " [min.]"));
        doc.drawText(30, 592, 13, DeviceUtils.formatText(getString(2131886217), true, true));
        doc.drawText(30, 576, 13, StringHelper.appendResource(this, 2131886344, new StringBuilder(), ""));
        doc.drawText(30, 560, 13, StringHelper.appendResource(this, 2131886386, new StringBuilder(), ""));
        doc.drawText(30, 544, 13, DeviceUtils.formatText(StringHelper.appendResource(this, 2131886154, new StringBuilder(), ""), true, true));
        int labelRows;
        if (this.track.type == 0) {
            doc.drawText(30, 528, 13, DeviceUtils.formatText(StringHelper.appendResource(this, 2131886311, new StringBuilder(), ""), true, true));
            doc.drawText(30, 512, 13, DeviceUtils.formatText(StringHelper.appendResource(this, 2131886313, new StringBuilder(), ""), true, true));
            doc.drawText(30, 496, 13, DeviceUtils.formatText(getString(2131886315) + " [" + getString(2131886479) + "]", true, true));
            // labelRows is the row count down to the last fixed label: 16 with the three type 0
            // limit rows, 13 without them.
            labelRows = 16;
        } else {
            labelRows = 13;
        }
        labelRows++;
        // After the increment, type 0 gives 782 - 17 * 16 - 30 = 480, just below the door-limit
        // row at 496, and type 1 gives 782 - 14 * 16 - 30 = 528, just below the average row at
        // 544. The door-count row sits 16 points lower.
        doc.drawText(30, 782 - labelRows * 16 - 30, 13, DeviceUtils.formatText(StringHelper.appendResource(this, 2131886547, new StringBuilder(), " [min.]"), true, true));
        doc.drawText(30, 782 - (labelRows + 1) * 16 - 30, 13, getString(2131886536) + " [min. " + getString(2131886479) + "]");
        doc.drawText(240, 736, 13, format.format(new Date()));
        doc.drawText(240, 720, 13, "" + license.getQuantity());
        doc.drawText(240, 704, 13, "" + DeviceUtils.getDeviceLabel(this));
        doc.drawText(240, 688, 13, this.database.getTrackSsid(this.track));
        doc.drawText(240, 672, 13, DeviceUtils.formatText(this.track.userCarId, true, true));
        doc.drawText(240, 656, 13, DeviceUtils.formatText(this.track.userTrackId, true, true));
        doc.drawText(240, 640, 13, format.format(new Date(this.track.startTime)));
        LBTrack stopped = this.track;
        doc.drawText(240, 624, 13, stopped.startTime == stopped.stopTime ? getString(2131886279) : format.format(new Date(this.track.stopTime)));
        doc.drawText(240, 608, 13, "" + duration);
        doc.drawText(240, 592, 13, "" + sensors.size());
        float max = this.database.maxTemperature(this.track.trackNumber);
        String maxText = ("" + max).replace(".", ",");
        doc.drawText(240, 576, 13, StringHelper.newBuilder("").append(max == Float.MAX_VALUE ? getString(2131886429) : maxText).toString());
        float min = this.database.minTemperature(this.track.trackNumber);
        String minText = ("" + min).replace(".", ",");
        doc.drawText(240, 560, 13, StringHelper.newBuilder("").append(min == Float.MAX_VALUE ? getString(2131886429) : minText).toString());
        float avg = this.database.avgTemperature(this.track.trackNumber);
        if (min == Float.MAX_VALUE) {
            avg = Float.MAX_VALUE;
        }
        LBTrack limits = this.track;
        float lowLimit = limits.tempAlarmLow;
        float highLimit = limits.tempAlarmHigh;
        int doorLimit = limits.doorAlarm;
        String avgText = ("" + avg).replace(".", ",");
        doc.drawText(240, 544, 13, StringHelper.newBuilder("").append(avg == Float.MAX_VALUE ? getString(2131886429) : avgText).toString());
        String lowLimitText = ("" + lowLimit).replace(".", ",");
        int valueRows;
        if (this.track.type == 0) {
            doc.drawText(240, 528, 13, StringHelper.joinPath("", lowLimitText));
            doc.drawText(240, 512, 13, StringHelper.joinPath("", ("" + highLimit).replace(".", ",")));
            valueRows = 16;
            doc.drawText(240, 496, 13, "" + doorLimit);
        } else {
            valueRows = 13;
        }
        valueRows++;
        doc.drawText(240, 782 - valueRows * 16 - 30, 13, "" + maxOutOfRange);
        // headerHeight is the header's depth from y 782. For type 0, 18 * 16 = 288, so
        // headerBottom is 494 and the section title sits at 494 - 40 - 30 = 424 with its rule at
        // 414.
        int headerHeight = (valueRows + 1) * 16;
        int headerBottom = 782 - headerHeight;
        doc.drawText(240, headerBottom - 30, 13, StringHelper.newBuilder("").append(DeviceUtils.formatValuePlain(this.database.getDoorCountForTrack(this.track.trackNumber))).toString());
        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        int titleY = headerBottom - 40;
        doc.drawText(30, titleY - 30, 15, DeviceUtils.formatText(getString(2131886517), true, true));
        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
        int lineY = titleY - 10 - 30;
        doc.drawLine(30, lineY, 565, lineY);
        // offset is the distance from the top edge to the rule just drawn. For type 0, 288 + 60 +
        // 40 + 10 + 30 = 428, and 842 - 428 = 414 is exactly the rule's y.
        int offset = headerHeight + 60 + 40 + 10 + 30;
        int index = 1;
        for (LBDevice sensor : sensors) {
            int sensorId = sensor.deviceId;
            ArrayList<LBSimpleData> points = sensorPoints.get(sensorId);
            if (points == null) {
                points = this.database.loadDataPoints(this.track.trackNumber, sensorId);
                sensorPoints.put(sensorId, points);
            }
            if (points.size() > 0) {
                String deviceMax = StringHelper.newBuilder("").append(this.database.maxTemperatureForDevice(this.track.trackNumber, sensorId)).toString().replace(".", ",");
                String deviceMin = StringHelper.newBuilder("").append(this.database.minTemperatureForDevice(this.track.trackNumber, sensorId)).toString().replace(".", ",");
                String deviceAvg = StringHelper.newBuilder("").append(this.database.avgTemperatureForDevice(this.track.trackNumber, sensorId)).toString().replace(".", ",");
                String suffix = sensor.deviceType == 2 ? StringHelper.sectionPrefix("", index) : "";
                int section = getSectionNumber(sensor, index);
                // Each sensor block starts 16 points below top. For type 1 tracks three limit rows
                // take rows 2 to 4, so the statistics start at row 5; otherwise they start at row
                // 2.
                int top = 842 - offset;
                int firstY = top - 16;
                doc.drawText(30, firstY, 13, getString(2131886423) + "/" + getString(2131886439) + "" + section + suffix);
                int row;
                if (this.track.type == 1) {
                    doc.drawText(30, top - 32, 13, DeviceUtils.formatText(StringHelper.appendResource(this, 2131886311, new StringBuilder(), ""), true, true));
                    doc.drawText(30, top - 48, 13, DeviceUtils.formatText(StringHelper.appendResource(this, 2131886313, new StringBuilder(), ""), true, true));
                    doc.drawText(30, top - 64, 13, DeviceUtils.formatText(getString(2131886315) + " [" + getString(2131886479) + "]", true, true));
                    row = 5;
                } else {
                    row = 2;
                }
                doc.drawText(30, top - row * 16, 13, StringHelper.appendResource(this, 2131886344, new StringBuilder(), ""));
                row++;
                doc.drawText(30, top - row * 16, 13, StringHelper.appendResource(this, 2131886386, new StringBuilder(), ""));
                row++;
                doc.drawText(30, top - row * 16, 13, DeviceUtils.formatText(StringHelper.appendResource(this, 2131886154, new StringBuilder(), ""), true, true));
                row++;
                doc.drawText(30, top - row * 16, 13, StringHelper.appendResource(this, 2131886534, new StringBuilder(), " [min.]"));
                row++;
                if (sensor.deviceType == 2) {
                    doc.drawText(30, top - row * 16, 13, getString(2131886536) + " [min. " + getString(2131886479) + "]");
                    row++;
                }
                // usedRows counts the rows drawn, so offset below moves down by their height plus
                // 10 points of gap. For a type 1 track with a type 2 sensor, rows 1 to 9 give 9 *
                // 16 + 10 = 154 points.
                int usedRows = row - 1;
                doc.drawText(240, firstY, 13, DeviceUtils.formatText(sensor.name, true, true) + " / " + LBDevice.getDeviceId(sensorId));
                int valueRow;
                if (this.track.type == 1) {
                    doc.drawText(240, top - 32, 13, StringHelper.newBuilder("").append(sensor.alarm.low).toString());
                    doc.drawText(240, top - 48, 13, StringHelper.newBuilder("").append(sensor.alarm.high).toString());
                    doc.drawText(240, top - 64, 13, StringHelper.newBuilder("").append(sensor.alarm.door).toString());
                    valueRow = 5;
                } else {
                    valueRow = 2;
                }
                doc.drawText(240, top - valueRow * 16, 13, StringHelper.joinPath("", deviceMax));
                valueRow++;
                doc.drawText(240, top - valueRow * 16, 13, StringHelper.joinPath("", deviceMin));
                valueRow++;
                doc.drawText(240, top - valueRow * 16, 13, StringHelper.joinPath("", deviceAvg));
                valueRow++;
                doc.drawText(240, top - valueRow * 16, 13, StringHelper.newBuilder("").append(minutesOutOfRange(sensor, this.database)).toString());
                valueRow++;
                if (sensor.deviceType == 2) {
                    doc.drawText(240, top - valueRow * 16, 13, StringHelper.newBuilder("").append(DeviceUtils.formatValuePlain(this.database.getDoorCount(this.track.trackNumber, sensorId))).toString());
                }
                offset = usedRows * 16 + 10 + offset;
                index++;
                // A new page starts once offset exceeds 702, leaving room for the next block above
                // the bottom margin; offset then restarts at 30.
                if (842 - (offset + 70) < 70) {
                    doc.newPage();
                    doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                    offset = 30;
                }
            }
        }
        int doorIndex = 1;
        for (LBDevice sensor : doorSensors) {
            int sensorId = sensor.deviceId;
            ArrayList<LBSimpleData> points = doorSensorPoints.get(sensorId);
            if (points == null) {
                points = this.database.loadDataPoints(this.track.trackNumber, sensorId);
                doorSensorPoints.put(sensorId, points);
            }
            if (points.size() > 0) {
                int section = getSectionNumber(sensor, doorIndex);
                int top = 842 - offset;
                int labelY = top - 16;
                doc.drawText(30, labelY, 13, getString(2131886423) + "" + section);
                int idY = top - 32;
                doc.drawText(30, idY, 13, getString(2131886439) + "" + section);
                int row;
                if (this.track.type == 1) {
                    doc.drawText(30, top - 48, 13, DeviceUtils.formatText(getString(2131886315) + " [" + getString(2131886479) + "]", true, true));
                    row = 4;
                } else {
                    row = 3;
                }
                doc.drawText(30, top - row * 16, 13, getString(2131886536) + " [min. " + getString(2131886479) + "]");
                doc.drawText(240, labelY, 13, DeviceUtils.formatText(sensor.name, true, true));
                doc.drawText(240, idY, 13, "" + LBDevice.getDeviceId(sensorId));
                int valueRow;
                if (this.track.type == 1) {
                    valueRow = 4;
                    doc.drawText(240, top - 48, 13, StringHelper.newBuilder("").append(sensor.alarm.door).toString());
                } else {
                    valueRow = 3;
                }
                doc.drawText(240, top - valueRow * 16, 13, StringHelper.newBuilder("").append(DeviceUtils.formatValuePlain(this.database.getDoorCount(this.track.trackNumber, sensorId))).toString());
                // Door blocks take row rows: name, id, an optional door limit and the door count,
                // then 10 points of gap.
                offset = row * 16 + 10 + offset;
                doorIndex++;
                if (842 - (offset + 70) < 70) {
                    doc.newPage();
                    doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                    offset = 30;
                }
            }
        }
        // The alert section needs 100 points plus its header room, otherwise it starts on a new
        // page.
        if (842 - (offset + 100) < 70) {
            doc.newPage();
            offset = 30;
        }
        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        int alertTop = 842 - offset;
        doc.drawText(30, alertTop - 30, 15, getString(2131886119));
        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
        int alertRule = alertTop - 40;
        doc.drawLine(30, alertRule, 565, alertRule);
        offset += 40;
        doc.drawText(30, 842 - offset - 16, 13,
                DeviceUtils.formatText(StringHelper.newBuilder("+ ").append(getString(2131886153)).append(", - ").append(getString(2131886234)).toString(),
                true, true));
        // alertY is the distance from the top edge to the next event row, starting 22 points below
        // the legend line.
        int alertY = offset + 22;
        int alertIndex = 1;
        boolean anyAlert = false;
        for (LBDevice sensor : sensors) {
            int sensorId = sensor.deviceId;
            ArrayList<LBSimpleData> points = sensorPoints.get(sensorId);
            if (points == null) {
                points = this.database.loadDataPoints(this.track.trackNumber, sensorId);
                sensorPoints.put(sensorId, points);
            }
            if (points.size() > 0) {
                Alarm range = sensor.alarm;
                float low = range.low;
                float high = range.high;
                boolean firstWrite = true;
                boolean aboveHigh = false;
                boolean belowLow = false;
                // Only crossings are drawn: the event label at x 30 and its time at x 130 on the
                // same row. Limits count as out of range (<= low, >= high), and an empty row plus
                // the sensor name precede a sensor's first event.
                for (LBSimpleData point : points) {
                    if (!belowLow && point.temperature <= low) {
                        if (firstWrite) {
                            doc.drawText(30, 842 - alertY - 16, 13, "");
                            alertY += 16;
                            doc.drawText(30, 842 - alertY - 16, 13, sensor.name);
                            alertY += 16;
                            firstWrite = false;
                        }
                        String text = "" + getSectionNumber(sensor, alertIndex) + " < " + low + "";
                        int textY = 842 - alertY - 16;
                        doc.drawText(30, textY, 13, text.replace(".", ","));
                        doc.drawText(130, textY, 13, format.format(point.timestamp));
                        alertY += 16;
                        anyAlert = true;
                        belowLow = true;
                    } else if (belowLow && point.temperature > low) {
                        if (firstWrite) {
                            doc.drawText(30, 842 - alertY - 16, 13, "");
                            alertY += 16;
                            doc.drawText(30, 842 - alertY - 16, 13, sensor.name);
                            alertY += 16;
                            firstWrite = false;
                        }
                        String text = "" + getSectionNumber(sensor, alertIndex) + " > " + low + "";
                        int textY = 842 - alertY - 16;
                        doc.drawText(30, textY, 13, text.replace(".", ","));
                        doc.drawText(130, textY, 13, format.format(point.timestamp));
                        alertY += 16;
                        anyAlert = true;
                        belowLow = false;
                    }
                    if (!aboveHigh && point.temperature >= high) {
                        if (firstWrite) {
                            doc.drawText(30, 842 - alertY - 16, 13, "");
                            alertY += 16;
                            doc.drawText(30, 842 - alertY - 16, 13, sensor.name);
                            alertY += 16;
                            firstWrite = false;
                        }
                        String text = "" + getSectionNumber(sensor, alertIndex) + " > " + high + "";
                        int textY = 842 - alertY - 16;
                        doc.drawText(30, textY, 13, text.replace(".", ","));
                        doc.drawText(130, textY, 13, format.format(point.timestamp));
                        alertY += 16;
                        aboveHigh = true;
                    } else if (aboveHigh && point.temperature < high) {
                        if (firstWrite) {
                            doc.drawText(30, 842 - alertY - 16, 13, "");
                            alertY += 16;
                            doc.drawText(30, 842 - alertY - 16, 13, sensor.name);
                            alertY += 16;
                            firstWrite = false;
                        }
                        String text = "" + getSectionNumber(sensor, alertIndex) + " < " + high + "";
                        int textY = 842 - alertY - 16;
                        doc.drawText(30, textY, 13, text.replace(".", ","));
                        doc.drawText(130, textY, 13, format.format(point.timestamp));
                        alertY += 16;
                        aboveHigh = false;
                    } else {
                        continue;
                    }
                    anyAlert = true;
                }
                // The page break is checked once per sensor, after all of its events have been
                // drawn.
                if (842 - alertY < 70) {
                    doc.newPage();
                    doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                    alertY = 30;
                }
            }
            alertIndex++;
        }
        if (!anyAlert) {
            doc.drawText(30, 842 - alertY - 16, 13, DeviceUtils.formatText(getString(2131886428), true, true));
            alertY += 16;
        }
        // The door section needs 140 points of room, otherwise it starts on a new page with alertY
        // at 30.
        if (842 - (alertY + 140) < 70) {
            doc.newPage();
            alertY = 30;
        }
        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        int doorTop = 842 - alertY;
        doc.drawText(30, doorTop - 30, 15, getString(2131886453));
        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
        int doorRule = doorTop - 40;
        doc.drawLine(30, doorRule, 565, doorRule);
        alertY += 40;
        doc.drawText(30, 842 - alertY - 16, 13,
                DeviceUtils.formatText(StringHelper.newBuilder("+ ").append(getString(2131886441)).append(", - ").append(getString(2131886176)).toString(),
                true, true));
        int doorY = alertY + 22;
        ArrayList<LBDevice> doorList;
        HashMap<Integer, ArrayList<LBSimpleData>> doorMap;
        if (doorSensors.size() > 0) {
            doorList = doorSensors;
            doorMap = doorSensorPoints;
        } else {
            doorList = sensors;
            doorMap = sensorPoints;
        }
        boolean anyDoor = false;
        int doorPosition = 0;
        for (LBDevice sensor : doorList) {
            ArrayList<LBSimpleData> points = doorMap.get(sensor.deviceId);
            doorPosition++;
            if (points.size() > 0) {
                int kind = sensor.deviceType;
                int total;
                boolean open;
                // Only devices of type 2 or 5 are scanned. Episodes open at a positive door value,
                // add later positive values and close at zero, as in the printed report: values 2,
                // 3, 0 give a total of 5.
                if (kind != 2 && kind != 5) {
                    total = 0;
                    open = false;
                } else {
                    int count = points.size();
                    open = false;
                    boolean firstWrite = true;
                    total = 0;
                    for (int k = 0; k < count; k++) {
                        LBSimpleData point = points.get(k);
                        float amount = point.door;
                        if (amount > 0.0F && open) {
                            total = (int) (total + amount);
                        }
                        if (amount > 0.0F && !open) {
                            if (firstWrite) {
                                doc.drawText(30, 842 - doorY - 16, 13, "");
                                doorY += 16;
                                doc.drawText(30, 842 - doorY - 16, 13, sensor.name);
                                doorY += 16;
                                firstWrite = false;
                            }
                            total = (int) point.door;
                            String text = StringHelper.sectionPrefix("", getSectionNumber(sensor, doorPosition));
                            int textY = 842 - doorY - 16;
                            doc.drawText(30, textY, 13, text);
                            doc.drawText(130, textY, 13, format.format(point.timestamp));
                            doorY += 16;
                            open = true;
                            anyDoor = true;
                        } else if (amount == 0.0F && open) {
                            if (firstWrite) {
                                doc.drawText(30, 842 - doorY - 16, 13, "");
                                doorY += 16;
                                doc.drawText(30, 842 - doorY - 16, 13, sensor.name);
                                doorY += 16;
                                firstWrite = false;
                            }
                            String text = StringHelper.sectionPrefix("", getSectionNumber(sensor, doorPosition));
                            int textY = 842 - doorY - 16;
                            doc.drawText(30, textY, 13, text);
                            doc.drawText(130, textY, 13, format.format(point.timestamp));
                            doorY += 16;
                            // The total is drawn at x 260 on the baseline 842 - doorY after doorY
                            // has already moved down, so it sits level with the next row rather
                            // than the closing time's row.
                            doc.drawText(260, 842 - doorY, 13, getString(2131886538) + ": " + DeviceUtils.formatValue(total, this));
                            open = false;
                        }
                        // Here the page break is checked after each reading, not once per sensor
                        // as in the alert section.
                        if (842 - doorY < 70) {
                            doc.newPage();
                            doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                            doorY = 30;
                        }
                    }
                }
                // An episode still open at the last reading draws its running total with no
                // closing row.
                if (open) {
                    doc.drawText(260, 842 - doorY, 13, getString(2131886538) + ": " + DeviceUtils.formatValue(total, this));
                }
            }
        }
        if (!anyDoor) {
            doc.drawText(30, 842 - doorY - 16, 13, DeviceUtils.formatText(getString(2131886430), true, true));
            doorY += 16;
        }
        // The data section needs 140 points of room, otherwise it starts on a new page.
        if (842 - (doorY + 140) < 70) {
            doc.newPage();
            doorY = 30;
        }
        doc.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
        int dataTop = 842 - doorY;
        doc.drawText(30, dataTop - 30, 15, getString(2131886454));
        doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
        int dataRule = dataTop - 40;
        doc.drawLine(30, dataRule, 565, dataRule);
        doorY += 40;
        int dataHeaderY = 842 - doorY - 16;
        doc.drawText(30, dataHeaderY, 13, getString(2131886210));
        doc.drawText(200, dataHeaderY, 13, "");
        doc.drawText(270, dataHeaderY, 13, "");
        doc.drawText(340, dataHeaderY, 13, "");
        doc.drawText(410, dataHeaderY, 13, "");
        int rowY = doorY + 16;
        int rowCount = temperatureTimes.size();
        // Every sorted row is drawn, with placeholders stripped to "-" and decimal commas. A new
        // page starts when fewer than 70 points remain, and rowY restarts at 30.
        for (int row = 0; row < rowCount; row++) {
            Long time = temperatureTimes.get(row);
            String[] values = temperatureRows.get(time);
            int textY = 842 - rowY - 16;
            doc.drawText(30, textY, 13, format.format(new Date(time)));
            doc.drawText(200, textY, 13, values[0].replace(" ", "").replace(".", ","));
            doc.drawText(270, textY, 13, values[1].replace(" ", "").replace(".", ","));
            doc.drawText(340, textY, 13, values[2].replace(" ", "").replace(".", ","));
            doc.drawText(410, textY, 13, values[3].replace(" ", "").replace(".", ","));
            rowY += 16;
            if (842 - rowY < 70) {
                doc.newPage();
                doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                rowY = 30;
            }
        }
        // A 40-point gap separates the reading table from the door table, with its own page check.
        rowY += 40;
        if (842 - rowY < 70) {
            doc.newPage();
            doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
            rowY = 30;
        }
        int doorHeaderY = 842 - rowY - 16;
        doc.drawText(30, doorHeaderY, 13, getString(2131886210));
        // When the first temperature sensor is of type 3 or more, the door table header shows two
        // door columns; otherwise it shows all four.
        if (sensors.size() > 0 && sensors.get(0).deviceType >= 3) {
            doc.drawText(200, doorHeaderY, 13, StringHelper.appendResource(this, 2131886479, StringHelper.newBuilder(""), "]"));
            doc.drawText(270, doorHeaderY, 13, "" + getString(2131886479) + "]");
        } else {
            doc.drawText(200, doorHeaderY, 13, StringHelper.appendResource(this, 2131886479, StringHelper.newBuilder(""), "]"));
            doc.drawText(270, doorHeaderY, 13, "" + getString(2131886479) + "]");
            doc.drawText(340, doorHeaderY, 13, "" + getString(2131886479) + "]");
            doc.drawText(410, doorHeaderY, 13, "" + getString(2131886479) + "]");
        }
        rowY += 16;
        int doorRowCount = doorTimes.size();
        for (int row = 0; row < doorRowCount; row++) {
            Long time = doorTimes.get(row);
            String[] values = doorRows.get(time);
            int textY = 842 - rowY - 16;
            doc.drawText(30, textY, 13, format.format(new Date(time)));
            doc.drawText(200, textY, 13, values[0].replace(" ", ""));
            doc.drawText(270, textY, 13, values[1].replace(" ", ""));
            doc.drawText(340, textY, 13, values[2].replace(" ", ""));
            doc.drawText(410, textY, 13, values[3].replace(" ", ""));
            rowY += 16;
            if (842 - rowY < 70) {
                doc.newPage();
                doc.setFont("Type1", "Helvetica", "WinAnsiEncoding");
                rowY = 30;
            }
        }
        // Pages are revisited after all content is drawn, so each footer shows its page number out
        // of the final count, for example "2 / 3".
        int pageCount = doc.getPageCount();
        int page = 0;
        while (page < pageCount) {
            doc.selectPage(page);
            page++;
            doc.drawText(289, 10, 8, Integer.toString(page) + " / " + Integer.toString(pageCount));
            doc.drawText(5, 5, 8, String.format("", getString(2131886150), getString(2131886298)));
        }
        try {
            // A false return from save produces a toast and null; an exception also gives null but
            // without a toast.
            if (doc.save(file)) {
                return file;
            }
            Toast.makeText(this, getString(2131886246), Toast.LENGTH_LONG).show();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exposes writeProtocolReport with the same parameters, so callers outside this class can send
     * the report to an EscPosStream.
     */
    public void printProtocolReport(ProgressDialog dialog, EscPosStream stream) throws IOException {
        writeProtocolReport(dialog, stream);
    }

    /**
     * A print step that receives a progress dialog and an EscPosStream and may throw IOException,
     * the same shape as printProtocolReport.
     */
    public interface PrintJob {
        void run(ProgressDialog dialog, EscPosStream printer) throws IOException;
    }

    /**
     * Runs printReport off the UI thread behind a non-cancellable progress dialog, then shows
     * printError when printFailed was set during or before the run.
     */
    public class PrintReportTask extends AsyncTask<String, Void, Object> {
        public ProgressDialog dialog;

        public PrintReportTask() {}

        @Override
        protected Object doInBackground(String... params) {
            ReportActivity activity = ReportActivity.this;
            // narrow is true only when wired printing is chosen and neither the USB nor the
            // on-device printer is detected, which means the serial path.
            activity.printReport(activity.useBuiltinPrinter && !DeviceUtils.isUsbPrinter() && !DeviceUtils.isBuiltinPrinter());
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            dialog.dismiss();
            ReportActivity activity = ReportActivity.this;
            // printFailed stays set after this dialog, so every later print attempt returns at its
            // first printText call.
            if (activity.printFailed) {
                new MessageDialog(null, activity.getString(2131886241), activity.printError, null, "")
                        .show(activity.getFragmentManager(), "ErrorDialog");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            (dialog = new ProgressDialog(ReportActivity.this)).setMessage(ReportActivity.this.getString(2131886451));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Exports the PDF and CSV off the UI thread, then offers only the installed apps that handle a
     * multi-file message/rfc822 send and whose package name matches one of several mail-related
     * fragments, in a ChoiceDialog listing their names and icons.
     */
    public class ShareMailTask extends AsyncTask<String, Void, Object> {
        public File pdfFile;
        public File csvFile;
        public ProgressDialog dialog = new ProgressDialog(ReportActivity.this);

        public ShareMailTask() {}

        public ReportActivity getActivity() {
            return ReportActivity.this;
        }

        @Override
        protected Object doInBackground(String... params) {
            // Clearing the cache makes both exports reload every sensor's points from the
            // database, so the files include readings stored since the screen was loaded.
            // exportPdf calls buildRows before exportCsv does, so both files start from the same
            // cleared cache.
            ReportActivity.this.sensorPoints.clear();
            pdfFile = ReportActivity.this.exportPdf();
            ReportActivity activity = ReportActivity.this;
            csvFile = activity.exportCsv(activity.track, activity.database);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Nothing is shown when both exports returned null; otherwise only the files that
            // exist are attached.
            if (csvFile != null || pdfFile != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                if (csvFile != null) {
                    uris.add(FileProvider.getUriForFile(ReportActivity.this.getApplicationContext(),
                            "pl.label.trans_logger.provider", csvFile));
                }
                if (pdfFile != null) {
                    uris.add(FileProvider.getUriForFile(ReportActivity.this.getApplicationContext(),
                            "pl.label.trans_logger.provider", pdfFile));
                }
                PackageManager packageManager = ReportActivity.this.getPackageManager();
                Intent emailIntent = new Intent("android.intent.action.SEND_MULTIPLE");
                emailIntent.setType("message/rfc822");
                int k = 0;
                List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(emailIntent, 0);
                ArrayList<Intent> intents = new ArrayList<>();
                ArrayList<String> appNames = new ArrayList<>();
                ArrayList<Drawable> appIcons = new ArrayList<>();
                for (int i = 0; i < resolveInfos.size(); i++) {
                    ResolveInfo info = resolveInfos.get(i);
                    String lowerName = info.activityInfo.packageName.toLowerCase();
                    String packageName = info.activityInfo.packageName;
                    // Each matching app gets its own explicit intent carrying the subject and both
                    // attachments; the intents, names and icons share one index across the three
                    // lists.
                    if (lowerName.contains("android.gm") || lowerName.contains("email") || lowerName.contains("inbox") || lowerName.contains("outlook")
                            || lowerName.contains("") || lowerName.contains("") || lowerName.contains("mail")) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                        intent.setAction("android.intent.action.SEND_MULTIPLE");
                        intent.putExtra("android.intent.extra.SUBJECT", ReportActivity.this.getString(2131886464));
                        intent.setType("message/rfc822");
                        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                        intents.add(intent);
                        appNames.add((String) info.loadLabel(packageManager));
                        appIcons.add(info.loadIcon(packageManager));
                    }
                }
                String[] names = new String[appNames.size()];
                Drawable[] icons = new Drawable[appNames.size()];
                int count = intents.size();
                // k starts at 0 from its declaration above; the arrays mirror the matching apps in
                // the order the package manager returned them.
                for (; k < count; k++) {
                    names[k] = appNames.get(k);
                    icons[k] = appIcons.get(k);
                }
                new ChoiceDialog(new ShareChooserListener(this, intents), ReportActivity.this.getString(2131886483),
                        ReportActivity.this.getString(2131886164), names, icons)
                        .show(ReportActivity.this.getFragmentManager(), "ChoiceDialog");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(ReportActivity.this.getString(2131886471));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public class ShareChooserTask extends AsyncTask<String, Void, Object> {
        public File csvFile;
        public File pdfFile;
        public ProgressDialog dialog = new ProgressDialog(ReportActivity.this);

        public ShareChooserTask() {}

        @Override
        protected Object doInBackground(String... params) {
            // Clearing the cache makes the exports reload every sensor's points from the database
            // instead of reusing what the screen loaded.
            ReportActivity.this.sensorPoints.clear();
            pdfFile = ReportActivity.this.exportPdf();
            ReportActivity activity = ReportActivity.this;
            csvFile = activity.exportCsv(activity.track, activity.database);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            dialog.dismiss();
            ArrayList<Uri> uris = new ArrayList<>();
            if (csvFile != null) {
                uris.add(FileProvider.getUriForFile(ReportActivity.this.getApplicationContext(), "pl.label.trans_logger.provider",
                        csvFile));
            }
            if (pdfFile != null) {
                uris.add(FileProvider.getUriForFile(ReportActivity.this.getApplicationContext(), "pl.label.trans_logger.provider",
                        pdfFile));
            }
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND_MULTIPLE");
            intent.setType("*/*");
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
            ReportActivity activity = ReportActivity.this;
            activity.startActivity(Intent.createChooser(intent, activity.getString(2131886468)));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(ReportActivity.this.getString(2131886471));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Loads the report data in the background and then builds the on-screen summary, one chart
     * card per temperature sensor and one info card per door sensor. The layout stays hidden
     * behind the loading dialog until onPostExecute fades it in.
     */
    public class LoadReportTask extends AsyncTask<String, Void, Object> {
        public LoadReportTask() {}

        @Override
        protected Object doInBackground(String... params) {
            int position = 0;
            int waited = 0;
            // Give Bluetooth up to five seconds to come up before loading.
            while (waited < 5000) {
                if (ReportActivity.this.isBluetoothEnabled()) {
                    break;
                }
                waited += 50;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Fills sensorPoints for every temperature sensor, then builds the row tables, so
            // later print and export calls find both ready.
            int count = ReportActivity.this.sensors.size();
            for (; position < count; position++) {
                LBDevice sensor = ReportActivity.this.sensors.get(position);
                if (ReportActivity.this.sensorPoints.get(sensor.deviceId) == null) {
                    ReportActivity activity = ReportActivity.this;
                    ArrayList<LBSimpleData> points = activity.database.loadDataPoints(activity.track.trackNumber, sensor.deviceId);
                    ReportActivity.this.sensorPoints.put(sensor.deviceId, points);
                }
            }
            ReportActivity.this.buildRows();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            ReportActivity activity = ReportActivity.this;
            // Header rows repeat the printed summary: license quantity, device label, SSID, car
            // and track ids, start and stop.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886307), StringHelper.newBuilder("").append(activity.license.getQuantity()).toString()));
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886552), StringHelper.newBuilder("").append(DeviceUtils.getDeviceLabel(activity)).toString()));
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886519), activity.database.getTrackSsid(activity.track)));
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886165), activity.track.userCarId));
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886550), activity.track.userTrackId));
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886159), format.format(new Date(activity.track.startTime))));
            LinearLayout header = activity.headerLayout;
            String stopLabel = activity.getString(2131886239);
            LBTrack stopped = activity.track;
            header.addView(activity.createRowView(stopLabel,
                    stopped.startTime == stopped.stopTime ? activity.getString(2131886279) : format.format(new Date(activity.track.stopTime))));
            LBTrack timed = activity.track;
            long elapsed = timed.stopTime - timed.startTime;
            long maxOutOfRange = 0L;
            long minutes;
            // A track with no stop time shows minutes up to the current clock time and is marked
            // running; a stopped track shows its recorded span, for example 7,200,000 ms gives 120
            // min.
            if (elapsed == 0L) {
                minutes = (System.currentTimeMillis() - activity.track.startTime) / 1000L / 60L;
                activity.trackRunning = true;
            } else {
                activity.trackRunning = false;
                minutes = elapsed / 1000L / 60L;
            }
            for (LBDevice sensor : activity.sensors) {
                long outside = activity.minutesOutOfRange(sensor, activity.database);
                if (maxOutOfRange < outside) {
                    maxOutOfRange = outside;
                }
            }
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886456), minutes + "min."));
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886217), StringHelper.newBuilder("").append(activity.sensors.size()).toString()));
            float max = activity.database.maxTemperature(activity.track.trackNumber);
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886344),
                    max == Float.MAX_VALUE ? activity.getString(2131886429)
                    : String.format(Locale.getDefault(), "", max)));
            float min = activity.database.minTemperature(activity.track.trackNumber);
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886386),
                    min == Float.MAX_VALUE ? activity.getString(2131886429)
                    : String.format(Locale.getDefault(), "", min)));
            float avg = activity.database.avgTemperature(activity.track.trackNumber);
            if (min == Float.MAX_VALUE) {
                avg = Float.MAX_VALUE;
            }
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886154),
                    avg == Float.MAX_VALUE ? activity.getString(2131886429)
                    : String.format(Locale.getDefault(), "", avg)));
            // Track type 0 shows its single set of alarm limits in the header; type 1 shows limits
            // on each sensor card.
            if (activity.track.type == 0) {
                LinearLayout lowLayout = activity.headerLayout;
                String lowLabel = activity.getString(2131886311);
                StringBuilder lowBuilder = StringHelper.newBuilder("");
                StringHelper.addFormattedRow(Locale.getDefault(), "", new Object[]{activity.track.tempAlarmLow * 1.0F}, lowBuilder, activity, lowLabel,
                        lowLayout);
                LinearLayout highLayout = activity.headerLayout;
                String highLabel = activity.getString(2131886313);
                StringBuilder highBuilder = StringHelper.newBuilder("");
                StringHelper.addFormattedRow(Locale.getDefault(), "", new Object[]{activity.track.tempAlarmHigh * 1.0F}, highBuilder, activity, highLabel,
                        highLayout);
                LinearLayout doorLayout = activity.headerLayout;
                String doorLabel = activity.getString(2131886315);
                StringBuilder doorBuilder = StringHelper.newBuilder("");
                StringHelper.addFormattedRow(Locale.getDefault(), "", new Object[]{activity.track.doorAlarm, activity.getString(2131886479)}, doorBuilder,
                        activity, doorLabel, doorLayout);
            }
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886547), maxOutOfRange + "min."));
            activity.headerLayout.addView(activity.createRowView(activity.getString(2131886536),
                    StringHelper.newBuilder("").append(DeviceUtils.formatValue(activity.database.getDoorCountForTrack(activity.track.trackNumber), activity)).toString()));
            // Clearing charts and removing existing views means a second run rebuilds the cards
            // instead of appending duplicates.
            activity.charts.clear();
            activity.chartsLayout.removeAllViews();
            ArrayList<ArrayList<LBSimpleData>> markerSegments = new ArrayList<>();
            ArrayList<ArrayList<LBSimpleData>> doorSegments = new ArrayList<>();
            // Door sensors' points are gathered first so each temperature chart can show them as
            // markers below.
            int doorCount = activity.doorSensors.size();
            for (int i = 0; i < doorCount; i++) {
                LBDevice sensor = activity.doorSensors.get(i);
                ArrayList<LBSimpleData> points = activity.doorChartPoints.get(sensor.deviceId);
                if (points == null) {
                    points = activity.database.loadDataPoints(activity.track.trackNumber, sensor.deviceId);
                    activity.doorChartPoints.put(sensor.deviceId, points);
                }
                doorSegments.add(points);
            }
            int sensorCount = activity.sensors.size();
            int position = 0;
            while (position < sensorCount) {
                LBDevice sensor = activity.sensors.get(position);
                ArrayList<LBSimpleData> points = activity.chartPoints.get(sensor.deviceId);
                if (points == null) {
                    points = activity.database.loadDataPoints(activity.track.trackNumber, sensor.deviceId);
                    activity.chartPoints.put(sensor.deviceId, points);
                }
                markerSegments.add(points);
                TrackDatabase db = activity.database;
                LBTrack current = activity.track;
                position++;
                View view = View.inflate(activity, 2131558563, null);
                LineChartView chart = (LineChartView) view.findViewById(2131362478);
                Alarm range = sensor.alarm;
                int low = range.low;
                int high = range.high;
                // The chart takes this sensor's points and alarm limits as its range; for a sensor
                // with no points the range and value bounds fall back to the limits and the start
                // time to now.
                chart.showXAxis = true;
                chart.startTime = 0L;
                chart.singleSeries = points;
                chart.updateRange(points);
                chart.rangeStart = low;
                chart.rangeEnd = high;
                chart.postInvalidate();
                LBSimpleData lastPoint;
                if (points.size() > 0) {
                    lastPoint = points.get(points.size() - 1);
                } else {
                    lastPoint = null;
                }
                if (points.size() == 0) {
                    chart.rangeStart = low;
                    chart.rangeEnd = high;
                    chart.minValue = low;
                    chart.maxValue = high;
                    chart.startTime = System.currentTimeMillis();
                }
                // Chart width grows with the track's span: one hourWidth per started hour, with at
                // least one. For example, a last point 90 minutes after startTime gives ceil(1.5)
                // = 2 hours, so the width is twice hourWidth.
                if (lastPoint != null) {
                    chart.hourWidth = (int) (chart.dateLabelPaint.measureText("") * 1.3F);
                    double hours = Math.ceil((lastPoint.timestamp - chart.startTime) / 1000.0F / 60.0F / 60.0F);
                    if (hours == 0.0) {
                        hours = 1.0;
                    }
                    double hourWidth = chart.hourWidth;
                    chart.totalWidth = (float) (hourWidth * hours);
                }
                activity.charts.add(chart);
                LinearLayout infoLayout = (LinearLayout) view.findViewById(2131362132);
                int sensorId = sensor.deviceId;
                String suffix;
                // Type 2 sensors get a sectionPrefix suffix built from their position; position
                // was already incremented, so it is 1-based here.
                if (sensor.deviceType == 2) {
                    suffix = StringHelper.sectionPrefix("", position);
                } else {
                    suffix = "";
                }
                int section = activity.getSectionNumber(sensor, position);
                StringBuilder labelBuilder = new StringBuilder();
                StringHelper.appendSection(activity, 2131886423, labelBuilder, "", section);
                infoLayout.addView(activity.createRowView(labelBuilder.append(suffix).toString(), sensor.name));
                StringBuilder idBuilder = new StringBuilder();
                StringHelper.appendSection(activity, 2131886439, idBuilder, "", section);
                infoLayout.addView(activity.createRowView(idBuilder.append(suffix).toString(), StringHelper.newBuilder("").append(LBDevice.getDeviceId(sensorId)).toString()));
                if (current.type == 1) {
                    infoLayout.addView(activity.createRowView(activity.getString(2131886311),
                            StringHelper.newBuilder("")
                            .append(String.format(Locale.getDefault(), "", sensor.alarm.low * 1.0F))
                            .toString()));
                    String highLabel = activity.getString(2131886313);
                    StringBuilder highBuilder = StringHelper.newBuilder("");
                    StringHelper.addFormattedRow(Locale.getDefault(), "", new Object[]{sensor.alarm.high * 1.0F}, highBuilder, activity, highLabel,
                            infoLayout);
                    if (sensor.deviceType == 2) {
                        String doorLabel = activity.getString(2131886315);
                        StringBuilder doorBuilder = StringHelper.newBuilder("");
                        StringHelper.addFormattedRow(Locale.getDefault(), "", new Object[]{sensor.alarm.door, activity.getString(2131886479)},
                                doorBuilder, activity, doorLabel, infoLayout);
                    }
                }
                // With no points the max, min and average rows show the no-data text instead of
                // querying the database.
                infoLayout.addView(activity.createRowView(activity.getString(2131886344),
                        StringHelper.newBuilder("")
                        .append(points.size() == 0 ? activity.getString(2131886429)
                        : String.format(Locale.getDefault(), "", db.maxTemperatureForDevice(current.trackNumber, sensorId))).toString()));
                infoLayout.addView(activity.createRowView(activity.getString(2131886386),
                        StringHelper.newBuilder("")
                        .append(points.size() == 0 ? activity.getString(2131886429)
                        : String.format(Locale.getDefault(), "", db.minTemperatureForDevice(current.trackNumber, sensorId))).toString()));
                infoLayout.addView(activity.createRowView(activity.getString(2131886154),
                        StringHelper.newBuilder("")
                        .append(points.size() == 0 ? activity.getString(2131886429)
                        : String.format(Locale.getDefault(), "", db.avgTemperatureForDevice(current.trackNumber, sensorId))).toString()));
                infoLayout.addView(activity.createRowView(activity.getString(2131886534),
                        StringHelper.newBuilder("").append(activity.minutesOutOfRange(sensor, db)).append("min.").toString()));
                if (sensor.deviceType == 2) {
                    infoLayout.addView(activity.createRowView(activity.getString(2131886536),
                            StringHelper.newBuilder("").append(DeviceUtils.formatValue(db.getDoorCount(current.trackNumber, sensorId), activity)).toString()));
                }
                LineChartView markerChart = (LineChartView) view.findViewById(2131362478);
                activity.chartsLayout.addView(view);
                // Each chart gets markers from its own points, or from all door sensors' points
                // when any door sensor exists; the list is replaced after each card so one chart's
                // markers do not carry into the next.
                markerChart.markerSegments = markerSegments;
                if (doorSegments.size() > 0) {
                    markerChart.markerSegments = doorSegments;
                }
                markerChart.invalidate();
                markerSegments = new ArrayList<>();
            }
            int doorSensorCount = activity.doorSensors.size();
            int doorPosition = 0;
            while (doorPosition < doorSensorCount) {
                LBDevice sensor = activity.doorSensors.get(doorPosition);
                if (activity.doorChartPoints.get(sensor.deviceId) == null) {
                    ArrayList<LBSimpleData> points = activity.database.loadDataPoints(activity.track.trackNumber, sensor.deviceId);
                    activity.doorChartPoints.put(sensor.deviceId, points);
                }
                TrackDatabase db = activity.database;
                LBTrack current = activity.track;
                doorPosition++;
                // Door sensors get an info card without a chart, numbered by their 1-based
                // position among door sensors.
                View view = activity.createSectionView(db, current, sensor, doorPosition);
                activity.chartsLayout.addView(view);
            }
            // Fades the report in from the transparent state set in onPreExecute, then dismisses
            // and clears the loading dialog so onDestroy skips it.
            ObjectAnimator animator = ObjectAnimator.ofFloat(ReportActivity.this.reportLayout, "alpha", 0.0F, 1.0F);
            animator.setDuration(500L);
            animator.start();
            ProgressDialog dialog = ReportActivity.this.loadingDialog;
            if (dialog != null) {
                dialog.dismiss();
                ReportActivity.this.loadingDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The report stays transparent and the non-cancellable loading dialog stays up until
            // onPostExecute has built every view.
            ReportActivity.this.reportLayout.setAlpha(0.0F);
            ReportActivity activity = ReportActivity.this;
            activity.loadingDialog.setMessage(activity.getString(2131886318));
            ReportActivity.this.loadingDialog.setCancelable(false);
            ReportActivity.this.loadingDialog.show();
        }
    }
}
