package unnamed;

import java.util.ArrayList;

/**
 * Receives the Wi-Fi networks found by a scan started from the settings screen.
 */
public interface ScanResultsCallback {
    void onResults(ArrayList<WifiNetworkInfo> networks);
}
