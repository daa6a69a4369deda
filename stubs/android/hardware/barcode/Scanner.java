// Stand-in for the vendor barcode scanner SDK class of scanner handhelds (not part of Android).
// There is no scanner here: a triggered read reports an error (message 12) to the handler.
package android.hardware.barcode;

import android.os.Handler;

public class Scanner {
    /** Handler that gets message 10 (obj = code) or 12 (error). */
    public static Handler b;
    /** Set while a triggered read runs. */
    public static Boolean a = Boolean.FALSE;

    public static void InitSCA() {
    }

    /** Triggers one read. */
    public static void a() {
        if (b != null) {
            b.sendEmptyMessage(12);
        }
    }
}
