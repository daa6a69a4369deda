package unnamed;

import pl.elnobex.lbx_android.activities.StartActivity;

/**
 * "Registration in progress" dialog of activities.StartActivity: close_the_app stops the
 * service and closes; cancel keeps the app open.
 */
public final class ExitDialogListener implements DialogCallback {
    public final StartActivity activity;

    public ExitDialogListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        StartActivity.closeApp(activity);
    }
}
