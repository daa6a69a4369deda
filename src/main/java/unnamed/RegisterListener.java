package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Register button: stops a running registration, otherwise opens the input panel.
 */
public final class RegisterListener implements View.OnClickListener {
    public final MainActivity activity;

    public RegisterListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.toggleInputsPanel(this.activity);
    }
}
