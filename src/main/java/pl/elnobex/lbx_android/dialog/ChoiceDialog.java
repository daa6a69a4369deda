/*
 * Shows an alert dialog whose title is the message, with a list of choices and a cancel button,
 * and reports either the tapped position or the cancel press to a DialogListener. When icons are
 * supplied, the rows are built by IntentAdapter from the labels and icons. Otherwise the labels
 * are shown as plain text items. The constructor only stores its arguments, and onCreateDialog
 * reads them later. When the system recreates the fragment through the empty constructor, every
 * field starts as null.
 */
package pl.elnobex.lbx_android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import pl.elnobex.lbx_android.adapter.IntentAdapter;

public class ChoiceDialog extends DialogFragment {
    private DialogListener listener;
    private String[] data;
    private Drawable[] icons;
    public String message;
    public String cancelButtonText;

    public ChoiceDialog() {

    }

    @SuppressLint("ValidFragment")
    public ChoiceDialog(DialogListener listener, String message, String cancelButtonText, String[] data, Drawable[] icons) {
        this.listener = listener;
        this.message = message;
        this.cancelButtonText = cancelButtonText;
        this.data = data;
        this.icons = icons;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null icon array selects the plain text list, so labels and icons only need to be
        // parallel arrays when icons are given.
        if (icons!=null){
            builder.setTitle(message)
                    .setAdapter(new IntentAdapter(data, icons), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The index is the row position, so it is also the index into data,
                            // for example 2 for the third label.
                            if (listener!=null)
                                listener.onSelectedItem(i);
                        }
                    })
                    .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The cancel button is reported as onNeutralClick, not
                            // onNegativeClick, so listeners must handle cancel there.
                            if (listener != null)
                                listener.onNeutralClick();
                        }
                    });
        }
        else {
            builder.setTitle(message)
                    .setItems(data, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null)
                                listener.onSelectedItem(which);
                        }
                    })
                    .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null)
                                listener.onNeutralClick();
                        }
                    });
        }

        return builder.create();
    }
}
