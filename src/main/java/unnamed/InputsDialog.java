/*
 * Shows one checkbox per entry of R.array.inputNames, starting each from its saved "input" + index
 * flag. Ticks change only a local array. OK writes every flag back and then calls onPositiveClick,
 * while cancel calls onNegativeClick and saves nothing. A callback may be null.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import pl.elnobex.lbx_android.R;

/**
 * Which logger inputs are used: one checkbox per input (T1-T4, doors 1-2), kept in the "inputs"
 * preferences as input0..input5 (default on). OK saves them and calls onConfirm.
 */
public class InputsDialog extends DialogFragment {
    public String title;
    public DialogCallback callback;

    /**
     * With this constructor, title and callback stay null, which is why the buttons null-check the
     * callback.
     */
    public InputsDialog() {
    }

    public InputsDialog(String title, DialogCallback callback) {
        this.title = title;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keys depend only on array position, so reordering inputNames changes which saved flag a
        // name shows.
        final SharedPreferences preferences = getActivity().getSharedPreferences("inputs", Context.MODE_MULTI_PROCESS);
        String[] names = getResources().getStringArray(R.array.inputNames);
        // A missing key reads as true, so on first use every input is ticked.
        final boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++)
            checked[i] = preferences.getBoolean("input" + i, true);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Only the array changes here; nothing is stored until OK.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        for (int i = 0; i < checked.length; i++)
                            editor.putBoolean("input" + i, checked[i]);
                        // apply() writes the preferences asynchronously, before the callback runs.
                        editor.apply();
                        if (callback != null) callback.onPositiveClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onNegativeClick();
                    }
                })
                .create();
    }
}
