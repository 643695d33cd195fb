/*
 * Stand-in for the app's account server (the cloud behind /ipCamera/login.php and checkid.php),
 * written from the app's requests and the way it reads the replies. It keeps accounts with their
 * MD5 passwords, each account's cameras and the cameras' pairing records in a state file, and
 * takes pairing records from the camera stand-in at /ipCamera/announce.php. Binds 127.0.0.1 only.
 * Run: java -cp target/classes sim.server.AccountServer <port> <state file>
 */
package sim.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {
	private final File stateFile;
	private final HttpServer http;
	/** email -> password MD5 */
	private final Map<String, String> users = new LinkedHashMap<>();
	/** email -> uuid -> {name, keyNum, devicepassword, share} */
	private final Map<String, Map<String, String[]>> devices = new LinkedHashMap<>();
	/** udid -> {id, udid, security_code, id_code, time}: the camera's latest pairing record */
	private final Map<String, String[]> pairings = new LinkedHashMap<>();
	private int lastPairingId;

	public AccountServer(int port, File stateFile) throws IOException {
		this.stateFile = stateFile;
		load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/ipCamera/", this::exchange);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value for -Dhicamera.server. */
	public String getBase() {
		return "http://127.0.0.1:" + getPort();
	}

	private void exchange(HttpExchange ex) throws IOException {
		String script = ex.getRequestURI().getPath().substring("/ipCamera/".length());
		String form = "POST".equals(ex.getRequestMethod())
				? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: ex.getRequestURI().getRawQuery();
		String body;
		try {
			body = reply(script, parse(form));
		} catch (IOException stateNotSaved) {
			// the server's own failure
			body = "-1";
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** A form or query string's fields, decoded (none for null). */
	public static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<>();
		if (form == null) {
			return fields;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/**
	 * The body answered to a request of script ("login.php", "checkid.php", "announce.php") with
	 * these fields, or null for an unknown script. Errors are codes in the body, never a status; a
	 * state that can't be saved answers -1.
	 */
	public synchronized String reply(String script, Map<String, String> f) throws IOException {
		if ("checkid.php".equals(script)) {
			String[] found = null;
			for (String[] p : pairings.values()) {
				if (p[3].equals(f.get("id_code")) && (found == null || Integer.parseInt(p[0]) > Integer.parseInt(found[0]))) {
					found = p;
				}
			}
			return found == null ? "0" : "[" + json(new String[]{"id", "udid", "security_code", "id_code", "time"}, found) + "]";
		}
		if ("announce.php".equals(script)) {
			String udid = f.get("udid"), code = f.get("id_code"), security = f.get("security_code");
			if (empty(udid) || empty(code) || security == null) {
				return "-9";
			}
			pairings.put(udid, new String[]{String.valueOf(++lastPairingId), udid, security, code,
					String.valueOf(System.currentTimeMillis() / 1000)});
			save();
			return "1";
		}
		if (!"login.php".equals(script)) {
			return null;
		}
		String function = String.valueOf(f.get("function")), email = f.get("email"), password = f.get("password");
		if (empty(email)) {
			return "-9";
		}
		String stored = users.get(email);
		if ("forgetpassword".equals(function)) {
			if (stored == null) {
				return "-2";
			}
			System.err.println("AccountServer: password reset asked for " + email + " (no mail is sent)");
			return "1";
		}
		if (empty(password)) {
			return "-9";
		}
		if ("register".equals(function)) {
			if (stored != null && !stored.equals(password)) {
				return "-2";
			}
			users.put(email, password);
			save();
			return "1";
		}
		if ("changedpassword".equals(function)) {
			String newPassword = f.get("newpassword");
			// A re-sent request finds its new password already stored.
			if (stored == null || empty(newPassword) || !(stored.equals(newPassword)
					|| stored.equals(password) && stored.equals(f.get("oldpassword")))) {
				return "-2";
			}
			users.put(email, newPassword);
			save();
			return "1";
		}
		if (!password.equals(stored)) {
			return "-2";
		}
		Map<String, String[]> mine = devices.computeIfAbsent(email, k -> new LinkedHashMap<>());
		switch (function) {
		case "login":
			List<String> list = new ArrayList<>();
			for (Map.Entry<String, String[]> d : mine.entrySet()) {
				String[] v = d.getValue();
				list.add(json(new String[]{"uuid", "name", "devicepassword", "keyNum", "share"},
						new String[]{d.getKey(), v[0], v[2], v[1], v[3]}));
			}
			return list.isEmpty() ? "0" : "0[" + String.join(",", list) + "]";
		case "adddevice":
			String uuid = f.get("uuid");
			String[] row = {f.get("name"), f.get("keyNum"), f.get("devicepassword"), f.get("share")};
			if (empty(uuid) || empty(row[0]) || row[1] == null || row[2] == null || !("0".equals(row[3]) || "1".equals(row[3]))) {
				return "-9";
			}
			// Own cameras are re-paired in place; a shared camera is added once.
			String[] old = mine.get(uuid);
			if ("1".equals(row[3]) && old != null && !String.join("\n", old).equals(String.join("\n", row))) {
				return "-3";
			}
			mine.put(uuid, row);
			save();
			return "1";
		case "deletedevice":
			if (mine.remove(f.get("uuid")) == null) {
				return "-3";
			}
			save();
			return "1";
		default:
			return "-9";
		}
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/** One JSON object of string values on one line; brackets are escaped, for the app finds its list by the first [...]. */
	private static String json(String[] keys, String[] values) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.length; i++) {
			sb.append(i == 0 ? "\"" : ",\"").append(keys[i]).append("\":\"");
			for (char c : String.valueOf(values[i]).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c == '[' || c == ']') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
		return sb.append('}').toString();
	}

	// State file: one record a line, tab-separated URL-encoded fields:
	// U email md5 | D email uuid name keyNum devicepassword share | P id udid security_code id_code time
	private void load() throws IOException {
		if (!stateFile.exists()) {
			return;
		}
		for (String line : Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8)) {
			String[] r = line.split("\t", -1);
			for (int i = 0; i < r.length; i++) {
				r[i] = URLDecoder.decode(r[i], StandardCharsets.UTF_8);
			}
			if (r[0].equals("U") && r.length == 3) {
				users.put(r[1], r[2]);
			} else if (r[0].equals("D") && r.length == 7) {
				devices.computeIfAbsent(r[1], k -> new LinkedHashMap<>()).put(r[2], new String[]{r[3], r[4], r[5], r[6]});
			} else if (r[0].equals("P") && r.length == 6) {
				pairings.put(r[2], new String[]{r[1], r[2], r[3], r[4], r[5]});
				lastPairingId = Math.max(lastPairingId, Integer.parseInt(r[1]));
			}
		}
	}

	private void save() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> u : users.entrySet()) {
			line(sb, "U", u.getKey(), u.getValue());
		}
		for (Map.Entry<String, Map<String, String[]>> mine : devices.entrySet()) {
			for (Map.Entry<String, String[]> d : mine.getValue().entrySet()) {
				String[] v = d.getValue();
				line(sb, "D", mine.getKey(), d.getKey(), v[0], v[1], v[2], v[3]);
			}
		}
		for (String[] p : pairings.values()) {
			line(sb, "P", p[0], p[1], p[2], p[3], p[4]);
		}
		File parent = stateFile.getAbsoluteFile().getParentFile();
		parent.mkdirs();
		File tmp = File.createTempFile("state", ".tmp", parent);
		Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		try {
			Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			tmp.delete();
		}
	}

	private static void line(StringBuilder sb, String... fields) {
		for (int i = 0; i < fields.length; i++) {
			sb.append(i == 0 ? "" : "\t").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8));
		}
		sb.append('\n');
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: AccountServer <port> <state file>");
			System.exit(2);
		}
		AccountServer server = new AccountServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Account server stand-in on " + server.getBase() + ", state in " + args[1]);
	}
}
