/*
 * Stand-in for the camera's hotspot side: its UDP responder on port 9640. It answers the app's
 * Wi-Fi scan (44 48 04 01 ...) with the networks it was given (44 48 04 08, count, 76-byte
 * entries: SSID, security, quality) and a set-Wi-Fi text (...&wifi_code=<code>&) with result=1,
 * then pairs through Pairing. It binds the address -Dhicamera.hotspot names (127.0.0.2 when
 * unset), not 127.0.0.1: the app receives on 0.0.0.0:9640 and this socket must not take the
 * replies addressed to the app.
 */
package sim.camera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Hotspot {
	public static final int PORT = 9640;
	private static final long REPLY_DELAY_MS = 30;

	/** A network the camera sees; security is the camera's number (the app shows it plus one). */
	public static final class Network {
		final String ssid;
		final int security, quality;

		public Network(String ssid, int security, int quality) {
			this.ssid = ssid;
			this.security = security;
			this.quality = quality;
		}
	}

	private final List<Network> networks;
	private DatagramSocket socket;
	private volatile String setWifi;

	public Hotspot(List<Network> networks) {
		this.networks = new ArrayList<>(networks);
	}

	public synchronized void start() throws IOException {
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("hicamera.hotspot", "127.0.0.2")), PORT));
		final DatagramSocket s = socket;
		Thread t = new Thread(() -> serve(s), "camera-hotspot");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/** The last set-Wi-Fi text received (the settings the camera was told to join), or null. */
	public String lastSetWifi() {
		return setWifi;
	}

	private void serve(DatagramSocket s) {
		byte[] buf = new byte[2048];
		while (!s.isClosed()) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try {
				s.receive(in);
				// The app sends from a socket bound to 0.0.0.0:9640 that it closes right away; a
				// reply that came before the close would reach that socket instead of the app's
				// receiver, so the camera answers a little later, as it would over the air.
				Thread.sleep(REPLY_DELAY_MS);
				String text = new String(buf, 0, in.getLength(), StandardCharsets.UTF_8);
				int code = text.lastIndexOf("&wifi_code=");
				if (in.getLength() >= 4 && buf[0] == 0x44 && buf[1] == 0x48 && buf[2] == 0x04 && buf[3] == 0x01) {
					byte[] list = wifiList();
					s.send(new DatagramPacket(list, list.length, in.getSocketAddress()));
				} else if (text.contains("set_wifi=") && code >= 0) {
					setWifi = text;
					byte[] ok = "result=1".getBytes(StandardCharsets.US_ASCII);
					s.send(new DatagramPacket(ok, ok.length, in.getSocketAddress()));
					int end = text.indexOf('&', code + 11);
					Pairing.pair(text.substring(code + 11, end < 0 ? text.length() : end));
				}
			} catch (IOException | InterruptedException e) {
				// closed by stop(), or a reply that could not be sent
			}
		}
	}

	private byte[] wifiList() {
		int count = Math.min(networks.size(), (2048 - 8) / 76);
		ByteBuffer out = ByteBuffer.allocate(8 + count * 76).order(ByteOrder.LITTLE_ENDIAN);
		out.put(new byte[]{0x44, 0x48, 0x04, 0x08}).putInt(count);
		for (int i = 0; i < count; i++) {
			Network n = networks.get(i);
			byte[] ssid = n.ssid.getBytes(StandardCharsets.UTF_8);
			int at = 8 + i * 76;
			out.position(at);
			out.put(ssid, 0, Math.min(ssid.length, 32));
			out.putInt(at + 32, n.security).putInt(at + 40, n.quality);
		}
		return out.array();
	}
}
