package unnamed;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final AskDialog dialog;

    public DialogClickListener(AskDialog askDialog) {
        this.dialog = askDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        if (this.dialog.callback != null) {
            this.dialog.callback.onConfirm();
        }
    }
}
