/*
 * Shows the splash layout and, 1500 ms later, runs SplashTask with this activity on the main
 * thread; back presses are ignored because onBackPressed does nothing.
 */
package pl.elnobex.lbx_android.activity;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import pl.elnobex.lbx_android.R;

import unnamed.SplashTask;

public class SplashActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		Handler h = new Handler();
		h.postDelayed(new SplashTask(this), 1500);
	}

	@Override
	public void onBackPressed() {

	}
}
