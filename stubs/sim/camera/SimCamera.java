/*
 * Stand-in for the IP camera itself (the device at the far end of the P2P link). It registers
 * under its DID with the P2P stand-in and answers each command the SDK sends from its own state:
 * user table, settings, clock offset, SD card with recordings and motion events. A run or test
 * gives it that state through the seed API below or a seed folder (loadSeeds); nothing in it runs
 * on timers. Frames are raw I420 pictures drawn from its state (flip, mirror and IR visible),
 * sent only while live view or playback is open; no codec. Frame size: the video level's size
 * (0 1920x1080, 1 1280x720, 2 1136x640, 3 848x480) divided by setScale (default 8, for speed).
 */
package sim.camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import sim.media.AviWriter;
import sim.p2p.P2P;

public class SimCamera implements P2P.Device, Pairing.Device {
	public static final int START = 0x4A485354;
	private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {1136, 640}, {848, 480}};
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final Map<String, SimCamera> cameras = new HashMap<>();

	private final String did;
	private String name = "IPCAM", searchCode, securityCode = "ABCDE", devicePwd = "admin";
	private String firmware = "SIM-CAM V1.0", buildTime = "20240101120000", appVersion = "1.0";
	private final String[] userName = new String[8], userPwd = new String[8];
	private final int[] userEnable = new int[8], userRight = new int[8];
	private int flip, mirror, ir, led = 1, mdEnable, mdSensitivity = 1, level = 2, battery = 6;
	private int audioSend, audioType = 1, scale = 8, maxSessions = 4;
	private byte[] rec = new byte[352];
	private long clockOffsetMs, zoneOffset;
	private boolean sdInserted = true;
	private int sdTotalMb = 7600, formatProgress = -1;
	private final TreeSet<String> recordings = new TreeSet<>(Collections.reverseOrder());
	private final List<String[]> events = new ArrayList<>();
	private final Map<String, File> files = new HashMap<>();
	private final List<Hotspot.Network> wifi = new ArrayList<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final ConcurrentLinkedQueue<byte[]> echo = new ConcurrentLinkedQueue<>();
	private volatile long talkBytes;

	/** A camera with the factory user admin/admin; start() puts it on line. */
	public SimCamera(String did) {
		this.did = did;
		addUser("admin", "admin");
		ByteBuffer r = le(352).putInt(0);
		for (int i = 0; i < 21 * 4; i++) {
			r.putInt(-1);
		}
		r.putInt(0).putInt(0).putInt(1);
		rec = r.array();
	}

	public static synchronized SimCamera find(String did) {
		return did == null ? null : cameras.get(did.toUpperCase());
	}

	public SimCamera start() {
		synchronized (SimCamera.class) {
			cameras.put(did.toUpperCase(), this);
		}
		P2P.register(did, this);
		return this;
	}

	/** Off line: unregistered and every link closed. */
	public void stop() {
		P2P.unregister(did);
		dropLinks();
	}

	/** Closes every open link, as a network loss or reboot would; the camera stays on line. */
	public void dropLinks() {
		for (Conn c : conns) {
			c.s.close();
		}
	}

	// ---- seed API -------------------------------------------------------------------------

	public synchronized SimCamera addUser(String user, String password) {
		int slot = slotOf(user);
		for (int i = 0; slot < 0 && i < 8; i++) {
			if (userEnable[i] == 0) {
				slot = i;
			}
		}
		if (slot >= 0) {
			userName[slot] = user;
			userPwd[slot] = password;
			userEnable[slot] = 1;
			userRight[slot] = slot == 0 ? 1 : 0;
		}
		return this;
	}

	public synchronized SimCamera removeUser(String user) {
		int slot = slotOf(user);
		if (slot >= 0) {
			userEnable[slot] = 0;
		}
		return this;
	}

	/** name: yyyyMMdd/K_HHmmss_HHmmss.avi, K being S (schedule) or A (alarm). */
	public synchronized SimCamera addRecording(String name) {
		if (!name.matches("\\d{8}/[A-Z]_\\d{6}_\\d{6}\\.avi")) {
			throw new IllegalArgumentException(name);
		}
		recordings.add(name);
		return this;
	}

	public synchronized List<String> getRecordings() {
		return new ArrayList<>(recordings);
	}

	/** Times as yyyyMMddHHmmss; stop null while the event lasts. Pushes 2001 if detection is on. */
	public SimCamera addMotionEvent(String start, String stop) {
		synchronized (this) {
			events.add(new String[] {start, stop});
			events.sort((a, b) -> b[0].compareTo(a[0]));
		}
		if (mdEnable != 0) {
			notice(2001, time(le(24), parse(start)));
		}
		return this;
	}

	public SimCamera setSdCard(boolean inserted) {
		sdInserted = inserted;
		notice(2000, le(4).putInt(sdStatus()));
		return this;
	}

	public SimCamera setBattery(int level) {
		battery = level;
		notice(2004, le(4).putInt(level));
		return this;
	}

	/** The camera's own image switches (flip, mirror, IR) and LED changed on it; pushes 2002. */
	public SimCamera setButtons(int flip, int mirror, int ir, int led) {
		this.flip = flip;
		this.mirror = mirror;
		this.ir = ir;
		this.led = led;
		buttons();
		return this;
	}

	/** Sets the camera's clock (epoch ms); getClock() reads it as it runs on. */
	public SimCamera setClock(long epochMs) {
		clockOffsetMs = epochMs - System.currentTimeMillis();
		return this;
	}

	public long getClock() {
		return System.currentTimeMillis() + clockOffsetMs;
	}

	public synchronized SimCamera addWifi(String ssid, int security, int quality) {
		wifi.add(new Hotspot.Network(ssid, security, quality));
		return this;
	}

	/** The Wi-Fi networks the camera sees, for its Hotspot responder: new Hotspot(getWifiList()). */
	public synchronized List<Hotspot.Network> getWifiList() {
		return new ArrayList<>(wifi);
	}

	/** Divides the frame size of every video level; 1 gives full size. */
	public SimCamera setScale(int divisor) {
		scale = Math.max(1, divisor);
		return this;
	}

	public SimCamera setName(String name) {
		this.name = name;
		return this;
	}

	public SimCamera setFirmware(String firmware, String buildTime) {
		this.firmware = firmware;
		this.buildTime = buildTime;
		return this;
	}

	public SimCamera setSearchCode(String code) {
		searchCode = code;
		return this;
	}

	public SimCamera setSecurityCode(String code) {
		securityCode = code;
		return this;
	}

	/** The live frame size now: {width, height}. */
	public int[] frameSize() {
		int[] s = SIZES[Math.max(0, Math.min(3, level))];
		return new int[] {Math.max(2, s[0] / scale & ~1), Math.max(2, s[1] / scale & ~1)};
	}

	/** Bytes of talk audio received. */
	public long getTalkBytes() {
		return talkBytes;
	}

	public String getDid() {
		return did;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public String getName() {
		return name;
	}

	/**
	 * Pairing done: the app's user (its search code + this security code) joins the table; its
	 * password is the device password that phones the camera is shared to log in with.
	 */
	public void paired(String user, String password) {
		addUser(user, password);
		devicePwd = password;
		if (user.endsWith(securityCode)) {
			searchCode = user.substring(0, user.length() - securityCode.length());
		}
	}

	/**
	 * Registers one camera per *.properties file of dir and starts it. Keys: did (required),
	 * users=name:pwd,... (replaces admin/admin), recordings=name,..., events=start-stop,...
	 * (stop may be empty), sdcard, battery, scale, name, searchCode, securityCode,
	 * wifi=ssid:security:quality,...
	 */
	public static void loadSeeds(File dir) {
		File[] list = dir.listFiles((d, n) -> n.endsWith(".properties"));
		for (int i = 0; list != null && i < list.length; i++) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(list[i])) {
				p.load(in);
			} catch (IOException e) {
				continue;
			}
			SimCamera c = new SimCamera(p.getProperty("did"));
			if (p.getProperty("users") != null) {
				c.removeUser("admin");
			}
			for (String u : items(p, "users")) {
				c.addUser(u.split(":", 2)[0], u.split(":", 2)[1]);
			}
			for (String r : items(p, "recordings")) {
				c.addRecording(r);
			}
			for (String e : items(p, "events")) {
				String[] t = e.split("-", -1);
				c.addMotionEvent(t[0], t[1].isEmpty() ? null : t[1]);
			}
			for (String w : items(p, "wifi")) {
				c.addWifi(w.split(":")[0], Integer.parseInt(w.split(":")[1]), Integer.parseInt(w.split(":")[2]));
			}
			c.sdInserted = Boolean.parseBoolean(p.getProperty("sdcard", "true"));
			c.battery = Integer.parseInt(p.getProperty("battery", "6"));
			c.scale = Integer.parseInt(p.getProperty("scale", "8"));
			c.name = p.getProperty("name", c.name);
			c.searchCode = p.getProperty("searchCode");
			c.securityCode = p.getProperty("securityCode", c.securityCode);
			c.start();
		}
	}

	private static String[] items(Properties p, String key) {
		String v = p.getProperty(key, "").trim();
		return v.isEmpty() ? new String[0] : v.split("\\s*,\\s*");
	}

	// ---- P2P.Device -----------------------------------------------------------------------

	@Override
	public P2P.SearchReply search(String code) {
		if (searchCode != null && !searchCode.equals(code)) {
			return null;
		}
		P2P.SearchReply r = new P2P.SearchReply();
		r.type = 1;
		r.id = did;
		r.name = name;
		r.mac = "02:00:00:" + Integer.toHexString(did.hashCode() & 0xffffff);
		r.ip = "127.0.0.1";
		r.port = 9640;
		r.version = 15;
		r.safeCode = securityCode;
		r.searchCode = code;
		r.busy = loggedIn() >= maxSessions;
		return r;
	}

	@Override
	public void accept(P2P.Session s) {
		Conn c = new Conn(s);
		conns.add(c);
		new Thread(() -> serve(c), "SimCamera-cmd").start();
		new Thread(() -> talk(c), "SimCamera-talk").start();
	}

	private final class Conn {
		final P2P.Session s;
		volatile boolean loggedIn, live, playback, talking, mediaRunning;
		volatile long pbMs, pbEndMs;
		volatile int download;

		Conn(P2P.Session s) {
			this.s = s;
		}
	}

	private int loggedIn() {
		int n = 0;
		for (Conn c : conns) {
			n += c.loggedIn ? 1 : 0;
		}
		return n;
	}

	private void serve(Conn c) {
		byte[] head = new byte[16];
		while (read(c.s, P2P.CH_CMD, head)) {
			ByteBuffer h = le(head);
			int start = h.getInt(), cmd = h.getInt(), len = h.getInt();
			byte[] body = new byte[Math.max(0, Math.min(len, 1 << 20))];
			if (start != START || len != body.length || !read(c.s, P2P.CH_CMD, body)) {
				break;
			}
			ByteBuffer out = le(1 << 16);
			int ret;
			try {
				ret = c.loggedIn || cmd == 0 ? handle(c, cmd, le(body), out) : -1;
			} catch (RuntimeException e) {
				out.clear();
				ret = -1;
			}
			send(c, P2P.CH_CMD, cmd, le(4).putInt(ret), out);
			if (cmd == 0 && ret == 0) {
				send(c, P2P.CH_NOTICE, 2004, le(4).putInt(battery), null);
			} else if (cmd == 1) {
				dropLinks();
			}
		}
		c.s.close();
		conns.remove(c);
	}

	/** The reply code; the reply payload goes into out. */
	private int handle(Conn c, int cmd, ByteBuffer in, ByteBuffer out) {
		switch (cmd) {
		case 0:
			return login(c, cstr(in, 32), cstr(in, 32));
		case 1: case 5: case 8: case 10:
			return 0;
		case 4:
			clockOffsetMs = in.getLong() * 1000 - System.currentTimeMillis();
			zoneOffset = in.getLong();
			return 0;
		case 6:
			return eventList(in.getInt(), in.getInt(), out);
		case 9:
			c.live = true;
			media(c);
			return 0;
		case 11:
			c.live = false;
			return 0;
		case 12:
			return playback(c, recordingNamed(cstr(in, 32)), null, null);
		case 13:
			LocalDateTime from = time(in), to = time(in);
			return playback(c, recordingAt(from), from, to);
		case 14:
			c.playback = false;
			return 0;
		case 16:
			in.getInt();
			return delete(in.getInt(), cstr(in, 64));
		case 17:
			return download(c, in.getInt(), in.getInt(), cstr(in, 64), out);
		case 18:
			c.download++;
			return 0;
		case 19:
			in.getInt();
			return deleteEvents(time(in), time(in));
		case 100:
			out.putInt(sdStatus()).putInt(sdInserted ? sdTotalMb : 0).putInt(sdInserted ? sdFreeMb() : 0);
			return 0;
		case 104:
			if (!sdInserted) {
				return -1;
			}
			formatProgress = 0;
			return 0;
		case 105:
			return formatStep(out);
		case 200: case 201:
			return list(cmd, in, out);
		case 300:
			out.putInt(flip).putInt(mirror).putInt(ir);
			return 0;
		case 301:
			flip = in.getInt();
			mirror = in.getInt();
			ir = in.getInt();
			buttons();
			return 0;
		case 304:
			cstr(out, firmware, 32);
			cstr(out, buildTime, 32);
			cstr(out, appVersion, 32);
			return 0;
		case 305:
			name = cstr(in, 32);
			return 0;
		case 306:
			out.putInt(mdEnable).putInt(mdSensitivity);
			return 0;
		case 307:
			mdEnable = in.getInt();
			mdSensitivity = in.getInt();
			return 0;
		case 308:
			out.put(rec);
			return 0;
		case 309:
			if (in.remaining() != rec.length) {
				return -1;
			}
			rec = in.array().clone();
			return 0;
		case 310:
			out.putInt(led);
			return 0;
		case 311:
			led = in.getInt();
			buttons();
			return 0;
		case 312:
			out.putInt(audioSend).putInt(audioType);
			return 0;
		case 313:
			audioSend = in.getInt();
			audioType = in.getInt();
			return 0;
		case 316:
			return users(null, out);
		case 317:
			return in.remaining() == 8 * 76 ? users(in, null) : -1;
		case 318:
			out.putInt(level);
			return 0;
		case 319:
			int l = in.getInt();
			if (l < 0 || l > 3) {
				return -1;
			}
			level = l;
			return 0;
		case 321:
			out.putInt(battery);
			return 0;
		case 2200: case 2201:
			c.talking = cmd == 2200;
			return 0;
		default:
			return -1;
		}
	}

	/**
	 * A user not in the table whose name ends with the security code and who brings the device
	 * password is a phone the camera was shared to: it takes a free (never used) slot. A disabled
	 * (revoked) user is refused.
	 */
	private synchronized int login(Conn c, String user, String password) {
		int slot = slotOf(user), free = -1;
		for (int i = 0; slot < 0 && i < 8; i++) {
			if (user.equals(userName[i])) {
				return -2;
			}
			if (free < 0 && userEnable[i] == 0 && (userName[i] == null || userName[i].isEmpty())) {
				free = i;
			}
		}
		boolean shared = slot < 0 && user.length() > securityCode.length() && user.endsWith(securityCode);
		if (slot < 0 && !shared) {
			return -2;
		}
		if (!(shared ? devicePwd : userPwd[slot]).equals(password)) {
			return -1;
		}
		if (shared && free < 0) {
			return -3;
		}
		if (loggedIn() >= maxSessions) {
			return -4;
		}
		if (shared) {
			userName[free] = user;
			userPwd[free] = password;
			userEnable[free] = 1;
			userRight[free] = 0;
		}
		c.loggedIn = true;
		return 0;
	}

	private int slotOf(String user) {
		for (int i = 0; i < 8; i++) {
			if (userEnable[i] != 0 && userName[i].equals(user)) {
				return i;
			}
		}
		return -1;
	}

	private synchronized int users(ByteBuffer in, ByteBuffer out) {
		for (int i = 0; i < 8; i++) {
			if (in != null) {
				userEnable[i] = in.getInt();
				userName[i] = cstr(in, 32);
				userPwd[i] = cstr(in, 32);
				userRight[i] = in.getInt();
				in.getInt();
			} else {
				out.putInt(userEnable[i]);
				cstr(out, userName[i], 32);
				cstr(out, userPwd[i], 32);
				out.putInt(userRight[i]).putInt(0);
			}
		}
		return 0;
	}

	private void buttons() {
		notice(2002, le(20).putInt(flip).putInt(mirror).putInt(led).putInt(ir).putInt(audioSend));
	}

	private int sdStatus() {
		int formatting = formatProgress >= 0 ? 1 : 0;
		int on = sdInserted ? 1 : 0;
		return on | on << 1 | (on & (1 - formatting)) << 2 | (on & (rec[0] != 0 ? 1 : 0)) << 3 | formatting << 5;
	}

	private synchronized int sdFreeMb() {
		long used = 0;
		for (String r : recordings) {
			used += file(r).length();
		}
		return (int) (sdTotalMb - (used + (1 << 20) - 1) / (1 << 20));
	}

	private int formatStep(ByteBuffer out) {
		if (!sdInserted) {
			return -1;
		}
		if (formatProgress >= 0) {
			formatProgress += 25;
		}
		out.putInt(formatProgress < 0 ? 100 : formatProgress);
		if (formatProgress >= 100) {
			synchronized (this) {
				recordings.clear();
				events.clear();
				files.clear();
			}
			formatProgress = -1;
			notice(2000, le(4).putInt(sdStatus()));
		}
		return 0;
	}

	private synchronized int eventList(int start, int count, ByteBuffer out) {
		int n = Math.max(0, Math.min(Math.min(count, 500), events.size() - start));
		out.putInt(start).putInt(n).putInt(events.size()).putInt(0);
		for (int i = 0; i < n; i++) {
			String[] e = events.get(start + i);
			time(out.putInt(1), parse(e[0]));
			time(out, parse(e[1]));
		}
		return 0;
	}

	private synchronized int deleteEvents(LocalDateTime from, LocalDateTime to) {
		int before = events.size();
		events.removeIf(e -> !parse(e[0]).isBefore(from) && !parse(e[0]).isAfter(to));
		return events.size() < before ? 0 : -1;
	}

	/** 200: day folders, 201: files, of the window, newest first, at most num of them. */
	private synchronized int list(int cmd, ByteBuffer in, ByteBuffer out) {
		int type = in.getInt(), channel = in.getInt();
		LocalDateTime from = time(in), to = time(in);
		int num = in.getInt();
		List<String> names = new ArrayList<>();
		for (String r : recordings) {
			LocalDateTime t = parse(r.substring(0, 8) + r.substring(11, 17));
			String item = cmd == 200 ? r.substring(0, 8) : r;
			if ((from == null || !t.isBefore(from)) && (to == null || !t.isAfter(to))
					&& !names.contains(item) && names.size() < Math.min(num, 500)) {
				names.add(item);
			}
		}
		time(time(out.putInt(type).putInt(channel), from), to).putInt(names.size());
		for (String n : names) {
			cstr(out, n, 64);
		}
		return 0;
	}

	private synchronized int delete(int fileType, String path) {
		boolean dir = fileType == 0;
		boolean removed = recordings.removeIf(r -> dir ? r.startsWith(path + "/") : r.equals(path));
		return removed ? 0 : -1;
	}

	private synchronized String recordingNamed(String name) {
		return recordings.contains(name) ? name : null;
	}

	private synchronized String recordingAt(LocalDateTime t) {
		for (String r : recordings) {
			if (t != null && !t.isBefore(begin(r)) && t.isBefore(end(r))) {
				return r;
			}
		}
		return null;
	}

	private static LocalDateTime begin(String r) {
		return parse(r.substring(0, 8) + r.substring(11, 17));
	}

	private static LocalDateTime end(String r) {
		LocalDateTime e = parse(r.substring(0, 8) + r.substring(18, 24));
		return e.isAfter(begin(r)) ? e : e.plusDays(1);
	}

	private int playback(Conn c, String r, LocalDateTime from, LocalDateTime stop) {
		c.playback = false;
		if (r == null) {
			return -1;
		}
		LocalDateTime end = stop == null || stop.isAfter(end(r)) ? end(r) : stop;
		c.pbEndMs = end.toEpochSecond(ZoneOffset.UTC) * 1000;
		c.pbMs = (from == null ? begin(r) : from).toEpochSecond(ZoneOffset.UTC) * 1000;
		c.playback = true;
		media(c);
		return 0;
	}

	private int download(Conn c, int offset, int packet, String name, ByteBuffer out) {
		File f;
		synchronized (this) {
			f = recordings.contains(name) ? file(name) : null;
		}
		if (f == null || offset < 0 || offset > f.length()) {
			return -1;
		}
		out.putInt((int) f.length());
		int token = ++c.download;
		new Thread(() -> {
			byte[] buf = new byte[Math.max(1024, Math.min(packet, 65536))];
			try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
				int total = (int) in.length();
				in.seek(offset);
				for (int pos = offset, n; pos < total && c.download == token; pos += n) {
					n = in.read(buf, 0, Math.min(buf.length, total - pos));
					if (!send(c, P2P.CH_DOWNLOAD, 1002, le(12).putInt(pos).putInt(total).putInt(n),
							ByteBuffer.wrap(buf, 0, n).position(n))) {
						return;
					}
				}
			} catch (IOException e) {
				c.s.close();
			}
		}, "SimCamera-download").start();
		return 0;
	}

	/** The recording's file: an AVI of one small frame a second, made on first use. */
	private File file(String r) {
		File f = files.get(r);
		if (f == null) {
			try {
				f = File.createTempFile("simcam", ".avi");
				f.deleteOnExit();
				AviWriter w = new AviWriter(f, 32, 18, 1, false);
				long s0 = begin(r).toEpochSecond(ZoneOffset.UTC);
				for (long s = s0; s < end(r).toEpochSecond(ZoneOffset.UTC); s++) {
					byte[] p = picture(32, 18, false, false, false, (int) (s - s0));
					w.video(p, 0, p.length, true);
				}
				w.close();
				files.put(r, f);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return f;
	}

	private void media(Conn c) {
		synchronized (c) {
			if (c.mediaRunning) {
				return;
			}
			c.mediaRunning = true;
		}
		new Thread(() -> {
			for (int tick = 0, seq = 0; ; tick++) {
				synchronized (c) {
					if (c.s.isClosed() || !(c.live || c.playback)) {
						c.mediaRunning = false;
						return;
					}
				}
				long now = System.currentTimeMillis() + clockOffsetMs;
				if (c.live && tick % 2 == 0) {
					int[] wh = frameSize();
					frame(c, 0, 0, (int) (now / 1000), seq++, wh, picture(wh[0], wh[1], flip != 0, mirror != 0, ir == 2, (int) (now / 1000 % 60)));
				}
				if (c.live && audioSend != 0) {
					byte[] a = echo.poll();
					if (a == null) {
						a = new byte[320];
						java.util.Arrays.fill(a, (byte) 0xD5);
					}
					frame(c, 2, 0, (int) (now / 1000), seq++, new int[] {0, 0}, a);
				}
				if (c.playback && tick % 2 == 0) {
					int sec = (int) (c.pbMs / 1000);
					int[] wh = frameSize();
					frame(c, 0, 3, sec, seq++, wh, picture(wh[0], wh[1], flip != 0, mirror != 0, ir == 2, sec % 60));
					c.pbMs += 80;
					c.playback = c.pbMs <= c.pbEndMs; // the stop second is played too
				}
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "SimCamera-media").start();
	}

	/** Frame head: frame type, stream (0 live, 3 playback), seconds, seq, width, height, codec. */
	private void frame(Conn c, int type, int stream, int sec, int seq, int[] wh, byte[] data) {
		ByteBuffer h = le(28).putInt(type).putInt(stream).putInt(sec).putInt(seq).putInt(wh[0]).putInt(wh[1])
				.putInt(type == 2 ? audioType : 0);
		send(c, P2P.CH_DATA, 1000, h, ByteBuffer.wrap(data).position(data.length));
	}

	/** Talk audio from the app: counted, and echoed back while audio is sent. */
	private void talk(Conn c) {
		byte[] head = new byte[16 + 28];
		while (read(c.s, P2P.CH_DATA, head)) {
			int len = le(head).getInt(8) - 28;
			byte[] data = new byte[Math.max(0, Math.min(len, 1 << 16))];
			if (len != data.length || !read(c.s, P2P.CH_DATA, data)) {
				break;
			}
			if (c.talking && le(head).getInt(16) == 2) {
				talkBytes += len;
				if (echo.size() < 50) {
					echo.add(data);
				}
			}
		}
	}

	/**
	 * A test picture: a white block at the scene's top-left corner (it moves with flip and
	 * mirror), a bar that grows with the seconds, colour unless IR is on (grey).
	 */
	static byte[] picture(int w, int h, boolean flip, boolean mirror, boolean grey, int phase) {
		byte[] f = new byte[w * h * 3 / 2];
		int cw = w / 2, ch = h / 2;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = mirror ? w - 1 - x : x, sy = flip ? h - 1 - y : y;
				boolean mark = sx < w / 4 && sy < h / 4;
				boolean bar = sy >= h - h / 8 && sx <= (phase % 60) * w / 60;
				f[y * w + x] = (byte) (mark || bar ? 235 : 40 + sx * 150 / w);
				if (x < cw && y < ch) {
					int c = y * cw + x;
					f[w * h + c] = (byte) (grey ? 128 : 90 + sy * 60 / h);
					f[w * h + cw * ch + c] = (byte) (grey ? 128 : 170 - sx * 60 / w);
				}
			}
		}
		return f;
	}

	// ---- wire helpers --------------------------------------------------------------------

	private void notice(int type, ByteBuffer payload) {
		for (Conn c : conns) {
			if (c.loggedIn) {
				send(c, P2P.CH_NOTICE, type, payload, null);
			}
		}
	}

	/** Header (start code, type, length, version, sid) then a and b up to their positions. */
	private static boolean send(Conn c, int channel, int type, ByteBuffer a, ByteBuffer b) {
		int la = a == null ? 0 : a.position(), lb = b == null ? 0 : b.position();
		ByteBuffer p = le(16 + la + lb).putInt(START).putInt(type).putInt(la + lb).putShort((short) 0x6688).putShort((short) 0);
		if (a != null) {
			p.put(a.array(), 0, la);
		}
		if (b != null) {
			p.put(b.array(), b.arrayOffset(), lb);
		}
		// one write a packet: channels never wait on each other
		return c.s.write(channel, p.array(), 0, p.position()) > 0;
	}

	private static boolean read(P2P.Session s, int channel, byte[] b) {
		for (int n = 0, r; n < b.length; n += r) {
			r = s.read(channel, b, n, b.length - n, 1000);
			if (r < 0) {
				return false;
			}
		}
		return true;
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String cstr(ByteBuffer in, int n) {
		byte[] b = new byte[n];
		in.get(b);
		int end = 0;
		while (end < n && b[end] != 0) {
			end++;
		}
		return new String(b, 0, end, StandardCharsets.UTF_8);
	}

	private static void cstr(ByteBuffer out, String s, int n) {
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		int len = Math.min(b.length, n - 1);
		out.put(b, 0, len).put(new byte[n - len]);
	}

	/** T_NET_TIME: six ints, year sent as year - 2000; all zero for "none". */
	private static LocalDateTime time(ByteBuffer in) {
		int[] t = new int[6];
		for (int i = 0; i < 6; i++) {
			t[i] = in.getInt();
		}
		if (t[1] == 0) {
			return null;
		}
		return LocalDateTime.of(t[0] + 2000, t[1], t[2], t[3], t[4], t[5]);
	}

	private static ByteBuffer time(ByteBuffer out, LocalDateTime t) {
		if (t == null) {
			return out.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
		}
		return out.putInt(t.getYear() - 2000).putInt(t.getMonthValue()).putInt(t.getDayOfMonth())
				.putInt(t.getHour()).putInt(t.getMinute()).putInt(t.getSecond());
	}

	private static LocalDateTime parse(String stamp) {
		return stamp == null ? null : LocalDateTime.parse(stamp, STAMP);
	}
}
