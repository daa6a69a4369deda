/*
 * Runs a background loop every 10 seconds that pings two fixed hosts. After four rounds in a row
 * where both pings fail, it tells the listener about offline mode, disables WiFi, and later
 * re-enables it. The constructor starts the loop at once, and close or stopChecker end it.
 * Listener callbacks from the loop run on the checker thread, not the UI thread.
 * setSwitcherBlocked pauses the offline timer that drives the switch.
 */
package pl.elnobex.lbx_android.manager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;

public class WifiGSMSwitcher {
    private Handler handler = new Handler();


    private Context context;
    private boolean showLog = true;

    /**
     * Counts consecutive rounds with both pings failing. At 4 the loop stops pinging and times the
     * switch instead, until it resets this to 0.
     */
    public int offlineCount = 0;

    public static int WAKEUP_TIME = 90000;

    public WifiGSMSwitcherListener callback;
    private boolean blocked = false;

    private boolean active = false;

    /**
     * Milliseconds counted in offline mode: reaching WAKEUP_TIME switches to GSM, and reaching
     * twice that switches back to WiFi.
     */
    private long time = 0;
    private long prevTimestamp = 0;
    private boolean waiting = false;

    private Thread thread;
    private long gsmTimestamp = 0;
    
    public interface WifiGSMSwitcherListener {
        void offlineMode();
        void blockWiFi(boolean blocked);
    }


    public WifiGSMSwitcher(Context context, WifiGSMSwitcherListener listener) {
        this.context = context;
        this.callback = listener;

        startChecker();
    }

    public void close() {
        handler.removeCallbacksAndMessages(null);
        stopChecker();
    }


    public  void startChecker () {
        initializeWiFiChecker();
    }

    public void stopChecker () {
        if(thread != null) {
            // The loop checks this only at the top of each round, so the thread can finish its
            // current round and sleep before ending.
            active = false;
            thread = null;
        }
    }

    public void initializeWiFiChecker() {
        active = true;
        thread = new Thread("WiFiCheckerThread") {
            public void run() {
                long diff = 0;

                while(active){
                    if(offlineCount < 4) {
                        boolean ping1 = DeviceUtils.pingHost("8.8.8.8");
                        boolean ping2 = DeviceUtils.pingHost("8.8.4.4");
                        if(!ping1 && !ping2) {
                            offlineCount++;
                            if(offlineCount == 4 ) {
                                // Starting at WAKEUP_TIME makes the next offline round switch to
                                // GSM at once.
                                time = WAKEUP_TIME;
                                // The gap since the last offline round is not counted.
                                prevTimestamp = 0;
                                callback.offlineMode();
                            }
                        } else {
                            offlineCount = 0;
                        }

                    } else {
                        if(!blocked) {
                            if(prevTimestamp != 0) diff = System.currentTimeMillis() - prevTimestamp;
                            prevTimestamp = System.currentTimeMillis();
                            time+=diff;
                            if(time >= WAKEUP_TIME && !waiting){
                                switchToGSM();
                            } else if(time >= WAKEUP_TIME*2 && waiting) {
                                offlineCount = 0;
                                switchToWiFi();
                            }
                        }
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    private void switchToGSM() {
        // Kept so switchToWiFi can log how long GSM lasted.
        gsmTimestamp = System.currentTimeMillis();
        waiting = true;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        callback.blockWiFi(true);
        wifi.setWifiEnabled(false);
        MMLogManager.writeLog("######################### Switch to GSM");
    }

    /**
     * If this is called from outside while offlineCount is still 4, the loop keeps timing from 0
     * and switches to GSM again once time reaches WAKEUP_TIME.
     */
    public void switchToWiFi() {
        waiting = false;
        time = 0;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        callback.blockWiFi(false);
        if(!wifi.isWifiEnabled()) wifi.setWifiEnabled(true);
        // Logs the seconds since switchToGSM with one decimal, e.g. 90500 ms gives 90.5s.
        MMLogManager.writeLog("######################### Switch to WiFi "+ String.format("%.1f", (System.currentTimeMillis()-gsmTimestamp)/1000f)+"s");
    }


    public void setSwitcherBlocked (boolean blocked) {
        MMLogManager.writeLog("setSwitcherBlocked " +blocked);
        this.blocked = blocked;
        // Resetting both makes time count from zero after unblocking, so a full WAKEUP_TIME must
        // pass before a GSM switch.
        if(blocked) time = 0;
        if(blocked) prevTimestamp = 0;
    }
}
