/*
 * Forwards a dialog button click to the positive-click listener of the wrapped MessageAskDialog,
 * ignoring which button was pressed and doing nothing when no listener is set.
 */
package unnamed;

import android.content.DialogInterface;

import pl.elnobex.lbx_android.dialog.MessageAskDialog;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MessageAskDialog dialog;

    public DialogClickListener(MessageAskDialog askDialog) {
        this.dialog = askDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onPositiveClick();
        }
    }
}
