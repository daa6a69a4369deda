/*
 * Shows a message in a text view that turns links in it into tappable ones. It offers an optional
 * negative button and a positive button, each reported to a DialogListener. The three texts are
 * written to the saved state and read back in onCreateDialog, so they survive recreation through
 * the empty constructor. The listener is not saved, so after recreation it stays null unless the
 * caller assigns the public field again.
 */
package pl.elnobex.lbx_android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import pl.elnobex.lbx_android.R;

public class MessageAskDialog extends DialogFragment {
	public DialogListener listener;

	public String message;
	public String negativeButtonText;
	public String positiveButtonText;

	public MessageAskDialog() {

	}

	@SuppressLint("ValidFragment")
	public MessageAskDialog(DialogListener listener, String message, String negativeButtonText, String positiveButtonText) {
		this.listener = listener;
		this.message = message;
		this.negativeButtonText = negativeButtonText;
		this.positiveButtonText = positiveButtonText;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreateDialog.
		outState.putString("message", message);
		outState.putString("negativeButtonText", negativeButtonText);
		outState.putString("positiveButtonText", positiveButtonText);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Recreated through the empty constructor: the texts come back from the saved state.
		if (savedInstanceState != null) {
			message = savedInstanceState.getString("message");
			negativeButtonText = savedInstanceState.getString("negativeButtonText");
			positiveButtonText = savedInstanceState.getString("positiveButtonText");
		}

		TextView customView = (TextView) View.inflate(getActivity(), R.layout.dialog_text_view, null);
		builder.setView(customView);

		// Back press and outside touches do not close the dialog, so a button must be used.
		builder.setCancelable(false);

		// The message is wrapped in a SpannableString because Linkify adds its link spans to a
		// Spannable.
		SpannableString spannableMessage = new SpannableString(message);
		// Linkify.ALL marks web addresses, email addresses and phone numbers.
		Linkify.addLinks(spannableMessage, Linkify.ALL);

		customView.setText(spannableMessage);
		// LinkMovementMethod makes the link spans respond to taps, and without it the links would
		// show but do nothing.
		customView.setMovementMethod(LinkMovementMethod.getInstance());
		customView.setClickable(true);

		// With a null negative text, only the positive button is shown.
		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, (dialog, id) -> {
				if (listener != null) {
					listener.onNegativeClick();
				}
			});
		}

		builder.setPositiveButton(positiveButtonText, (dialog, id) -> {
			if (listener != null) {
				listener.onPositiveClick();
			}
		});

		return builder.create();

	}
}
