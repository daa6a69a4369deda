package unnamed;

import pl.elnobex.lbx_android.dialog.DialogListener;

/**
 * DialogListener under the names the screens use: each dialog button or list item reaches every
 * name of its meaning, and a screen overrides only those it needs.
 */
public interface DialogCallback extends DialogListener {
	default void onConfirm() {}

	default void onCancel() {}

	default void onDismiss() {}

	default void onPositive() {}

	default void onNegative() {}

	default void onNeutral() {}

	default void onChoice(int which) {}

	default void onOptionSelected(int which) {}

	default void onSelected(int which) {}

	@Override
	default void onPositiveClick() { onConfirm(); onPositive(); }

	@Override
	default void onNegativeClick() { onCancel(); onNegative(); }

	@Override
	default void onNeutralClick() { onNeutral(); onDismiss(); }

	@Override
	default void onSelectedItem(int selectedItem) { onChoice(selectedItem); onOptionSelected(selectedItem); onSelected(selectedItem); }
}
