/*
 * Checks the help, contact and login screens by clicking their views and reading what Robolectric
 * recorded: started intents, WebView loads, toasts, fragments and shared preferences. The
 * RefusingLicense shadow sends every key attempt down the bad-key path. assertBadKeyDialog holds
 * the checks that the paste route and the file route share, and KeyFileProvider serves document
 * names for the file-picker test.
 */
package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import pl.elnobex.lbx_android.activities.HelpActivity;
import pl.elnobex.lbx_android.activity.ContactActivity;
import pl.elnobex.lbx_android.activity.LoginActivity;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.model.License;

/**
 * Jobs of the help, contact and login screens, run on a plain Application so they do not wait for
 * the main screen's build. The licence decoder answers as its stand-in (stubs/libauth) does:
 * every key decodes to "error".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class, shadows = RefusingLicense.class)
public class LoginContactJobsTest {

	@Test
	public void helpLoadsAssetPageWithTitle() {
		// The screen takes its title from the "title" extra and the asset to load from the "file"
		// extra.
		Intent intent = new Intent().putExtra("title", "Privacy").putExtra("file", "privacy.html");
		HelpActivity page = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		// The asset name is turned into an android_asset file URL.
		assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("Privacy", page.getTitle().toString());
	}

	@Test
	public void contactButtonsSendIntents() {
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();

		contact.findViewById(R.id.button_logo).performClick();
		// getNextStartedActivity also removes the intent it returns, so each later check sees only
		// the intent started by the next click.
		Intent intent = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.vendor.example", intent.getDataString());

		contact.findViewById(R.id.button_email).performClick();
		// The mail intent arrives wrapped in another intent under EXTRA_INTENT, so the SEND intent
		// is read from that extra.
		Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		contact.findViewById(R.id.button_mapa).performClick();
		// With no app that can handle the map intent, nothing starts and the screen shows
		// map_app_not_found_toast instead.
		assertNull(shadowOf(contact).getNextStartedActivity());
		assertEquals(contact.getString(R.string.map_app_not_found_toast), ShadowToast.getTextOfLatestToast());
		// For the second click to find this entry, it must match the intent the screen builds,
		// including the geo URI and the package.
		Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:50.000000, 20.000000?q=vendor")).setPackage("com.google.android.apps.maps");
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new android.content.pm.ActivityInfo();
		maps.activityInfo.packageName = "com.google.android.apps.maps";
		maps.activityInfo.name = "Maps";
		shadowOf(contact.getPackageManager()).addResolveInfoForIntent(map, maps);
		contact.findViewById(R.id.button_mapa).performClick();
		// Once the maps package resolves, the click starts the intent aimed at that package.
		assertEquals("com.google.android.apps.maps", shadowOf(contact).getNextStartedActivity().getPackage());

		View fax = contact.findViewById(R.id.button_fax3);
		fax.performClick();
		intent = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The dialled number comes from the fax button's tag.
		assertEquals("tel:" + fax.getTag(), intent.getDataString());
	}

	private static void assertBadKeyDialog(LoginActivity login) {
		// Idling first lets the posted dialog transaction be queued so that
		// executePendingTransactions can run it.
		ShadowLooper.idleMainLooper();
		login.getFragmentManager().executePendingTransactions();
		MessageDialog dialog = (MessageDialog) login.getFragmentManager().findFragmentByTag("MessageDialog");
		assertNotNull(dialog);
		// A refused key leaves the screen open and stores no "key" preference.
		assertEquals(login.getString(R.string.bad_key_toast), dialog.message);
		assertFalse(login.isFinishing());
		assertFalse(License.getPreferences(login).contains("key"));
		// Dismissed and flushed, so a later check in the same test finds a new dialog and not this
		// one.
		dialog.dismiss();
		login.getFragmentManager().executePendingTransactions();
	}

	@Test
	public void loginPasteClearAndSubmitRefuseKey() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen is expected to create a nine-digit systemId in the "license"
		// preferences on its first start. The assert message shows the value if the match fails.
		String systemId = login.getSharedPreferences("license", Context.MODE_PRIVATE).getString("systemId", "");
		assertTrue(systemId, systemId.matches("\\d{9}"));

		String key = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		((ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("key", "-----\n" + key + "\n-----"));
		login.findViewById(R.id.wklejKlucz).performClick();
		assertEquals(key, login.input.getText().toString());

		login.findViewById(R.id.skasuj).performClick();
		assertEquals("", login.input.getText().toString());

		// RefusingLicense refuses any key, so one character is enough to reach the bad-key dialog.
		login.input.setText("X");
		login.findViewById(R.id.wpiszKlucz).performClick();
		assertBadKeyDialog(login);
	}

	/**
	 * Content provider that answers any query with one row whose DISPLAY_NAME is the URI's last
	 * segment; a Uri ending in notes.txt gives "notes.txt". Its other operations do nothing.
	 */
	public static class KeyFileProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[]{uri.getLastPathSegment()});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void loginOpenFileChecksKeyFile() {
		// Registered under the authority "keys", so the login screen can read the display name of
		// the picked document.
		Robolectric.setupContentProvider(KeyFileProvider.class, "keys");
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		login.findViewById(R.id.openButton).performClick();
		// The open button asks for a document through ACTION_OPEN_DOCUMENT for a result; this pick
		// intent is answered twice below.
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

		Uri text = Uri.parse("content://keys/notes.txt");
		shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(text));
		// A document named notes.txt gets the bad-key toast and not the dialog, with no content
		// stream registered for it.
		assertEquals(login.getString(R.string.bad_key_toast), ShadowToast.getTextOfLatestToast());

		Uri file = Uri.parse("content://keys/licence.key");
		// The .key document is given the content "KEY\n", which the screen reads and checks,
		// ending in the bad-key dialog.
		shadowOf(login.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("KEY\n".getBytes()));
		shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
		assertBadKeyDialog(login);
	}
}
