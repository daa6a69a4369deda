package unnamed;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * "Registration in progress" dialog: yes stops the registration.
 */
public final class InfoCallback implements DialogCallback {
    public final MainActivity activity;

    public InfoCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        this.activity.stopRegistration();
    }
}
