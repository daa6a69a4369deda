package unnamed;

import android.view.View;
import android.widget.Toast;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.ReportActivity;

public final class ReportClickListener implements View.OnClickListener {
    public final ReportActivity activity;

    public ReportClickListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        ReportActivity activity =  this.activity;
        final String[] choices;

        // Stops only when Bluetooth is off and there is no built-in printer; a built-in printer
        // proceeds even with Bluetooth off.
        if (!activity.isBluetoothEnabled() || activity.builtinPrinter) {
            if (!activity.builtinPrinter) {
                Toast.makeText(activity, activity.getString(R.string.PrintBluetoothDisabled), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Clears any earlier selection before the dialog opens; -1 means nothing has been chosen
        // yet.
        activity.choiceConfirmed = false;
        activity.choice = -1;

        choices = new String[]{activity.getString(R.string.plain_text), activity.getString(R.string.graph_text)};
        ChoiceDialog choiceDialog = new ChoiceDialog(new ChoiceCallback(activity), activity.getString(R.string.print_report_choice), activity.getString(R.string.print_report_choice_information), choices, null);
        choiceDialog.show(activity.getFragmentManager(), "Dialog");
    }
}
