package pl.elnobex.lbx_android.common;

/**
 * Device, network and Wi-Fi helpers shared by the screens and the service.
 */
public class Utils {
}
