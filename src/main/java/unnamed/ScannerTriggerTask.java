package unnamed;

import android.hardware.barcode.Scanner;

/**
 * Triggers one read of the vendor scanner; the result reaches Scanner.b as message 10 (code) or
 * 12 (error). Then the next key press may trigger again.
 */
public final class ScannerTriggerTask implements Runnable {
    @Override
    public final void run() {
        Scanner.a();
        Scanner.a = Boolean.FALSE;
    }
}
