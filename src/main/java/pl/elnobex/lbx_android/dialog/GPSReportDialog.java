/*
 * Shows a report of sensor readings under a message and the GPS time, with one inflated row per
 * reading and a confirm button that calls onPositiveClick. Temperature-type readings show degrees
 * Celsius, and the others show a door time in seconds. Values outside their alarm limits are shown
 * in red. The readings come only from the constructor, so the fragment is retained across
 * configuration changes, and onDestroyView stops the old dialog's dismissal from closing the new
 * one.
 */
package pl.elnobex.lbx_android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.model.LBSimpleData;

public class GPSReportDialog extends DialogFragment {
    public String message;
    public String positiveButtonText;
    private DialogListener listener;
    private String gpsTime;
    private ArrayList<LBSimpleData> simpleDataArrayList;

    /**
     * The pattern gives day, short month name, year and 24-hour time in the default locale.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

    public GPSReportDialog() {

    }

    @SuppressLint("ValidFragment")
    public GPSReportDialog(DialogListener listener, String gpsTime, String message, ArrayList<LBSimpleData> simpleDataArrayList, String positiveButtonText) {
        this.listener = listener;
        this.gpsTime = gpsTime;
        this.simpleDataArrayList = simpleDataArrayList;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        // Kept across a rotation, since the readings cannot go into the saved state.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The report closes only through the confirm button.
        builder.setCancelable(false);
        builder.setMessage(message + "\n" + getString(R.string.gps_time) + ": " + gpsTime);


        ScrollView customView = (ScrollView) View.inflate(getActivity(), R.layout.dialog_gps_report, null);
        LinearLayout linearLayoutContent = (LinearLayout) customView.findViewById(R.id.gpsContent);

        View view;
        TextView textViewDate;
        TextView textViewValue;
        TextView textViewValue2;
        LBSimpleData lbSimpleData;

        // These counters number the temperature and door rows separately, so the labels read T1,
        // T2 and D1, D2.
        int tempCount = 0;
        int doorCount = 0;

        // Rebuilt by the system after the process was restored, the dialog has no readings.
        if (simpleDataArrayList == null) simpleDataArrayList = new ArrayList<>();
        for (int i = 0, s = simpleDataArrayList.size(); i < s; i++) {
            lbSimpleData = simpleDataArrayList.get(i);
            view = View.inflate(getActivity(), R.layout.item_raport_gps, null);
            textViewDate = (TextView) view.findViewById(R.id.textViewGPSDate);
            textViewValue = (TextView) view.findViewById(R.id.textViewGPSValue);
            textViewValue2 = (TextView) view.findViewById(R.id.textViewGPSValue2);

            linearLayoutContent.addView(view);

            // Date reads the timestamp as milliseconds since the epoch.
            textViewDate.setText(getString(R.string.data_time) + ": " + simpleDateFormat.format(new Date(lbSimpleData.timestamp)));

            // For types 3 and up, the date is shown only on the first row, and later rows of those
            // types rely on it.
            if (lbSimpleData.deviceType >= 3 && i > 0) {
                textViewDate.setVisibility(View.GONE);
            }

            textViewValue.setText(lbSimpleData.name);

            // Types below 3 and type 4 report temperature, the others report door time
            if (lbSimpleData.deviceType < 3 || lbSimpleData.deviceType == 4) {
                tempCount++;
                textViewValue2.setText(lbSimpleData.temperature + "\u00B0C");

                if (lbSimpleData.deviceType == 4) {
                    textViewValue.setText("T" + tempCount);
                }
            } else {
                doorCount++;
                // The cast to int shows the door time as a whole number of seconds.
                textViewValue2.setText((int) lbSimpleData.door + getString(R.string.seconds));

                textViewValue.setText("D" + doorCount);
            }
            // The temperature limits are checked on temperature rows only, the door time on every
            // row, so a door row does not turn red because of its temperature.
            if ((lbSimpleData.deviceType < 3 || lbSimpleData.deviceType == 4) && (lbSimpleData.temperature < lbSimpleData.alarmTempLow || lbSimpleData.temperature > lbSimpleData.alarmTempHigh) || lbSimpleData.door > lbSimpleData.alarmDoorTime) {
                textViewValue2.setTextColor(Color.RED);
            }
        }

        builder.setView(customView);

        // The button closes the dialog in every case, and the listener is only told about it.
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositiveClick();
                }
            }
        });


        return builder.create();

    }

    @Override
    public void onDestroyView() {
        // On a rotation the old dialog's dismissal would otherwise close the new one.
        if (getDialog() != null) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
