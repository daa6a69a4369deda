package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * "Update available" dialog: OK opens the download address of the new version.
 */
public final class UpdateCallback implements DialogCallback {
    public final Activity activity;
    public final String url;

    public UpdateCallback(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onConfirm() {
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
    }
}
