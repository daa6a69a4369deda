package unnamed;

import android.content.Intent;

import java.util.ArrayList;

import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * Opens the e-mail app picked in the send dialog, with the report files attached.
 */
public final class ShareChooserListener implements DialogCallback {
    public final ReportActivity.ShareMailTask task;
    public final ArrayList<Intent> intents;

    public ShareChooserListener(ReportActivity.ShareMailTask task, ArrayList<Intent> intents) {
        this.task = task;
        this.intents = intents;
    }

    @Override
    public void onSelected(int which) {
        task.getActivity().startActivity(intents.get(which));
    }
}
