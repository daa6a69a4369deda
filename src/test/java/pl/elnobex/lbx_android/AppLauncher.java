/*
 * Walks the app's screens the way a user starting it would see them. It resolves the launcher
 * activity, builds it under Robolectric, saves a PNG of its window and lets delayed work run. It
 * then follows whatever activity that screen started, and stops after five screens or when no
 * screen was started.
 */
package pl.elnobex.lbx_android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): launches the app from the manifest's launcher under Robolectric,
 * follows each screen it hands on to, and writes a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
		// Takes the first launcher entry; if none is declared, get(0) throws and the run fails.
		intent.setClassName(context, launchers.get(0).activityInfo.name);
		File dir = new File("target/screens");
		dir.mkdirs();
		// Capped at five, so screens that keep starting each other still come to an end.
		for (int screen = 0; intent != null && screen < 5; screen++) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			View root = activity.getWindow().getDecorView();
			// createBitmap rejects zero sizes, so a window that was never measured still yields a
			// 1×1 image.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Screen index 0 of a class named Foo is saved as "1-Foo.png".
			File png = new File(dir, (screen + 1) + "-" + type.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + png);
			// Two seconds of main-looper time let posted and delayed tasks run, such as a timed
			// hand-off to the next screen, before the next started activity is read.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			intent = Shadows.shadowOf(activity).getNextStartedActivity();
		}
	}
}
