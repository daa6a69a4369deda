// Stand-in for the vendor UHF RFID reader SDK class of RFID handhelds (not part of Android).
// There is no reader here: an inventory round finds the tags put into `tags` (none unless a test
// or try puts some there), one message each to the handler.
package android.hardware.uhf.magic;

import android.os.Handler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class reader {
    /** Handler that gets one message per tag found (obj = EPC text). */
    public static Handler a;

    /** EPCs of the tags in the reader's field, found by the next inventory round. */
    public static final Queue<String> tags = new ConcurrentLinkedQueue<>();

    /** Runs one inventory round. */
    public static void Inventory() {
        for (String epc; (epc = tags.poll()) != null; )
            a.obtainMessage(0, epc).sendToTarget();
    }

    /** Stops the inventory. */
    public static void c() {
    }

    public static void Close() {
    }
}
