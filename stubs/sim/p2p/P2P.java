/*
 * Stand-in for the native P2P connection library under the camera SDK (PPCSTran). In-process
 * only: a device registers under its DID, a client connects by DID and gets a handle whose four
 * channels are byte pipes to the device's Session. No sockets, nothing leaves the process.
 */
package sim.p2p;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class P2P {
	public static final int ERR_NOT_INITIALIZED = -1, ERR_INVALID_ID = -2, ERR_DEVICE_OFFLINE = -3,
			ERR_TIMEOUT = -4, ERR_CLOSED = -5;
	public static final int CH_CMD = 0, CH_DATA = 1, CH_NOTICE = 2, CH_DOWNLOAD = 3, CHANNELS = 4;

	/** The device side: takes new sessions and answers LAN searches (null = no answer). */
	public interface Device {
		void accept(Session session);

		SearchReply search(String code);
	}

	public interface SearchSink {
		void found(SearchReply reply);
	}

	public static final class SearchReply {
		public int type;
		public String id, name, mac, ip, safeCode, searchCode;
		public int port, version;
		public boolean busy;
	}

	private static final Map<String, Device> devices = new HashMap<>();
	private static final Map<Integer, Session> handles = new HashMap<>();
	private static boolean initialized, seeded;
	private static int nextHandle = 1;
	private static volatile SearchSink searchSink;

	private P2P() {
	}

	/** The first call also loads the cameras of the seed folder -Dsim.camera.seed names. */
	public static int initialize() {
		String seed = System.getProperty("sim.camera.seed");
		synchronized (P2P.class) {
			initialized = true;
			if (seeded || seed == null) {
				return 0;
			}
			seeded = true;
		}
		sim.camera.SimCamera.loadSeeds(new java.io.File(seed));
		return 0;
	}

	/** Closes every open handle; devices stay registered. */
	public static void deinitialize() {
		List<Session> open;
		synchronized (P2P.class) {
			initialized = false;
			open = new ArrayList<>(handles.values());
			handles.clear();
		}
		for (Session s : open) {
			s.close();
		}
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static synchronized void register(String did, Device device) {
		devices.put(did.toUpperCase(), device);
	}

	public static synchronized void unregister(String did) {
		devices.remove(did.toUpperCase());
	}

	public static synchronized Device device(String did) {
		return did == null ? null : devices.get(did.toUpperCase());
	}

	/** Returns a handle (> 0) or one of the ERR_ values. */
	public static int connect(String did) {
		Session client, device;
		Device d;
		int h;
		synchronized (P2P.class) {
			if (!initialized) {
				return ERR_NOT_INITIALIZED;
			}
			if (did == null || did.trim().isEmpty()) {
				return ERR_INVALID_ID;
			}
			d = devices.get(did.toUpperCase());
			if (d == null) {
				return ERR_DEVICE_OFFLINE;
			}
			Pipe[] up = new Pipe[CHANNELS], down = new Pipe[CHANNELS];
			for (int i = 0; i < CHANNELS; i++) {
				up[i] = new Pipe();
				down[i] = new Pipe();
			}
			client = new Session(down, up);
			device = new Session(up, down);
			h = nextHandle++;
			handles.put(h, client);
		}
		d.accept(device);
		return h;
	}

	private static synchronized Session session(int h) {
		return handles.get(h);
	}

	public static int write(int h, int channel, byte[] b, int off, int len) {
		Session s = session(h);
		return s == null ? ERR_CLOSED : s.write(channel, b, off, len);
	}

	/** Bytes read, 0 on timeout, ERR_CLOSED once the link is gone. */
	public static int read(int h, int channel, byte[] b, int off, int len, int timeoutMs) {
		Session s = session(h);
		return s == null ? ERR_CLOSED : s.read(channel, b, off, len, timeoutMs);
	}

	public static void close(int h) {
		Session s;
		synchronized (P2P.class) {
			s = handles.remove(h);
		}
		if (s != null) {
			s.close();
		}
	}

	/** Asks every registered device once; each answer goes to the sink on this thread. */
	public static void search(String code, SearchSink sink) {
		List<Device> all;
		synchronized (P2P.class) {
			searchSink = sink;
			all = new ArrayList<>(devices.values());
		}
		for (Device d : all) {
			SearchReply r = d.search(code);
			SearchSink current = searchSink;
			if (r != null && current != null) {
				current.found(r);
			}
		}
	}

	public static void stopSearch() {
		searchSink = null;
	}

	/** One end of a link: reads from its in-pipes, writes to its out-pipes. */
	public static final class Session {
		private final Pipe[] in, out;

		Session(Pipe[] in, Pipe[] out) {
			this.in = in;
			this.out = out;
		}

		public int write(int channel, byte[] b, int off, int len) {
			return out[channel].put(b, off, len);
		}

		public int read(int channel, byte[] b, int off, int len, int timeoutMs) {
			return in[channel].take(b, off, len, timeoutMs);
		}

		public boolean isClosed() {
			return in[0].closed;
		}

		public void close() {
			for (int i = 0; i < CHANNELS; i++) {
				in[i].close();
				out[i].close();
			}
		}
	}

	/** A bounded byte FIFO; a writer waits while 4 MB are unread, as a socket would. */
	static final class Pipe {
		private static final int MAX = 4 << 20;
		private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
		private byte[] current;
		private int pos, queued;
		volatile boolean closed;

		synchronized int put(byte[] b, int off, int len) {
			while (!closed && queued > MAX) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					return ERR_CLOSED;
				}
			}
			if (closed) {
				return ERR_CLOSED;
			}
			byte[] copy = new byte[len];
			System.arraycopy(b, off, copy, 0, len);
			queue.add(copy);
			queued += len;
			notifyAll();
			return len;
		}

		synchronized int take(byte[] b, int off, int len, int timeoutMs) {
			long end = System.currentTimeMillis() + timeoutMs;
			while (current == null && queue.isEmpty()) {
				long left = end - System.currentTimeMillis();
				if (closed) {
					return ERR_CLOSED;
				}
				if (left <= 0) {
					return 0;
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					return 0;
				}
			}
			if (current == null) {
				current = queue.poll();
				pos = 0;
			}
			int n = Math.min(len, current.length - pos);
			System.arraycopy(current, pos, b, off, n);
			pos += n;
			queued -= n;
			if (pos == current.length) {
				current = null;
			}
			notifyAll();
			return n;
		}

		synchronized void close() {
			closed = true;
			notifyAll();
		}
	}
}
