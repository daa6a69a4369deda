package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * Text and preference-key helpers: a toast from a string id (showAlert), a key or label plus a
 * number (sectionPrefix), two texts joined (joinPath), an indexed int preference (getIndexedInt).
 */
public final class StringHelper {

	/**
	 * Toast of res's string resId on ctx; duration 0 is LENGTH_SHORT.
	 */
	public static void showAlert(Context ctx, int resId, Context res, int duration) {
		Toast.makeText(ctx, res.getString(resId), duration).show();
	}

	public static String sectionPrefix(String prefix, int index) {
		return prefix + index;
	}

	public static String joinPath(String first, String second) {
		return first + second;
	}

	public static StringBuilder newBuilder(String text) {
		return new StringBuilder(text);
	}

	public static String appendResource(Context context, int resId, StringBuilder sb, String suffix) {
		return sb.append(context.getString(resId)).append(suffix).toString();
	}

	public static void appendSection(Context context, int resId, StringBuilder sb, String separator, int number) {
		sb.append(context.getString(resId)).append(separator).append(number);
	}

	/**
	 * label, made printable, padded to width, appended to out.
	 */
	public static void appendLabel(String label, boolean plain, boolean pdf, int width, StringBuilder out) {
		out.append(DeviceUtils.padRight(DeviceUtils.formatText(label, plain, pdf), width));
	}

	/**
	 * Stores the trimmed text of input under key.
	 */
	public static void putText(EditText input, SharedPreferences.Editor editor, String key) {
		editor.putString(key, input.getText().toString().trim());
	}

	public static int getIndexedInt(String key, int index, SharedPreferences preferences, int defValue) {
		return preferences.getInt(key + index, defValue);
	}

	/**
	 * Adds a report row: label, and args formatted by format after what sb holds.
	 */
	public static void addFormattedRow(Locale locale, String format, Object[] args, StringBuilder sb, ReportActivity activity, String label, LinearLayout parent) {
		parent.addView(activity.createRowView(label, sb.append(String.format(locale, format, args)).toString()));
	}
}
