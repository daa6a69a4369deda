/*
 * Checks MessageDialog and MessageAskDialog under Robolectric with a bare Activity. The show
 * helper opens a MessageDialog in a fresh activity and returns the AlertDialog it built. The tests
 * cover button callbacks, hiding the negative button and keeping text across a recreated activity.
 */
package pl.elnobex.lbx_android.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DialogCallback;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageDialogTest {
	/**
	 * Records callback invocations in order; JUnit makes a new instance per test, so it starts
	 * empty in each test.
	 */
	private final StringBuilder calls = new StringBuilder();

	private AlertDialog show(DialogListener listener, String negative) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new MessageDialog(listener, "title", "message", negative, "yes").show(activity.getFragmentManager(), "MessageDialog");
		// show only commits a fragment transaction; flushing it here makes the dialog exist before
		// getLatestDialog reads it.
		activity.getFragmentManager().executePendingTransactions();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void buttonsReachTheCallbackUnderEveryNameOfTheirMeaning() {
		// The expected string means a positive click reaches onConfirm then onPositive, and a
		// negative click onCancel then onNegative.
		DialogCallback callback = new DialogCallback() {
			@Override public void onConfirm() { calls.append("confirm "); }
			@Override public void onPositive() { calls.append("positive "); }
			@Override public void onCancel() { calls.append("cancel "); }
			@Override public void onNegative() { calls.append("negative "); }
		};
		show(callback, "no").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		show(callback, "no").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs whatever the clicks posted to the main looper, so every callback has fired before
		// the assertion.
		ShadowLooper.idleMainLooper();
		assertEquals("confirm positive cancel negative ", calls.toString());
	}

	@Test
	public void withoutNegativeTextOnlyThePositiveButtonShows() {
		// With null negative text the negative button is expected to be GONE; a null listener is
		// enough since nothing is clicked.
		AlertDialog dialog = show(null, null);
		assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals("yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void dialogsKeepTheirTextAndButtonsWhenTheScreenTurns() {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		new MessageDialog(null, "title", "message", null, "yes").show(screen.get().getFragmentManager(), "MessageDialog");
		new MessageAskDialog(null, "see www.example.com", "no", "ok").show(screen.get().getFragmentManager(), "MessageAskDialog");
		screen.get().getFragmentManager().executePendingTransactions();
		// Recreate rebuilds the activity, so the fragments are looked up again by their show tags
		// and the checks read the dialogs they rebuilt.
		screen.recreate();

		AlertDialog message = (AlertDialog) ((MessageDialog) screen.get().getFragmentManager().findFragmentByTag("MessageDialog")).getDialog();
		assertEquals("message", org.robolectric.Shadows.shadowOf(message).getMessage().toString());
		assertEquals("yes", message.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		AlertDialog ask = (AlertDialog) ((MessageAskDialog) screen.get().getFragmentManager().findFragmentByTag("MessageAskDialog")).getDialog();
		assertEquals("ok", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("no", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}
}
