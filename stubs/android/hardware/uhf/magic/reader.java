// Stand-in for the vendor UHF RFID reader SDK class of RFID handhelds (not part of Android).
// There is no reader here: an inventory round finds no tag, so the handler gets no message.
package android.hardware.uhf.magic;

import android.os.Handler;

public class reader {
    /** Handler that gets one message per tag found (obj = EPC text). */
    public static Handler a;

    /** Runs one inventory round. */
    public static void Inventory() {
    }

    /** Stops the inventory. */
    public static void c() {
    }

    public static void Close() {
    }
}
