/*
 * Shows the legend layout in a dialog with the given title and an OK button.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import pl.elnobex.lbx_android.R;

/**
 * Explains the status icons of the report list.
 */
public class LegendDialog extends DialogFragment {
    public String title;

    /**
     * Leaves the title null, which gives a dialog without a title.
     */
    public LegendDialog() {

    }

    @SuppressLint("ValidFragment")
    public LegendDialog(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(View.inflate(getActivity(), R.layout.dialog_legend, null));
        // With a null listener, OK only dismisses the dialog.
        builder.setPositiveButton("OK", null);
        return builder.create();
    }
}
