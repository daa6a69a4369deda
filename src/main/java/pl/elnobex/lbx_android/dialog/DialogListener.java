/*
 * Shared button and list-selection callbacks used by the dialog fragments.
 */
package pl.elnobex.lbx_android.dialog;

public interface DialogListener {
	void onNegativeClick();

	void onPositiveClick();

	void onNeutralClick();

	void onSelectedItem(int selectedItem);

}
