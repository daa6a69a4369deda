/*
 * Shows a non-cancellable message with a positive button and an optional negative button, and
 * reports presses to a DialogListener. Each constructor gives one form: a plain message with two
 * buttons, a spanned message with one button, or a plain message with a title. The texts,
 * including the spanned one, are written to the saved state and restored in onCreateDialog after
 * recreation through the empty constructor. The listener is not saved.
 */
package pl.elnobex.lbx_android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spanned;

public class MessageDialog extends DialogFragment {
	private DialogListener listener;

	private String title;
	public String message;
	public String negativeButtonText;
	public String positiveButtonText;
	private Spanned spannableMessage;

	public MessageDialog() {

	}

	@SuppressLint("ValidFragment")
	public MessageDialog(DialogListener listener, String message, String negativeButtonText, String positiveButtonText) {
		this.listener = listener;
		this.message = message;
		this.negativeButtonText = negativeButtonText;
		this.positiveButtonText = positiveButtonText;
	}

	@SuppressLint("ValidFragment")
	public MessageDialog(DialogListener listener, Spanned spannableMessage, String positiveButtonText) {
		this.listener = listener;
		this.spannableMessage = spannableMessage;
		this.positiveButtonText = positiveButtonText;
	}

	@SuppressLint("ValidFragment")
	public MessageDialog(DialogListener listener, String title, String message, String negativeButtonText, String positiveButtonText) {
		this.listener = listener;
		this.title = title;
		this.message = message;
		this.negativeButtonText = negativeButtonText;
		this.positiveButtonText = positiveButtonText;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("message", message);
		// The spanned text is stored as a CharSequence and read back with getCharSequence, then
		// cast to Spanned.
		outState.putCharSequence("spannableMessage", spannableMessage);
		outState.putString("negativeButtonText", negativeButtonText);
		outState.putString("positiveButtonText", positiveButtonText);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Recreated through the empty constructor: the texts come back from the saved state.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			message = savedInstanceState.getString("message");
			spannableMessage = (Spanned) savedInstanceState.getCharSequence("spannableMessage");
			negativeButtonText = savedInstanceState.getString("negativeButtonText");
			positiveButtonText = savedInstanceState.getString("positiveButtonText");
		}

		builder.setCancelable(false);

		// Only the five-argument constructor sets a title, and the other forms show none.
		if (title != null)
			builder.setTitle(title);

		// The spanned-message constructor leaves this null, so that form has only the positive
		// button.
		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onNegativeClick();
					}
				}
			});
		}

		// The plain message wins when both are set. The spanned constructor leaves message null,
		// so its spanned text is the one shown.
		builder.setMessage((message == null) ? spannableMessage : message).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					listener.onPositiveClick();
				}
			}
		});

		return builder.create();

	}
}
