package unnamed;

import android.content.Intent;

import pl.elnobex.lbx_android.activity.SplashActivity;
import pl.elnobex.lbx_android.activity.StartActivity;

/**
 * Ends the splash: opens the start screen and closes the splash behind it.
 */
public final class SplashTask implements Runnable {
	public final SplashActivity activity;

	public SplashTask(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.startActivity(new Intent(activity, StartActivity.class));
		activity.finish();
	}
}
