package pl.elnobex.lbx_android;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import pl.elnobex.lbx_android.model.License;

/**
 * Robolectric loads no native library: the licence decoder answers here as its stand-in
 * (stubs/libauth) does, so every key decodes to "error" and the check stays in force.
 */
@Implements(License.class)
public class RefusingLicense {
	@Implementation
	public byte[] stringFromJNI(String key) {
		return "error".getBytes(StandardCharsets.US_ASCII);
	}
}
