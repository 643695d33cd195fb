/*
 * Stand-in for the camera's side of pairing: the camera that waits to be paired hears the sound
 * message (S:<ssid>;P:<password>;C:<search code>;) or gets the Wi-Fi settings over UDP (Hotspot),
 * takes the user the app will log in with (search code + its security code, password admin) and
 * posts its pairing record (udid, id_code, security_code) to the account server at the base that
 * -Dhicamera.server names (nothing is posted when it is unset).
 */
package sim.camera;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class Pairing {
	public interface Device {
		String getDid();

		String getSecurityCode();

		void paired(String user, String password);
	}

	private static volatile Device device;

	private Pairing() {
	}

	/** The camera waiting to be paired, or null when none listens. */
	public static void setDevice(Device d) {
		device = d;
	}

	/** The camera hears a sound message; one of another form is not for it. */
	public static void hear(String soundMessage) {
		if (soundMessage == null || !soundMessage.startsWith("S:") || !soundMessage.endsWith(";")) {
			return;
		}
		int p = soundMessage.indexOf(";P:"), c = soundMessage.lastIndexOf(";C:");
		if (p < 0 || c < p) {
			return;
		}
		pair(soundMessage.substring(c + 3, soundMessage.length() - 1));
	}

	/** Pairs the waiting camera with the app whose search code this is. */
	static void pair(String code) {
		Device d = device;
		if (d == null || code.isEmpty()) {
			return;
		}
		d.paired(code + d.getSecurityCode(), "admin");
		String base = System.getProperty("hicamera.server");
		if (base == null) {
			return;
		}
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(base + "/ipCamera/announce.php").openConnection();
			http.setConnectTimeout(2000);
			http.setReadTimeout(2000);
			http.setDoOutput(true);
			byte[] form = ("udid=" + enc(d.getDid()) + "&id_code=" + enc(code) + "&security_code=" + enc(d.getSecurityCode()))
					.getBytes(StandardCharsets.UTF_8);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream os = http.getOutputStream()) {
				os.write(form);
			}
			try (InputStream in = http.getInputStream()) {
				in.readAllBytes();
			}
			http.disconnect();
		} catch (IOException e) {
			System.err.println("camera: pairing record not posted: " + e);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
