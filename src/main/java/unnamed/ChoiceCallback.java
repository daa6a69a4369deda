package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * Registration type chosen in the main screen: 0 starts now, 1 starts from a chosen date and
 * time, whose fields are shown only then. Opens the input panel.
 */
public final class ChoiceCallback implements DialogCallback {
    public MainActivity activity;

    public ChoiceCallback(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Report type chosen for printing (0 short, 1 full): prints at once when a printer is ready,
     * otherwise connects and prints when the connection is made.
     */
    public ReportActivity reportActivity;

    public ChoiceCallback(ReportActivity reportActivity) {
        this.reportActivity = reportActivity;
    }

    @Override
    public void onSelected(int which) {
        ReportActivity activity = this.reportActivity;
        if (activity == null)
            return;
        activity.reportDetail = which;
        if (activity.useBuiltinPrinter || ReportActivity.printerConnected || activity.escPos != null) {
            activity.prepareAndPrint();
        } else {
            activity.printPending = true;
            activity.showPrintError = true;
            activity.showConnectingDialog();
            activity.connectPrinter();
        }
    }

    @Override
    public void onChoice(int which) {
        MainActivity activity = this.activity;
        if (activity == null)
            return;
        activity.registrationType = which;

        int visibility = which == 1 ? View.VISIBLE : View.GONE;
        activity.startDateInput.setVisibility(visibility);
        activity.startTimeInput.setVisibility(visibility);
        View connectButton = activity.findViewById(R.id.connectButton);
        if (connectButton != null)
            connectButton.setVisibility(visibility);
        View disconnectButton = activity.findViewById(R.id.disconnectButton);
        if (disconnectButton != null)
            disconnectButton.setVisibility(visibility);

        MainActivity.toggleInputsPanel(activity);
    }
}
