/*
 * Asks for the license type and, for a paid license, an invoice number or contractor name. It
 * formats the answers as three text lines and passes them to an InputTextDialogListener. The
 * message field is not set by the constructor, so the caller assigns it before showing the dialog.
 * The dialog cannot be cancelled by back press or an outside touch. A null negative text leaves
 * only the confirm button.
 */
package pl.elnobex.lbx_android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import pl.elnobex.lbx_android.R;

public class EmailInfoDialog extends DialogFragment {
    private InputTextDialogListener listener;

    public String message;
    public String negativeButtonText;
    public String positiveButtonText;

    public EmailInfoDialog() {

    }

    @SuppressLint("ValidFragment")
    public EmailInfoDialog(InputTextDialogListener listener, String negativeButtonText, String positiveButtonText) {
        this.listener = listener;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message);
        // Without cancelling, the dialog closes only through its buttons.
        builder.setCancelable(false);
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling only closes the dialog
                }
            });
        }

        View customView = View.inflate(getActivity(), R.layout.dialog_email_input, null);

        final RadioGroup radioGroupLicense = (RadioGroup) customView.findViewById(R.id.radioGroupLicense);
        final EditText editTextInvoiceNr = (EditText) customView.findViewById(R.id.editTextInvoiceNr);
        final EditText editTextContractorName = (EditText) customView.findViewById(R.id.editTextContractorName);

        builder.setView(customView);

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // This is the position of the checked button among the group's children.
                    // Position 0 is written as the free license and any other value as paid.
                    int indexOfCheckedRadioButton = radioGroupLicense.indexOfChild(radioGroupLicense.findViewById(radioGroupLicense.getCheckedRadioButtonId()));

                    // The paid branch rejects the input only when both fields are empty, so
                    // filling either one is enough.
                    if (indexOfCheckedRadioButton == 1) {
                        //wersja płatna
                        if (TextUtils.isEmpty(editTextInvoiceNr.getText().toString()) && TextUtils.isEmpty(editTextContractorName.getText().toString())) {
                            Toast.makeText(getActivity(), getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
                            // The return skips the listener call and shows a toast. The button
                            // press still closes the dialog.
                            return;
                        }
                    }


                    // Each line pairs a label with a value, and an empty field becomes "-". For
                    // example, a free license with both fields empty gives three lines ending in
                    // "-", and each line ends with a newline.
                    String message = getString(R.string.license_type) + " " + (indexOfCheckedRadioButton == 0 ? getString(R.string.license_free) : getString(R.string.license_paid)) + "\n" +
                            getString(R.string.invoice_number2) + " " + (editTextInvoiceNr.length() > 0 ? editTextInvoiceNr.getText() : "-") + "\n" +
                            getString(R.string.contractor_name2) + " " + (editTextContractorName.length() > 0 ? editTextContractorName.getText() : "-") + "\n";

                    listener.onInputTextDialogSet(message);
                }
            }
        });
        return builder.create();
    }

    /**
     * Receives the formatted three-line summary built by the confirm button.
     */
    public interface InputTextDialogListener {
        void onInputTextDialogSet(String inputText);
    }
}
