/*
 * Handles a click in one of two ways. Built around a main screen, it only opens the reports; built
 * around a report screen, it checks that printing can go ahead and offers plain-text or graph
 * output in a ChoiceDialog.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.dialog.ChoiceDialog;
import pl.elnobex.lbx_android.activity.ReportActivity;

public final class ReportClickListener implements View.OnClickListener {
    public final ReportActivity activity;
    /** activities.MainActivity (reports button), or null. */
    public pl.elnobex.lbx_android.activities.MainActivity mainActivity;

    public ReportClickListener(ReportActivity activity) {
        this.activity = activity;
    }

    public ReportClickListener(pl.elnobex.lbx_android.activities.MainActivity mainActivity) {
        this.activity = null;
        this.mainActivity = mainActivity;
    }

    @Override public final void onClick(View v) {
        if (mainActivity != null) {
            pl.elnobex.lbx_android.activities.MainActivity.openReportsOf(mainActivity);
            return;
        }
        ReportActivity activity =  this.activity;
        final String[] choices;

        // Stops with a message only when Bluetooth is off and the built-in printer is not in use;
        // either one alone lets printing go on.
        if (!activity.isBluetoothEnabled() || activity.useBuiltinPrinter) {
            if (!activity.useBuiltinPrinter) {
                Toast.makeText(activity, activity.getString(R.string.PrintBluetoothDisabled), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Clears flags left from any earlier print before the dialog's callback can set new ones.
        activity.printFailed = false;
        activity.printOption = -1;

        choices = new String[]{activity.getString(R.string.plain_text), activity.getString(R.string.graph_text)};
        ChoiceDialog choiceDialog = new ChoiceDialog(new ChoiceCallback(activity), activity.getString(R.string.print_report_choice), activity.getString(R.string.cancel), choices, null);
        choiceDialog.show(activity.getFragmentManager(), "Dialog");
    }
}
