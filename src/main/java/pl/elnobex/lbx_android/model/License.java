/*
 * Loads the license text saved under the key entry of the preferences file named license, passes
 * it through the native stringFromJNI method from the auth library, decodes the bytes as Cp1250
 * and splits the result into fields. Parsing happens once, in the constructor. checkStatus then
 * compares those cached fields with the stored systemId preference and the current time. The
 * format methods turn the second-based timestamps into display text.
 */
package pl.elnobex.lbx_android.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import pl.elnobex.lbx_android.R;

public class License {
    public static final int DEFAULT_FLAG = 0;

    public Context context;
    public long issuedAt;
    public long expiresAt;
    public String product;
    public String systemId, previousSystemId;
    public String owner;
    public String email;
    public String quantity;
    public boolean hardwareBound;

    static {
        System.loadLibrary("auth");
    }

    public static SharedPreferences getPreferences(Context context) {
        // MODE_MULTI_PROCESS makes a fresh fetch pick up changes that another process wrote to the
        // same preferences.
        return context.getSharedPreferences("license", Context.MODE_MULTI_PROCESS);
    }

    public License(Context context) {
        this.context = context;
        SharedPreferences prefs = getPreferences(context);
        // When no key is stored, every field keeps its default, so product and quantity stay null.
        if(prefs.contains("key")) {
            try {
                parseLicense(new String(stringFromJNI(prefs.getString("key", "")), "Cp1250"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when no key is stored and noLicenseCheck is false. It returns -1 when expiresAt is
     * nonzero and already past, and -3 when quantity is missing or the literal text null. It
     * returns 1 when the product matches and either the license is hardware bound or systemId
     * equals the stored preference, and 0 otherwise.
     */
    public int checkStatus(boolean noLicenseCheck) {
        int result = DEFAULT_FLAG;
        SharedPreferences prefs = getPreferences(context);
        if(noLicenseCheck || prefs.contains("key")) {
            String systemId = prefs.getString("systemId", "");
            long expirationTimeSec = this.expiresAt;
            long nowTimeSec = System.currentTimeMillis()/1000L;
            if (expirationTimeSec > 0 && expirationTimeSec < nowTimeSec) {
                result = -1;
            } else if (quantity == null || quantity.compareTo("null") == 0) {
                result = -3;
            } else {
                if (!this.hardwareBound) {
                    if (this.product.compareTo("android_lb523") == 0 && this.systemId.compareTo(systemId) == 0) {
                        result = 1;
                    }
                } else {
                    if (this.product.compareTo("android_lb523") == 0) {
                        result = 1;
                    }
                }
            }
        }

        return result;
    }

    public String formatIssueDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(this.issuedAt * 1000));
    }

    public String formatExpiryDate() {
        // Zero means no expiry, which matches checkStatus skipping its expiry test when expiresAt
        // is 0.
        if (this.expiresAt == 0) {
            return context.getString(R.string.label_unlimited);
        } else {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(this.expiresAt * 1000));
        }
    }

    public int getQuantity() {
        return quantity != null ? Integer.parseInt(quantity) : 0;
    }

    /**
     * Tokens are numbered from 0 in order of appearance, and index 3 and anything past 8 are
     * ignored. StringTokenizer drops empty tokens, so in 1#0##x the empty field is not counted and
     * x becomes token 2, the product. A hardware-bound license moves the parsed id to
     * previousSystemId and blanks systemId.
     */
    public final void parseLicense(String licenseKey) {
        StringTokenizer tokenizer = new StringTokenizer(licenseKey, "#");
        int count = 0;
        while(tokenizer.hasMoreElements()) {
            String token = (String)tokenizer.nextElement();
            switch (count) {
                case 0:
                    this.issuedAt = Long.parseLong(token);
                    break;

                case 1:
                    this.expiresAt = Long.parseLong(token);
                    break;

                case 2:
                    this.product = token;
                    break;

                case 4:
                    this.systemId = token;
                    break;

                case 5:
                    this.owner = token;
                    break;

                case 6:
                    this.email = token;
                    break;

                case 7:
                    this.quantity = token;
                    break;

                case 8:
                    this.hardwareBound = Integer.parseInt(token) == 1;
                    if (this.hardwareBound) {
                        this.previousSystemId = this.systemId;
                        this.systemId = "";
                    }
                    break;
            }
            count++;
        }
    }

    public native byte[] stringFromJNI(String key);
}
