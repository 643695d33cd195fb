// Stand-in for the javastruct library's CString: a fixed-size, NUL-padded C string field.
package struct;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CString {

	final byte[] buffer;

	public CString(int length) {
		buffer = new byte[length];
	}

	/** UTF-8, cut to length - 1 bytes (on a character boundary) so a NUL always ends it; the rest is zeroed. */
	public void setString(String value) {
		Arrays.fill(buffer, (byte) 0);
		if (value == null) {
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		int n = Math.min(bytes.length, buffer.length - 1);
		if (n < bytes.length) {
			while (n > 0 && (bytes[n] & 0xC0) == 0x80) {
				n--;
			}
		}
		if (n > 0) {
			System.arraycopy(bytes, 0, buffer, 0, n);
		}
	}

	/** The text up to the first NUL. */
	@Override
	public String toString() {
		int n = 0;
		while (n < buffer.length && buffer[n] != 0) {
			n++;
		}
		return new String(buffer, 0, n, StandardCharsets.UTF_8);
	}
}
