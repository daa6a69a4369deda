package unnamed;

import android.content.Intent;
import android.view.View;

import pl.elnobex.lbx_android.activities.LoginActivity;
import pl.label.trans_logger.R;

/**
 * "Get key" on the licence screen: an e-mail to the vendor carrying this device's system id,
 * which a key is issued for.
 */
public final class GetKeyClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public GetKeyClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.get_key_subject));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.system_id, DeviceUtils.getSystemId(activity)));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email)));
    }
}
