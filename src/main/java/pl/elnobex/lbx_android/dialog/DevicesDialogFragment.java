/*
 * Shows a device picker dialog inside a custom layout with a list, a progress bar and an optional
 * checkbox, and reports scan, cancel and selection events to a DevicesDialogListener. The caller
 * builds it with an initial list. It then pushes new lists through refreshDevices and hides the
 * spinner with stopRefreshing, while the scan button shows the spinner again. The devices field
 * and the adapter rows are kept in the same order, so a tapped row position indexes the device
 * directly. The view fields are set only in onCreateDialog, so the public refresh and checkbox
 * methods depend on that having run.
 */
package pl.elnobex.lbx_android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.model.Device;

public class DevicesDialogFragment extends DialogFragment {

    private DevicesDialogListener listener;

    /**
     * When true, a scan button is added and wired in onStart.
     */
    private boolean showScanOptions = false;

    private String title;

    private ArrayList<Device> devices;

    private ListView listViewDevices;

    private ProgressBar progressBarDevices;

    /**
     * Controls whether the checkbox for making the choice the default is shown.
     */
    private boolean showDefault;

    private CheckBox checkBoxDefault;

    public DevicesDialogFragment() {

    }

    @SuppressLint("ValidFragment")
    public DevicesDialogFragment(String title, ArrayList<Device> devices, boolean showScanOptions, DevicesDialogListener listener, boolean showDefault) {
        this.title = title;
        this.devices = devices;
        this.showDefault = showDefault;

        // Replacing null with an empty list lets onCreateDialog size its label array without a
        // null check, which gives an empty list view.
        if (devices == null) {
            this.devices = new ArrayList<>();
        }

        this.showScanOptions = showScanOptions;

        this.listener = listener;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Each row label is the device name followed by its address in brackets, for example
        // "Sensor (AA:BB)".
        String[] names = new String[devices.size()];
        int i = 0;
        for (Device device : devices) {
            names[i] = device.name + " (" + device.address + ")";
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = View.inflate(getActivity(), R.layout.dialog_fragment_devices, null);
        builder.setView(view);

        builder.setTitle(title).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null)
                    listener.onCancelClick();
            }
        });

        // The scan button gets no dialog listener here because onStart sets the button's own click
        // listener. That replaces the default click handling, so pressing scan keeps the dialog
        // open.
        if (showScanOptions)
            builder.setPositiveButton(getString(R.string.scan), null);

        progressBarDevices = (ProgressBar) view.findViewById(R.id.progressBarDevices);
        listViewDevices = (ListView) view.findViewById(R.id.listViewDevices);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_device, names);
        listViewDevices.setAdapter(arrayAdapter);

        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                // The row position indexes the current devices list, which refreshDevices keeps
                // matched to the shown labels.
                Device selectedDevice = devices.get(i);
                if (listener != null) {
                    listener.onSelectDeviceClick(selectedDevice);
                }
                // The selection is reported before the dialog is closed.
                dismiss();
            }
        });

        checkBoxDefault = (CheckBox) view.findViewById(R.id.checkBoxDefault);
        // With showDefault false, the visibility is left as the layout defines it.
        if (showDefault)
            checkBoxDefault.setVisibility(View.VISIBLE);

        // The spinner starts visible, and it stays visible until the caller calls stopRefreshing.
        startRefreshing();

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.onCancelClick();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog alertDialog = (AlertDialog) getDialog();
        // The button is looked up here rather than in onCreateDialog because the AlertDialog
        // creates its buttons only when it is shown.
        if (alertDialog != null) {
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            // The scan button exists only when scan options are shown
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startRefreshing();
                        if (listener != null) {
                            listener.onScanClick();
                        }
                    }
                });
            }
        }

    }

    public void refreshDevices(ArrayList<Device> devicesList) {
        // Returns without doing anything once the fragment is detached, so late scan results are
        // dropped.
        if (getActivity() == null)
            return;

        // The list is replaced before the adapter so that clicks index the same list the labels
        // come from.
        this.devices = devicesList;

        String[] names = new String[devicesList.size()];
        int i = 0;
        for (Device device : devicesList) {
            names[i] = device.name + " (" + device.address + ")";
            i++;
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_device, names);
        listViewDevices.setAdapter(arrayAdapter);
    }

    /**
     * Requires onCreateDialog to have run, because progressBarDevices is only assigned there.
     */
    public void startRefreshing() {
        progressBarDevices.setVisibility(View.VISIBLE);
    }

    public void stopRefreshing() {
        progressBarDevices.setVisibility(View.GONE);
    }

    /**
     * Reads the checkbox even when it is hidden, and like the spinner methods it needs
     * onCreateDialog to have run first.
     */
    public boolean isDefaultSelected() {
        return checkBoxDefault.isChecked();
    }
}
