package unnamed;

/**
 * One Wi-Fi network from a scan result.
 */
public final class WifiNetworkInfo {
    public String ssid;
    public String bssid;
}
