/*
 * Start launches a session thread that connects and logs in, then reads the command channel for as
 * long as the link lasts, while three more threads read notices, media and download chunks; when
 * the command reader ends, the session fails whatever is waiting and, if the link had been up,
 * connects again. Commands go through send, which puts a Request in a per-command FIFO in pending
 * and arms a timeout; the reply, the timeout and failAll race to finish it, and complete lets only
 * one of them win. A generation counter, bumped by every Start and Stop, lets Stop retire a
 * running session together with any statuses it has already posted. Request answers, statuses and
 * notices are posted to this camera's Handler, so they arrive on one thread in posting order;
 * media frames instead reach BridgeService's listeners directly on the data reader thread.
 */
package com.fendavex.ppcs;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fendavex.bean.ButtonStatusBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.LEDInfoBean;
import com.fendavex.bean.MDTimeBean;
import com.fendavex.bean.MotionDetectionBean;
import com.fendavex.bean.MotionEventBean;
import com.fendavex.bean.ParamsBean;
import com.fendavex.bean.RecordBean;
import com.fendavex.bean.RecordTimeBean;
import com.fendavex.bean.RecordTimePeriodBean;
import com.fendavex.bean.SDCardStateBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.SearchResultBean;
import com.fendavex.bean.SystemInfoBean;
import com.fendavex.bean.UserBean;
import com.fendavex.bean.UserInfoBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondAlarmListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.listener.VideoPlayBackTimeStampListener;
import com.fendavex.listener.searchStatusListener;
import com.fendavex.protocol.CommandDefs;
import com.fendavex.protocol.command.T_NET_EVENT_INFO;
import com.fendavex.protocol.command.T_NET_EVENT_LIST;
import com.fendavex.protocol.command.T_NET_IMAGE_INFO;
import com.fendavex.protocol.command.T_NET_LED_INFO;
import com.fendavex.protocol.command.T_NET_MD;
import com.fendavex.protocol.command.T_NET_NOTICE_BUTTON_STATUS;
import com.fendavex.protocol.command.T_NET_REC;
import com.fendavex.protocol.command.T_NET_REC_TIME;
import com.fendavex.protocol.command.T_NET_SYSTEM_INFO;
import com.fendavex.protocol.command.T_NET_TIME;
import com.fendavex.protocol.command.T_NET_TIME_PERIOD;
import com.fendavex.protocol.command.T_NET_USER;
import com.fendavex.protocol.command.T_NET_USER_INFO;
import com.fendavex.protocol.command.T_SD_FILE_LIST;
import com.fendavex.protocol.enumset.CMD_TYPE;
import com.fendavex.protocol.enumset.E_NET_A_TYPE;
import com.fendavex.protocol.enumset.E_NET_FRAME_TYPE;
import com.fendavex.protocol.enumset.E_NET_LOGIN_STATE;
import com.fendavex.protocol.enumset.E_NET_SD_FILE_ATTR;
import com.fendavex.protocol.enumset.E_NET_SD_STATUS_OFFSET;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import object.p2pipcam.nativecaller.NativeCaller;
import sim.p2p.P2P;
import struct.CString;
import struct.StructUnpacker;

/**
 * The camera behind ICamera, on the P2P library. One link per camera, logged in with the user
 * and password it was made with, carries four channels: commands and their replies, media
 * frames, notices and downloads. Every packet is a 16-byte CommandStruct header and a payload;
 * a reply's payload is an int result (0 ok, negative error) followed by the reply struct. The
 * camera answers in order, so each command's listeners wait in a queue of their own; every
 * request gets exactly one callback (Integer -1 on timeout or a lost link), on this camera's
 * callback thread, which has a Looper and is not the main thread. A media frame has a 28-byte
 * head: frame type, stream (0 main, 1 sub, 3 playback), seconds, sequence, width, height, codec.
 * A download chunk has a 12-byte head: offset, total size, length.
 */
public class PPCSTran implements ICamera {
	private static final String TAG = "PPCSTran";
	/**
	 * Milliseconds a request or a login waits for its reply; send gives CMD_GET_EVENT_LIST 1000 ms
	 * more, so 6000 ms.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * 4 << 20 is 4194304 bytes; readPacket treats a header that claims a longer payload as a
	 * broken link.
	 */
	private static final int MAX_PACKET = 4 << 20;
	private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

	/**
	 * Shared by all cameras; set by Init and cleared by Free, and in this class read only by
	 * isInit.
	 */
	private static volatile boolean bInit = false;
	private static volatile searchStatusListener searchListener;

	private final String id;
	private String name, user, pwd;
	/**
	 * Written by postStatus on the callback thread, by Stop, and by setStatus.
	 */
	private volatile int status = EVCamera.STATUS_UNKNOWN;
	private volatile boolean bOnline = false;
	private volatile boolean bVideo = false, bAudio = false, bTalk = false;
	/**
	 * The open link, or -1 when there is none; session and Stop change it only while holding this
	 * object's lock.
	 */
	private volatile int handle = -1;
	/**
	 * Guarded by this object's lock. Every Start and Stop bumps it, and work started for an older
	 * value (a session loop, a posted status) sees alive(gen) turn false and quietly stops.
	 */
	private int generation = 0;
	/**
	 * Set by Start and cleared by Stop or by a session that ends in failure, so a second Start
	 * cannot run two sessions at once.
	 */
	private boolean bStarted = false;
	private int videoQuality = 2;
	private int powerState = 0;
	/**
	 * Sequence number put into each outgoing talk frame; it only ever grows.
	 */
	private int talkSeq = 0;
	/**
	 * Receives the parsed notices from onNotice; it is read at delivery time, so a listener set
	 * after a notice was queued still gets it.
	 */
	private volatile IRespondListener stateNotifyListener;
	/**
	 * Handler of this camera's own HandlerThread; each request answer, status and notice is posted
	 * here, so they run one at a time in posting order.
	 */
	private final Handler handler;
	/**
	 * Command id mapped to its waiting requests, oldest first. Lock the map itself for every
	 * access; onReply gives each reply to the head of its queue because the camera answers in
	 * order.
	 */
	private final Map<Integer, LinkedList<Request>> pending = new HashMap<Integer, LinkedList<Request>>();
	private final Map<String, Object> tags = new HashMap<String, Object>();
	/**
	 * Collects decoded PCM until 640 bytes (320 16-bit samples) are ready for the audio listener;
	 * filled on the data reader thread.
	 */
	private byte[] audioChunk = new byte[640];
	private int audioFill = 0;
	/**
	 * The one download in progress, or null; starting another one ends this one without telling
	 * its listener.
	 */
	private volatile Download download;

	/**
	 * These cache beans are handed out as they are by the getters below; the replies in onReply
	 * build fresh beans rather than filling these.
	 */
	private final LEDInfoBean ledInfoBean = new LEDInfoBean();
	private final SystemInfoBean systemInfoBean = new SystemInfoBean();
	private final ButtonStatusBean buttonStatusBean = new ButtonStatusBean();
	private final RecordBean recordBean = newRecordBean();
	private final SDCardStateBean sdCardStateBean = new SDCardStateBean();
	private final ParamsBean paramsBean = new ParamsBean();
	private final MotionDetectionBean motionDetectionBean = new MotionDetectionBean();

	/**
	 * One waiting command. complete removes it from its queue by identity, so whichever of the
	 * reply, the timeout or failAll gets there first is the only one that answers.
	 */
	private class Request {
		final int cmd;
		final IRespondListener listener;
		/**
		 * Posted with a delay by send and removed by complete; if it runs first, the listener gets
		 * code -1 and data Integer -1.
		 */
		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				complete(Request.this, -1, -1);
			}
		};

		Request(int cmd, IRespondListener listener) {
			this.cmd = cmd;
			this.listener = listener;
		}
	}

	/**
	 * State of one file transfer. next is the byte offset the next chunk must start at; total is
	 * -1 until the camera reports the size; done is set once, under the object's own lock, by
	 * finishDownload.
	 */
	private class Download {
		final String name, path;
		final IDownloadListener listener;
		RandomAccessFile file;
		/**
		 * total stays -1 until the CMD_DOWNLOAD_START reply or the first chunk fills it in.
		 */
		int next, total = -1;
		boolean done = false;

		Download(String name, String path, int offset, IDownloadListener listener) {
			this.name = name;
			this.path = path;
			this.next = offset;
			this.listener = listener;
		}
	}

	public PPCSTran(String name, String id, String user, String pwd) {
		this.name = name;
		this.id = id;
		this.user = user;
		this.pwd = pwd;
		// Empty strings, so that these getters return "" instead of null before any system query.
		systemInfoBean.setFirmware("");
		systemInfoBean.setBuildtime("");
		systemInfoBean.setApp_jhver("");
		// Each camera gets a callback thread of its own, so a slow listener for one camera does
		// not hold up another camera's answers.
		HandlerThread thread = new HandlerThread("PPCSTran-" + id);
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	// ---- library -------------------------------------------------------------------------

	public static void Init(Context context) {
		P2P.initialize();
		bInit = true;
	}

	public static boolean isInit() {
		return bInit;
	}

	/** Closes every link; cameras that were on line connect again after the next Init. */
	public static void Free(Context context) {
		// The flag is cleared before the library shuts down, so isInit reads false from that point
		// on.
		bInit = false;
		P2P.deinitialize();
	}

	/** Four letters, six digits, three to five letters, optionally joined by dashes. */
	public static boolean IsValidID(String id) {
		// Matched against the whole string: "ABCD-123456-EFG" and "ABCD123456EFGHI" pass,
		// "ABC-123456-EFG" fails (three leading letters), and null gives false without any regex.
		return id != null && id.matches("[A-Za-z]{4}-?[0-9]{6}-?[A-Za-z]{3,5}");
	}

	/**
	 * Searches the local network once for cameras that answer to the search code ap; each one
	 * found goes to listener as (ID, 1 or 2, SearchResultBean). A camera already in use by the
	 * full number of phones is also reported to the search status listener. port is the search
	 * port.
	 */
	public static void StartSearch(final String ap, final IRespondListener listener, final int port) {
		// The search runs on a thread of its own, so StartSearch returns at once and each result
		// arrives on that thread, not on any camera's Handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				P2P.search(ap, new P2P.SearchSink() {
					@Override
					public void found(P2P.SearchReply r) {
						SearchResultBean bean = new SearchResultBean();
						bean.ID = r.id;
						bean.deviceName = r.name;
						bean.mac = r.mac;
						bean.IP = r.ip;
						bean.port = r.port;
						bean.version = r.version;
						bean.safeCode = r.safeCode;
						bean.searchCode = r.searchCode;
						bean.DeviceType = SearchResultBean.CAMERA_TYPE_PPCS;
						// A null listener is allowed; found cameras are then only checked for the
						// busy report.
						if (listener != null) {
							listener.OnResult(r.id, r.type, bean);
						}
						// Read once into a local, so a concurrent setSearchStatusListener(null)
						// cannot leave the new thread with a null listener.
						final searchStatusListener l = searchListener;
						if (r.busy && l != null) {
							// reported on a thread of its own, apart from the search
							new Thread(new Runnable() {
								@Override
								public void run() {
									l.deviceConnectedByOtherPhone();
								}
							}).start();
						}
					}
				});
			}
		}, "PPCSTran-search").start();
	}

	public static void StopSearch() {
		P2P.stopSearch();
	}

	public static void setSearchStatusListener(searchStatusListener listener) {
		searchListener = listener;
	}

	// ---- connection ----------------------------------------------------------------------

	@Override
	public void Start() {
		// Under the lock, a second Start returns here, and a first one takes a new generation; the
		// session thread carries that number and checks it against the current one at each step.
		final int gen;
		synchronized (this) {
			if (bStarted) {
				return;
			}
			bStarted = true;
			gen = ++generation;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				session(gen);
			}
		}, "PPCSTran-" + id).start();
	}

	/**
	 * Closes the link and ends reconnecting. Posts no status; a camera that was reconnecting
	 * (STATUS_DISCONNECT) reads STATUS_UNKNOWN again, as before its first Start, since the app
	 * starts no camera it sees at STATUS_CONNECTING or STATUS_DISCONNECT.
	 * Pending requests get -1.
	 */
	@Override
	public void Stop() {
		// Bumping generation retires the running session and any status it has posted but not yet
		// delivered. Clearing handle and bOnline before unlocking makes each send from now on fail
		// at once with -1.
		int h;
		synchronized (this) {
			bStarted = false;
			generation++;
			h = handle;
			handle = -1;
			bOnline = false;
			if (status == EVCamera.STATUS_CONNECTING || status == EVCamera.STATUS_DISCONNECT) {
				status = EVCamera.STATUS_UNKNOWN;
			}
		}
		bVideo = false;
		bAudio = false;
		bTalk = false;
		// Only a link that had been published is closed here; a session still logging in closes
		// its own link once it sees that the generation has changed.
		if (h >= 0) {
			P2P.close(h);
		}
		// Pending requests get -1, and a running download ends with -1, all on the callback
		// thread.
		failAll();
	}

	/**
	 * Synchronized so that a reader thread sees the generation that Stop or Start has just
	 * written.
	 */
	private synchronized boolean alive(int gen) {
		return gen == generation;
	}

	/**
	 * Connects and logs in, then reads replies until the link drops. The first status is the
	 * result: STATUS_ON_LINE, or the failure, which ends it (the app's service keeps a starting
	 * camera apart until then). A link that was on line reports STATUS_DISCONNECT and connects
	 * again by itself.
	 */
	private void session(int gen) {
		// Becomes true once the link has been on line. After that, a connect that fails with a
		// negative handle is retried every 2000 ms instead of ending the session. A login that
		// fails on an open link still ends it, even on a reconnect.
		boolean again = false;
		while (alive(gen)) {
			int h = P2P.connect(id);
			// A negative handle is an error code from the library and is mapped to a status;
			// otherwise the login reply decides.
			int result = h < 0 ? connectStatus(h) : login(h);
			if (result != EVCamera.STATUS_ON_LINE) {
				if (h >= 0) {
					P2P.close(h);
				}
				if (again && h < 0) {
					sleep(2000);
					continue;
				}
				// bStarted is cleared only while the generation is unchanged, so a Stop followed
				// by a new Start in the meantime is not undone.
				synchronized (this) {
					if (gen == generation) {
						bStarted = false;
					}
				}
				postStatus(gen, result);
				return;
			}
			// Stop may have run while login was waiting; the link is then closed here, and its
			// handle is never published.
			synchronized (this) {
				if (gen != generation) {
					P2P.close(h);
					return;
				}
				handle = h;
				bOnline = true;
			}
			// on line first: the status listener sets the notice listener before notices come
			postStatus(gen, EVCamera.STATUS_ON_LINE);
			// On line is posted before the readers start, so a status listener that sets the
			// notice listener runs before any notice can be posted.
			startReader(h, P2P.CH_NOTICE);
			startReader(h, P2P.CH_DATA);
			startReader(h, P2P.CH_DOWNLOAD);
			// This thread reads the command channel itself; the call returns only when that
			// channel stops yielding packets.
			readLoop(h, P2P.CH_CMD);
			// A changed generation means Stop has already cleared the state and failed the
			// requests, so nothing here needs doing.
			synchronized (this) {
				if (gen != generation) {
					return;
				}
				handle = -1;
				bOnline = false;
			}
			// Failing the requests first posts their -1 answers ahead of the DISCONNECT status on
			// the same Handler.
			failAll();
			postStatus(gen, EVCamera.STATUS_DISCONNECT);
			again = true;
			// Pause before the next connect attempt, so a link that drops at once does not spin.
			sleep(1000);
		}
	}

	/**
	 * Every library error other than these three maps to STATUS_CONNECT_FAILED.
	 */
	private static int connectStatus(int err) {
		switch (err) {
		case P2P.ERR_INVALID_ID:
			return EVCamera.STATUS_INVALID_ID;
		case P2P.ERR_DEVICE_OFFLINE:
			return EVCamera.STATUS_DEVICE_NOT_ON_LINE;
		case P2P.ERR_TIMEOUT:
			return EVCamera.STATUS_CONNECT_TIMEOUT;
		default:
			return EVCamera.STATUS_CONNECT_FAILED;
		}
	}

	/**
	 * Sends the login and waits for its reply: STATUS_ON_LINE, or STATUS_INVALID_PWD,
	 * STATUS_INVALID_USER, LOGIN_USER_FULL or CONNECT_USER_FULL from the camera's answer.
	 */
	private int login(int h) {
		try {
			byte[] packet = CommandDefs.MakeLoginPacket(user, pwd);
			if (P2P.write(h, P2P.CH_CMD, packet, 0, packet.length) < 0) {
				return EVCamera.STATUS_CONNECT_FAILED;
			}
		} catch (Exception e) {
			return EVCamera.STATUS_CONNECT_FAILED;
		}
		// One deadline, five seconds from now, covers the whole wait, including packets skipped
		// because they are not the login reply.
		long end = System.currentTimeMillis() + TIMEOUT;
		byte[] head = new byte[16];
		while (System.currentTimeMillis() < end) {
			byte[] payload = readPacket(h, P2P.CH_CMD, head, end);
			if (payload == null) {
				// A null payload means the deadline passed, giving a timeout, or that the link
				// failed or sent a bad header, giving a failed connect.
				return System.currentTimeMillis() > end ? EVCamera.STATUS_CONNECT_TIMEOUT : EVCamera.STATUS_CONNECT_FAILED;
			}
			// Offset 4 of the header is the command id; a login reply's payload starts with the
			// login state as a little-endian int.
			if (ByteBuffer.wrap(head).order(LE).getInt(4) == CommandDefs.Command_Login.CMD_ID && payload.length >= 4) {
				switch (ByteBuffer.wrap(payload).order(LE).getInt()) {
				case E_NET_LOGIN_STATE.LOGIN_SUCCESS:
					return EVCamera.STATUS_ON_LINE;
				case E_NET_LOGIN_STATE.LOGIN_PWD_ERROR:
					return EVCamera.STATUS_INVALID_PWD;
				case E_NET_LOGIN_STATE.LOGIN_INVALID:
					return EVCamera.STATUS_INVALID_USER;
				case E_NET_LOGIN_STATE.LOGIN_USER_FULL:
					return EVCamera.LOGIN_USER_FULL;
				case E_NET_LOGIN_STATE.LOGIN_CONNECT_FULL:
					return EVCamera.CONNECT_USER_FULL;
				default:
					return EVCamera.STATUS_CONNECT_FAILED;
				}
			}
		}
		return EVCamera.STATUS_CONNECT_TIMEOUT;
	}

	/**
	 * The status field and the listener call both change on the callback thread, in step with
	 * request answers. A status from a retired generation is dropped without touching the field.
	 */
	private void postStatus(final int gen, final int s) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!alive(gen)) {
					return;
				}
				status = s;
				IRespondListener l = BridgeService.getStatusListener();
				if (l != null) {
					l.OnResult(id, s, null);
				}
			}
		});
	}

	/**
	 * One thread per channel; it ends when readLoop returns, that is, when a read fails or a
	 * header is bad.
	 */
	private void startReader(final int h, final int channel) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(h, channel);
			}
		}, "PPCSTran-" + id + "-" + channel).start();
	}

	private void readLoop(int h, int channel) {
		byte[] head = new byte[16];
		byte[] payload;
		// With a deadline of Long.MAX_VALUE, the loop ends only when readPacket returns null: a
		// failed read or a bad header.
		while ((payload = readPacket(h, channel, head, Long.MAX_VALUE)) != null) {
			int type = ByteBuffer.wrap(head).order(LE).getInt(4);
			// Exceptions from parsing one packet are logged and the loop goes on, so a malformed
			// payload does not take down the link.
			try {
				if (channel == P2P.CH_CMD) {
					onReply(type, payload);
				} else if (channel == P2P.CH_NOTICE) {
					onNotice(type, payload);
				} else if (channel == P2P.CH_DATA) {
					onFrame(payload);
				} else {
					onChunk(payload);
				}
			} catch (Exception e) {
				Log.e(TAG, id + ": bad packet " + type + " on channel " + channel, e);
			}
		}
		// the command reader closes the link, once it has read the replies sent before a drop
		if (channel == P2P.CH_CMD) {
			P2P.close(h);
		}
	}

	/**
	 * The payload of the next packet (its header in head), or null when the link is gone or the
	 * time (ms) given by deadline has passed.
	 */
	private static byte[] readPacket(int h, int channel, byte[] head, long deadline) {
		// Header layout, all little-endian: start code at offset 0, type at 4, payload length at
		// 8; TalkAudioData also puts a version short at 12.
		if (!readFully(h, channel, head, deadline)) {
			return null;
		}
		ByteBuffer b = ByteBuffer.wrap(head).order(LE);
		int length = b.getInt(8);
		// A wrong start code, or a length outside 0 to MAX_PACKET, leaves the stream out of step,
		// so the packet is reported like a lost link; for example, a length of 5000000 gives null.
		if (b.getInt(0) != CMD_TYPE.JH_NET_CMD_START_CODE || length < 0 || length > MAX_PACKET) {
			return null;
		}
		byte[] payload = new byte[length];
		return readFully(h, channel, payload, deadline) ? payload : null;
	}

	private static boolean readFully(int h, int channel, byte[] buf, long deadline) {
		// Each read waits up to 1000 ms and adds the bytes it got. A negative count, or a deadline
		// passed after any read, fails the whole buffer; a zero-length buffer succeeds without a
		// read.
		for (int n = 0, r; n < buf.length; n += r) {
			r = P2P.read(h, channel, buf, n, buf.length - n, 1000);
			if (r < 0 || System.currentTimeMillis() > deadline) {
				return false;
			}
		}
		return true;
	}

	private static void sleep(long ms) {
		try {
			// The interrupt flag is set again, so the caller can still see that it was
			// interrupted.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public boolean isConnected() {
		return bOnline;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	// ---- requests ------------------------------------------------------------------------

	/** Queues listener for cmd's reply and sends the packet; a null packet fails at once. */
	private void send(int cmd, byte[] packet, IRespondListener listener) {
		// The request is queued before the packet is written, so a fast reply already finds it at
		// the head of its queue.
		Request r = new Request(cmd, listener);
		// The handle is read once, so the check and the write below use the same value.
		int h = handle;
		synchronized (pending) {
			LinkedList<Request> queue = pending.get(cmd);
			if (queue == null) {
				queue = new LinkedList<Request>();
				pending.put(cmd, queue);
			}
			queue.add(r);
		}
		// The timeout is armed before the write; on a failed write, complete cancels it again.
		handler.postDelayed(r.timeout, cmd == CMD_TYPE.CMD_GET_EVENT_LIST ? TIMEOUT + 1000 : TIMEOUT);
		// A null packet, a link that is not on line, or a failed write all answer -1 through
		// complete; the listener is therefore always answered on the callback thread, never inside
		// send.
		if (packet == null || !bOnline || h < 0 || P2P.write(h, P2P.CH_CMD, packet, 0, packet.length) < 0) {
			complete(r, -1, -1);
		}
	}

	private void send(int cmd, IRespondListener listener, int... args) {
		byte[] packet = null;
		try {
			// The int arguments are packed after the command id; if packing throws, the null
			// packet makes send answer -1.
			packet = CommandDefs.MakeSimpleCommandPacket(cmd, args);
		} catch (Exception e) {
			Log.e(TAG, "pack " + cmd, e);
		}
		send(cmd, packet, listener);
	}

	/** Hands (code, obj) to r's listener once; later calls for r do nothing. */
	private void complete(final Request r, final int code, final Object obj) {
		// Removing the request under the lock decides the race: only the caller that takes it out
		// of the queue goes on to answer.
		synchronized (pending) {
			LinkedList<Request> queue = pending.get(r.cmd);
			if (queue == null || !queue.remove(r)) {
				return;
			}
		}
		handler.removeCallbacks(r.timeout);
		// A request with a null listener still held its place in the queue, so its reply was taken
		// by it and not handed to a later request with the same command.
		if (r.listener == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				r.listener.OnResult(id, code, obj);
			}
		});
	}

	private void failAll() {
		// The requests are copied first, because complete removes entries from these same queues
		// and would break an iteration over them.
		List<Request> all = new ArrayList<Request>();
		synchronized (pending) {
			for (LinkedList<Request> queue : pending.values()) {
				all.addAll(queue);
			}
		}
		for (Request r : all) {
			complete(r, -1, -1);
		}
		Download d = download;
		// A running download also ends with -1, and its listener is told.
		if (d != null) {
			finishDownload(d, -1, true);
		}
	}

	/** Answers a listener that no camera command serves: once, with Integer -1. */
	private void unsupported(final IRespondListener listener) {
		if (listener == null) {
			return;
		}
		// Posted like a real answer, so the caller is answered on the callback thread and never
		// from inside its own call.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.OnResult(id, -1, -1);
			}
		});
	}

	private void onReply(int cmd, byte[] payload) throws Exception {
		Request r;
		synchronized (pending) {
			LinkedList<Request> queue = pending.get(cmd);
			// peek, not poll: complete removes the request, so the reply, the timeout and failAll
			// remain the only ways out of the queue. A reply with no waiting request is dropped.
			r = queue == null ? null : queue.peek();
		}
		if (r == null) {
			return;
		}
		StructUnpacker u = new StructUnpacker(payload, LE);
		// A payload shorter than 4 bytes counts as result -1; a negative result goes out as both
		// the code and the data.
		int ret = payload.length >= 4 ? u.readInt() : -1;
		if (ret < 0) {
			complete(r, ret, ret);
			return;
		}
		switch (cmd) {
		case CMD_TYPE.CMD_GET_EVENT_LIST:
			T_NET_EVENT_LIST list = new T_NET_EVENT_LIST();
			u.readObject(list);
			List<MotionEventBean> events = new ArrayList<MotionEventBean>();
			// The reply header gives count, and that many event infos follow it; the listener's
			// code is the number of events parsed.
			for (int i = 0; i < list.count; i++) {
				T_NET_EVENT_INFO info = new T_NET_EVENT_INFO();
				u.readObject(info);
				MotionEventBean bean = new MotionEventBean();
				bean.setStartTime(mdTime(info.startTime));
				bean.setStopTime(mdTime(info.stopTime));
				events.add(bean);
			}
			complete(r, events.size(), events);
			break;
		case CMD_TYPE.CMD_GET_SD_INFO:
			// Three ints follow the result: the status bits, the total size and the free size.
			SDCardStateBean sd = sdState(u.readInt());
			sd.setTotalSize(u.readInt());
			sd.setFreeszie(u.readInt());
			complete(r, ret, sd);
			break;
		case CMD_TYPE.CMD_SD_FORMAT_GET_PROCESS:
		case CMD_TYPE.CMD_GET_BATTERY_INFO:
			complete(r, ret, u.readInt());
			break;
		case CMD_TYPE.CMD_GET_SD_REC_DIR_LIST:
		case CMD_TYPE.CMD_GET_SD_REC_FILE_LIST:
			T_SD_FILE_LIST files = new T_SD_FILE_LIST();
			u.readObject(files);
			StringBuilder names = new StringBuilder();
			// Each name fills a 64-byte string; they are joined with ';', so names a and b give
			// "a;b", no names give "", and the code is the count.
			for (int i = 0; i < files.num; i++) {
				CString s = new CString(64);
				u.readObject(s);
				names.append(i == 0 ? "" : ";").append(s.toString());
			}
			complete(r, files.num, names.toString());
			break;
		case CMD_TYPE.CMD_GET_CONFIG_IMAGE:
			T_NET_IMAGE_INFO image = new T_NET_IMAGE_INFO();
			u.readObject(image);
			ParamsBean params = new ParamsBean();
			params.setRotateFlip(image.flip);
			params.setRotateMirror(image.mirror);
			// The bean's contrast field carries the camera's infra_status, which setRotate sends
			// back in the same position.
			params.setContrast(image.infra_status);
			complete(r, ret, params);
			break;
		case CMD_TYPE.CMD_GET_CONFIG_SYSTEM:
			T_NET_SYSTEM_INFO system = new T_NET_SYSTEM_INFO();
			u.readObject(system);
			SystemInfoBean info = new SystemInfoBean();
			info.setFirmware(system.firmware.toString());
			info.setBuildtime(system.buildtime.toString());
			info.setApp_jhver(system.app_jhver.toString());
			complete(r, ret, info);
			break;
		case CMD_TYPE.CMD_GET_CONFIG_MD:
			T_NET_MD md = new T_NET_MD();
			u.readObject(md);
			MotionDetectionBean mdBean = new MotionDetectionBean();
			mdBean.setEnable(md.enable);
			mdBean.setSensitivity(md.sensitivity);
			complete(r, ret, mdBean);
			break;
		case CMD_TYPE.CMD_GET_CONFIG_SD_REC:
			T_NET_REC rec = new T_NET_REC();
			u.readObject(rec);
			complete(r, ret, recordBean(rec));
			break;
		case CMD_TYPE.CMD_GET_CONFIG_LED:
			T_NET_LED_INFO led = new T_NET_LED_INFO();
			u.readObject(led);
			LEDInfoBean ledBean = new LEDInfoBean();
			ledBean.setEnable(led.led_status);
			complete(r, ret, ledBean);
			break;
		case CMD_TYPE.CMD_GET_CONFIG_USER:
			T_NET_USER users = new T_NET_USER();
			u.readObject(users);
			UserBean userBean = new UserBean();
			// The loop runs over the fixed length of the camera's table, so the UserBean's array
			// must hold at least that many entries.
			for (int i = 0; i < users.userInfo.length; i++) {
				UserInfoBean bean = new UserInfoBean();
				bean.setEnable(users.userInfo[i].enable);
				bean.setUserName(users.userInfo[i].userName.toString());
				bean.setPassword(users.userInfo[i].password.toString());
				bean.setUserRight(users.userInfo[i].userRight);
				bean.setSid(users.userInfo[i].sid);
				userBean.getUserInfoBeans()[i] = bean;
			}
			complete(r, ret, userBean);
			break;
		case CMD_TYPE.CMD_DOWNLOAD_START:
			// The reply carries the file size. It is used only while the size is still unknown; if
			// the resume point is already there (for example next 1000 and size 1000), the
			// download ends with 0 and waits for no chunk.
			int size = u.readInt();
			Download d = download;
			if (d != null && d.total < 0) {
				d.total = size;
				if (d.next >= size) {
					finishDownload(d, 0, true);
				}
			}
			complete(r, ret, size);
			break;
		default:
			// Commands without a reply body answer with the result as both the code and the data.
			complete(r, ret, ret);
			break;
		}
	}

	// ---- notices and media ---------------------------------------------------------------

	private void onNotice(int type, byte[] payload) throws Exception {
		// Notice types not listed below are dropped without a callback.
		StructUnpacker u = new StructUnpacker(payload, LE);
		final Object value;
		switch (type) {
		case CMD_TYPE.NOTICE_SD_STATUS:
			value = sdState(u.readInt());
			break;
		case CMD_TYPE.NOTICE_ALARM_MD:
			T_NET_TIME t = new T_NET_TIME();
			u.readObject(t);
			value = mdTime(t);
			break;
		case CMD_TYPE.NOTICE_BUTTON_STATUS:
			T_NET_NOTICE_BUTTON_STATUS s = new T_NET_NOTICE_BUTTON_STATUS();
			u.readObject(s);
			ButtonStatusBean bean = new ButtonStatusBean();
			bean.setFlip(s.flip);
			bean.setMirror(s.mirror);
			bean.setLedStatus(s.led_status);
			bean.setInfraStatus(s.infra_status);
			bean.setIsNetSendAudio(s.is_net_send_audio);
			value = bean;
			break;
		case CMD_TYPE.NOTICE_VOLTA_STATUS:
			// Passed on as a boxed Integer, as read from the payload.
			value = u.readInt();
			break;
		default:
			return;
		}
		final int notice = type;
		handler.post(new Runnable() {
			@Override
			public void run() {
				IRespondListener l = stateNotifyListener;
				if (l != null) {
					l.OnResult(id, notice, value);
				}
			}
		});
	}

	private void onFrame(byte[] payload) {
		// Frame head, seven little-endian ints: type, stream, seconds, sequence (skipped), width,
		// height, codec; everything after byte 28 is the frame itself.
		ByteBuffer b = ByteBuffer.wrap(payload).order(LE);
		int frameType = b.getInt(), stream = b.getInt(), seconds = b.getInt();
		b.getInt();
		int width = b.getInt(), height = b.getInt(), codec = b.getInt();
		byte[] data = new byte[payload.length - 28];
		b.get(data);
		if (frameType == E_NET_FRAME_TYPE.NET_FRAME_TYPE_A) {
			// Audio is decoded only while StartAudio is in effect, and playback audio (stream 3)
			// is never decoded here.
			if (bAudio && stream != 3) {
				onAudio(decodeAudio(data, codec));
			}
			return;
		}
		IVideoDataListener l;
		// Playback frames go to the playback listener, and the progress listener hears of each
		// one, with a total of 0, on this reader thread.
		if (stream == 3) {
			l = BridgeService.getPlayBackVideoDataListener();
			VideoPlayBackTimeStampListener t = BridgeService.getVideoPlayBackTimeStampListener();
			if (t != null) {
				t.OnPlayProgress(seconds, 0);
			}
		} else {
			// Live frames are dropped unless StartVideo is in effect.
			l = bVideo ? BridgeService.getVideoDataListener() : null;
		}
		if (l == null) {
			return;
		}
		l.OnNALUData(id, data, data.length, frameType);
		// An I420 picture takes width*height*3/2 bytes, for example 1382400 for 1280x720. The
		// decoder receives wh, and the picture is passed on only when it returns a positive value.
		byte[] yuv = new byte[width * height * 3 / 2];
		int[] wh = new int[] {width, height};
		if (NativeCaller.DecodeH264Frame(yuv, 0, data, data.length, wh) > 0) {
			l.OnYUVData(id, yuv, yuv.length, wh[0], wh[1]);
		}
	}

	/** Hands the PCM on in 640-byte chunks, a new array each. */
	private void onAudio(byte[] pcm) {
		// Bytes carry over between frames: with an empty chunk, 1000 bytes of PCM hand one
		// 640-byte chunk on and keep 360 for the next frame.
		for (int i = 0; i < pcm.length; i++) {
			audioChunk[audioFill++] = pcm[i];
			if (audioFill == audioChunk.length) {
				IDataListener l = BridgeService.getAudioListener();
				if (l != null) {
					l.OnData(id, audioChunk, audioChunk.length);
				}
				// A fresh array after each hand-off, so the listener may keep the one it was
				// given.
				audioChunk = new byte[640];
				audioFill = 0;
			}
		}
	}

	private void onChunk(byte[] payload) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(payload).order(LE);
		// Chunk head: offset, total size and payload length, as little-endian ints, followed by
		// the data.
		int offset = b.getInt(), total = b.getInt(), length = b.getInt();
		final Download d = download;
		// Only the chunk that starts exactly at next is taken; duplicates, gaps and lengths past
		// the payload are ignored.
		if (d == null || offset != d.next || length < 0 || length > payload.length - 12) {
			return;
		}
		// The lock keeps finishDownload from closing the file during the write, and done stops a
		// write to a file that is already closed.
		synchronized (d) {
			if (d.done) {
				return;
			}
			d.file.seek(offset);
			d.file.write(payload, 12, length);
			d.next = offset + length;
			d.total = total;
		}
		// Example: next 0 and a chunk with offset 0, total 70000 and length 32768 move next to
		// 32768 and post progress of 32768 of 70000.
		final int done = d.next;
		handler.post(new Runnable() {
			@Override
			public void run() {
				d.listener.OnProgress(d.name, done, total);
			}
		});
		if (done >= total) {
			finishDownload(d, 0, true);
		}
	}

	/** Ends d once: closes its file and, when tell is set, hands result to its listener. */
	private void finishDownload(final Download d, final int result, boolean tell) {
		// Closing the file and setting done happen under the same lock that onChunk writes under,
		// and a second call returns at once.
		synchronized (d) {
			if (d.done) {
				return;
			}
			d.done = true;
			try {
				d.file.close();
			} catch (IOException e) {
				Log.e(TAG, "close " + d.path, e);
			}
		}
		// The slot is cleared only while it still holds d, so a download started in the meantime
		// stays in place.
		if (download == d) {
			download = null;
		}
		if (tell) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					d.listener.OnResult(d.name, result, d.path);
				}
			});
		}
	}

	// ---- conversions ---------------------------------------------------------------------

	/** The camera counts years from 2000; the app uses full years. A zero time stays zero. */
	private static MDTimeBean mdTime(T_NET_TIME t) {
		MDTimeBean bean = new MDTimeBean();
		// A month of 0 marks an empty time, so the year stays 0; otherwise camera year 7 becomes
		// 2007.
		bean.setYear(t.dwMonth == 0 ? 0 : t.dwYear + 2000);
		bean.setMonth(t.dwMonth);
		bean.setDay(t.dwDay);
		bean.setHour(t.dwHour);
		bean.setMinute(t.dwMinute);
		bean.setSecond(t.dwSecond);
		return bean;
	}

	private static T_NET_TIME netTime(int year, int month, int day, int hour, int minute, int second) {
		T_NET_TIME t = new T_NET_TIME();
		// The reverse of mdTime: a full year loses 2000, and a month of 0 keeps the year 0.
		t.dwYear = month == 0 ? 0 : year - 2000;
		t.dwMonth = month;
		t.dwDay = day;
		t.dwHour = hour;
		t.dwMinute = minute;
		t.dwSecond = second;
		return t;
	}

	private static T_NET_TIME netTime(T_NET_TIME t) {
		// The fields are passed to the full-year converter, so t must carry a full year in dwYear;
		// 2000 is taken off here.
		return netTime(t.dwYear, t.dwMonth, t.dwDay, t.dwHour, t.dwMinute, t.dwSecond);
	}

	private static T_NET_TIME netTime(Calendar c) {
		// Calendar months start at 0, hence the +1.
		return netTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/** "yyyyMMdd" at 00:00:00, or at 23:59:59 when end is set. */
	private static T_NET_TIME netTime(String day, boolean end) {
		// A string shorter than eight characters, or one with a non-digit in the year, month or
		// day, throws a RuntimeException that the caller catches.
		return netTime(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(4, 6)),
				Integer.parseInt(day.substring(6, 8)), end ? 23 : 0, end ? 59 : 0, end ? 59 : 0);
	}

	private static SDCardStateBean sdState(int bits) {
		SDCardStateBean bean = new SDCardStateBean();
		// Shift binds tighter than &, so each flag is (bits >> offset) & 1, either 0 or 1.
		bean.setSD_STATUS_IS_INSERT(bits >> E_NET_SD_STATUS_OFFSET.SD_STATUS_IS_INSERT_OFFSET & 1);
		bean.setSD_STATUS_IS_WRITABLE(bits >> E_NET_SD_STATUS_OFFSET.SD_STATUS_IS_WRITABLE_OFFSET & 1);
		bean.setSD_STATUS_IS_FREE(bits >> E_NET_SD_STATUS_OFFSET.SD_STATUS_IS_FREE_OFFSET & 1);
		bean.setSD_STATUS_IS_REC(bits >> E_NET_SD_STATUS_OFFSET.SD_STATUS_IS_REC_OFFSET & 1);
		bean.setSD_STATUS_IS_SNAP(bits >> E_NET_SD_STATUS_OFFSET.SD_STATUS_IS_SNAP_OFFSET & 1);
		bean.setSD_STATUS_IS_FORMATTING(bits >> E_NET_SD_STATUS_OFFSET.SD_STATUS_IS_FORMATTING_OFFSET & 1);
		return bean;
	}

	private static RecordBean newRecordBean() {
		RecordBean bean = new RecordBean();
		// Every period of every day starts as -1 for all four fields, which recTimes also writes
		// for a missing period.
		for (int i = 0; i < bean.getRecordTimeBeans().length; i++) {
			RecordTimeBean day = new RecordTimeBean();
			for (int j = 0; j < day.getRecordTimePeriodBeans().length; j++) {
				day.getRecordTimePeriodBeans()[j] = period(-1, -1, -1, -1);
			}
			bean.getRecordTimeBeans()[i] = day;
		}
		return bean;
	}

	private static RecordTimePeriodBean period(int startHour, int startMinute, int endHour, int endMinute) {
		RecordTimePeriodBean p = new RecordTimePeriodBean();
		p.setStartHour(startHour);
		p.setStartMinute(startMinute);
		p.setEndHour(endHour);
		p.setEndMinute(endMinute);
		return p;
	}

	/** T_NET_REC: enable = mode, prerecord = stream, out_rec = packet length, recycle = audio. */
	private static RecordBean recordBean(T_NET_REC rec) {
		RecordBean bean = newRecordBean();
		bean.setMode(rec.enable);
		bean.setRecordStream(rec.prerecord);
		bean.setRecordPacketLength(rec.out_rec);
		bean.setRecordAudioEnable(rec.recycle);
		// Copies at most seven days of three periods each; the days past rec.time's length keep -1
		// from newRecordBean.
		for (int i = 0; i < rec.time.length && i < 7; i++) {
			for (int j = 0; j < 3; j++) {
				T_NET_TIME_PERIOD p = rec.time[i].period[j];
				bean.getRecordTimeBeans()[i].getRecordTimePeriodBeans()[j] = period(p.start_hour, p.start_min, p.end_hour, p.end_min);
			}
		}
		return bean;
	}

	private static T_NET_REC_TIME[] recTimes(RecordBean bean) {
		T_NET_REC_TIME[] times = new T_NET_REC_TIME[7];
		for (int i = 0; i < times.length; i++) {
			times[i] = new T_NET_REC_TIME();
			// Missing arrays or beans become -1 periods, so the packet always carries seven days
			// of three periods each.
			RecordTimeBean day = bean.getRecordTimeBeans() != null && i < bean.getRecordTimeBeans().length ? bean.getRecordTimeBeans()[i] : null;
			for (int j = 0; j < 3; j++) {
				RecordTimePeriodBean p = day != null && day.getRecordTimePeriodBeans() != null ? day.getRecordTimePeriodBeans()[j] : null;
				T_NET_TIME_PERIOD t = times[i].period[j];
				t.start_hour = p == null ? -1 : p.getStartHour();
				t.start_min = p == null ? -1 : p.getStartMinute();
				t.end_hour = p == null ? -1 : p.getEndHour();
				t.end_min = p == null ? -1 : p.getEndMinute();
			}
		}
		return times;
	}

	/** G.711 A-law or mu-law to 16-bit little-endian PCM; PCM passes as it is. */
	private static byte[] decodeAudio(byte[] data, int codec) {
		// Any codec other than these two passes through unchanged, as already PCM.
		if (codec != E_NET_A_TYPE.NET_A_TYPE_ALAW && codec != E_NET_A_TYPE.NET_A_TYPE_ULAW) {
			return data;
		}
		byte[] pcm = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			int s;
			if (codec == E_NET_A_TYPE.NET_A_TYPE_ALAW) {
				// A-law: XOR with 0x55, then bits 4 to 6 give the segment and bits 0 to 3 the
				// step. Example: 0xD5 becomes 0x80, which is segment 0 and step 0, so s = 8, and
				// the set top bit makes it +8.
				int a = (data[i] & 0xff) ^ 0x55;
				int seg = (a & 0x70) >> 4;
				s = ((a & 0x0f) << 4) + 8;
				s = seg == 0 ? s : (s + 0x100) << (seg - 1);
				s = (a & 0x80) != 0 ? s : -s;
			} else {
				// mu-law: inverted byte, biased by 0x84 before the shift and unbiased after;
				// example: 0xFF gives m = 0, so (0x84 << 0) - 0x84 = 0.
				int m = ~data[i] & 0xff;
				s = ((((m & 0x0f) << 3) + 0x84) << ((m & 0x70) >> 4)) - 0x84;
				s = (m & 0x80) != 0 ? -s : s;
			}
			// Each sample is written low byte first, as little-endian 16-bit PCM.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	/** 16-bit little-endian PCM to G.711 A-law. */
	private static byte[] encodeAlaw(byte[] pcm, int len) {
		// Two PCM bytes make one A-law byte, so an odd last byte is dropped.
		byte[] out = new byte[len / 2];
		for (int i = 0; i < out.length; i++) {
			int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			int sign = s >= 0 ? 0x80 : 0;
			// A negative sample uses -s-1, so -32768 maps to 32767; the >> 3 leaves a 12-bit
			// magnitude.
			int m = Math.min(s >= 0 ? s : -s - 1, 32767) >> 3;
			int seg = 0;
			while (seg < 7 && m >= (0x20 << seg)) {
				seg++;
			}
			// Example: s = 1000 gives m = 125 and segment 2, so a = 0x20 | 15 = 0x2F; with the
			// sign it is 0xAF, XOR 0x55 = 0xFA, which decodeAudio turns back into 1008.
			int a = seg == 0 ? m >> 1 : (seg << 4) | ((m >> seg) & 0x0f);
			out[i] = (byte) ((a | sign) ^ 0x55);
		}
		return out;
	}

	// ---- ICamera: identity and cache -----------------------------------------------------

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public String getPwd() {
		return pwd;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setPwd(String password) {
		this.pwd = password;
	}

	@Override
	public void saveVideoQuality(int quality) {
		videoQuality = quality;
	}

	@Override
	public int readVideoQuality() {
		return videoQuality;
	}

	@Override
	public void savePowerState(int state) {
		powerState = state;
	}

	@Override
	public int readPowerState() {
		return powerState;
	}

	@Override
	public Object getTag(String key) {
		// Tags are read and written from any thread, so both calls lock the map.
		synchronized (tags) {
			return tags.get(key);
		}
	}

	@Override
	public void putTag(String key, Object obj) {
		synchronized (tags) {
			tags.put(key, obj);
		}
	}

	@Override
	public LEDInfoBean getLEDInfoBean() {
		return ledInfoBean;
	}

	@Override
	public SystemInfoBean getSystemInfoBean() {
		return systemInfoBean;
	}

	@Override
	public ButtonStatusBean getButtonStatus() {
		return buttonStatusBean;
	}

	@Override
	public RecordBean getRecordBean() {
		return recordBean;
	}

	@Override
	public SDCardStateBean getSDCardState() {
		return sdCardStateBean;
	}

	@Override
	public ParamsBean getDeviceParams() {
		return paramsBean;
	}

	@Override
	public MotionDetectionBean getMotionDetectionBean() {
		return motionDetectionBean;
	}

	@Override
	public void setOnStateNotifyListener(IRespondListener listener) {
		stateNotifyListener = listener;
	}

	// ---- ICamera: media ------------------------------------------------------------------

	@Override
	public void StartVideo(int type) {
		// The flag is set before the open command goes out, so frames that arrive before the reply
		// are already shown.
		bVideo = true;
		// With a null listener the reply just takes its place in the queue.
		send(CMD_TYPE.CMD_LV_OPEN, null, type);
	}

	@Override
	public void StopVideo() {
		// The flag is cleared first, so frames still in flight after the close command are
		// dropped.
		bVideo = false;
		send(CMD_TYPE.CMD_LV_CLOSE, null, 0);
	}

	@Override
	public boolean isStartVideo() {
		return bVideo;
	}

	@Override
	public void setVideoQuality(int quality, IRespondListener callBack) {
		send(CMD_TYPE.CMD_SET_CONFIG_VIDEO_LEVEL, callBack, quality);
	}

	@Override
	public void StartAudio() {
		// Resetting the fill throws away a partial chunk left over from an earlier session.
		audioFill = 0;
		bAudio = true;
		// The two arguments ask the camera to turn audio sending on (1) with A-law coding;
		// StopAudio sends 0.
		send(CMD_TYPE.CMD_SET_CONFIG_NET_TRANSFER, null, 1, E_NET_A_TYPE.NET_A_TYPE_ALAW);
	}

	@Override
	public void StopAudio() {
		bAudio = false;
		send(CMD_TYPE.CMD_SET_CONFIG_NET_TRANSFER, null, 0, E_NET_A_TYPE.NET_A_TYPE_ALAW);
	}

	@Override
	public void StartTalk() {
		bTalk = true;
		send(CMD_TYPE.CMD_TALK_START, null);
	}

	@Override
	public void StopTalk() {
		bTalk = false;
		send(CMD_TYPE.CMD_TALK_STOP, null);
	}

	/** Sends the PCM (16-bit, 8 kHz) as A-law audio frames while talk is on. */
	@Override
	public void TalkAudioData(byte[] data, int len) {
		// The handle is read once; talk frames go straight to the data channel and get no reply or
		// timeout.
		int h = handle;
		if (!bTalk || h < 0 || data == null) {
			return;
		}
		// The length is capped at the array's size; for example, 640 PCM bytes give 320 A-law
		// bytes and a 364-byte packet.
		byte[] alaw = encodeAlaw(data, Math.min(len, data.length));
		ByteBuffer b = ByteBuffer.allocate(16 + 28 + alaw.length).order(LE);
		// 16-byte header: start code, CMD_DATA_SOCK, payload length 28 + n, version, and 0.
		b.putInt(CMD_TYPE.JH_NET_CMD_START_CODE).putInt(CMD_TYPE.CMD_DATA_SOCK).putInt(28 + alaw.length)
				.putShort(CMD_TYPE.JH_NET_VERSION).putShort((short) 0);
		// 28-byte frame head in the order onFrame reads: audio type, stream 0, seconds, sequence,
		// width 0, height 0, codec.
		b.putInt(E_NET_FRAME_TYPE.NET_FRAME_TYPE_A).putInt(0).putInt((int) (System.currentTimeMillis() / 1000)).putInt(talkSeq++).putInt(0).putInt(0)
				.putInt(E_NET_A_TYPE.NET_A_TYPE_ALAW).put(alaw);
		P2P.write(h, P2P.CH_DATA, b.array(), 0, b.capacity());
	}

	@Override
	public void StartPlayBackByFile(String fileName, int speed) {
		try {
			send(CMD_TYPE.CMD_PB_OPEN_BY_FILE, CommandDefs.MakePlaybackByFilePacket(fileName, 0), playbackResult);
		} catch (Exception e) {
			// A packet that cannot be built is sent as null, so playbackResult hears -1 and
			// reports no recording.
			send(CMD_TYPE.CMD_PB_OPEN_BY_FILE, null, playbackResult);
		}
	}

	@Override
	public void StartPlayBackByTime(Calendar start, Calendar end, int channel, int speed) {
		try {
			send(CMD_TYPE.CMD_PB_OPEN_BY_TIME, CommandDefs.MakePlaybackByTimePacket(netTime(start), netTime(end), channel, speed), playbackResult);
		} catch (Exception e) {
			send(CMD_TYPE.CMD_PB_OPEN_BY_TIME, null, playbackResult);
		}
	}

	/** A playback the camera cannot open is reported as (2, 22): no recording there. */
	private final IRespondListener playbackResult = new IRespondListener() {
		@Override
		public void OnResult(String did, int code, Object data) {
			BridgeService.PlayBackInterface in = BridgeService.getPlayBackInterface();
			if (code < 0 && in != null) {
				in.callBackMessageNotify(did, 2, 22);
			}
		}
	};

	@Override
	public void StopPlayBack() {
		send(CMD_TYPE.CMD_PB_CLOSE, null);
	}

	// ---- ICamera: settings ---------------------------------------------------------------

	@Override
	public void queryParams(IRespondListener callBack) {
		send(CMD_TYPE.CMD_GET_CONFIG_IMAGE, callBack);
	}

	/** Flip, mirror and the IR mode (the params' contrast: 0 auto, 1 off, 2 on). */
	@Override
	public void setRotate(ParamsBean args, IRespondListener callBack) {
		// The three values go in the order flip, mirror, IR mode.
		send(CMD_TYPE.CMD_SET_CONFIG_IMAGE, callBack, args.getRotateFlip(), args.getRotateMirror(), args.getContrast());
	}

	@Override
	public void queryLedStatus(IRespondListener callback) {
		send(CMD_TYPE.CMD_GET_CONFIG_LED, callback);
	}

	@Override
	public void setLedStatus(boolean status, IRespondListener callback) {
		send(CMD_TYPE.CMD_SET_CONFIG_LED, callback, status ? 1 : 0);
	}

	@Override
	public void queryAlarmParam(IRespondListener callBack) {
		send(CMD_TYPE.CMD_GET_CONFIG_MD, callBack);
	}

	@Override
	public void setAlarmParam(MotionDetectionBean motionDetectionBean, IRespondListener callBack) {
		send(CMD_TYPE.CMD_SET_CONFIG_MD, callBack, motionDetectionBean.getEnable(), motionDetectionBean.getSensitivity());
	}

	@Override
	public void getRecordTimes(String did, IRespondListener callback) {
		send(CMD_TYPE.CMD_GET_CONFIG_SD_REC, callback);
	}

	@Override
	public void setRecordTimes(String did, RecordBean bean, IRespondListener callback) {
		byte[] packet = null;
		try {
			// recTimes always builds seven days of three periods, whatever shape the bean's arrays
			// have.
			packet = CommandDefs.MakeConfigSDRec(CMD_TYPE.CMD_SET_CONFIG_SD_REC, bean.getMode(), recTimes(bean),
					bean.getRecordStream(), bean.getRecordPacketLength(), bean.getRecordAudioEnable());
		} catch (Exception e) {
			Log.e(TAG, "setRecordTimes", e);
		}
		send(CMD_TYPE.CMD_SET_CONFIG_SD_REC, packet, callback);
	}

	@Override
	public void setTimeParam(DateBean dateBean, IRespondListener callBack) {
		byte[] packet = null;
		try {
			packet = CommandDefs.MakeAdjustTimePacket(dateBean.getNow(), dateBean.getTz());
		} catch (Exception e) {
			Log.e(TAG, "setTimeParam", e);
		}
		send(CMD_TYPE.CMD_ADJUST_TIME, packet, callBack);
	}

	@Override
	public void setTime() {
		Calendar now = Calendar.getInstance();
		DateBean bean = new DateBean();
		// Seconds since the epoch, and the zone's offset at that instant in seconds, daylight time
		// included; UTC+8, for example, gives 28800.
		bean.setNow((int) (now.getTimeInMillis() / 1000));
		bean.setTz(now.getTimeZone().getOffset(now.getTimeInMillis()) / 1000);
		setTimeParam(bean, null);
	}

	@Override
	public void reboot(IRespondListener callBack) {
		send(CMD_TYPE.CMD_REBOOT, callBack);
	}

	@Override
	public void getFirmwareInfo(String user, IRespondListener callBack) {
		send(CMD_TYPE.CMD_GET_CONFIG_SYSTEM, callBack);
	}

	/** 305 (set system info, meant for the device name): the name goes in the struct's first string. */
	@Override
	public void putDeviceName(String deviceName, IRespondListener callBack) {
		byte[] packet = null;
		try {
			// The other two strings of the system struct are sent empty.
			packet = CommandDefs.MakeConfigSystemPacket(CMD_TYPE.CMD_SET_CONFIG_SYSTEM, deviceName, "", "");
		} catch (Exception e) {
			Log.e(TAG, "putDeviceName", e);
		}
		send(CMD_TYPE.CMD_SET_CONFIG_SYSTEM, packet, callBack);
	}

	@Override
	public void getBatteryPower(String user, IRespondListener callBack) {
		send(CMD_TYPE.CMD_GET_BATTERY_INFO, callBack);
	}

	@Override
	public void getUserList(IRespondListener callback) {
		send(CMD_TYPE.CMD_GET_CONFIG_USER, callback);
	}

	/** Writes the user table as users holds it (the caller disables the one to remove). */
	@Override
	public void delUser(String did, UserBean users, IRespondListener callback) {
		// A fresh table; entries with no bean keep the values T_NET_USER gave them.
		T_NET_USER_INFO[] table = new T_NET_USER().userInfo;
		UserInfoBean[] beans = users.getUserInfoBeans();
		for (int i = 0; i < table.length; i++) {
			UserInfoBean bean = beans != null && i < beans.length ? beans[i] : null;
			if (bean != null) {
				table[i].enable = bean.getEnable();
				table[i].userName.setString(bean.getUserName());
				table[i].password.setString(bean.getPassword());
				table[i].userRight = bean.getUserRight();
				table[i].sid = bean.getSid();
			}
		}
		byte[] packet = null;
		try {
			packet = CommandDefs.MakeConfigUserPacket(CMD_TYPE.CMD_SET_CONFIG_USER, table);
		} catch (Exception e) {
			Log.e(TAG, "delUser", e);
		}
		send(CMD_TYPE.CMD_SET_CONFIG_USER, packet, callback);
	}

	// ---- ICamera: TF card ----------------------------------------------------------------

	@Override
	public void querystorageState(IRespondListener callBack) {
		send(CMD_TYPE.CMD_GET_SD_INFO, callBack);
	}

	@Override
	public void formatTF(IRespondListener callBack) {
		send(CMD_TYPE.CMD_SD_FORMAT, callBack);
	}

	@Override
	public void getTFFormatProgress(IRespondListener callBack) {
		send(CMD_TYPE.CMD_SD_FORMAT_GET_PROCESS, callBack);
	}

	/** The day folders ("yyyyMMdd;..."), code = their number. */
	@Override
	public void getVideoDirectory(String did, IRespondListener callback) {
		// The span covers every year the camera's two-digit year can hold, from 0 to 99.
		sdList(CMD_TYPE.CMD_GET_SD_REC_DIR_LIST, E_NET_SD_FILE_ATTR.E_DIR, netTime(2000, 1, 1, 0, 0, 0),
				netTime(2099, 12, 31, 23, 59, 59), callback);
	}

	/** The recordings of the days startTime to endTime ("yyyyMMdd/X_HHmmss_HHmmss.avi;..."). */
	@Override
	public void getTFVideos(String did, String startTime, String endTime, IRespondListener callback) {
		T_NET_TIME begin = null, end = null;
		try {
			// A malformed day leaves begin null, and sdList then answers -1.
			begin = netTime(startTime, false);
			end = netTime(endTime, true);
		} catch (RuntimeException e) {
			Log.e(TAG, "getTFVideos " + startTime + " " + endTime, e);
		}
		sdList(CMD_TYPE.CMD_GET_SD_REC_FILE_LIST, E_NET_SD_FILE_ATTR.E_FILE, begin, end, callback);
	}

	private void sdList(int cmd, int type, T_NET_TIME begin, T_NET_TIME end, IRespondListener callback) {
		byte[] packet = null;
		try {
			// A null begin gives a null packet, and send answers -1 at once.
			packet = begin == null ? null : CommandDefs.MakeSDFileListPacket(cmd, type, 0xff, begin, end, 500);
		} catch (Exception e) {
			Log.e(TAG, "sdList", e);
		}
		send(cmd, packet, callback);
	}

	/** folder 1 deletes the folder path, else the file path. */
	@Override
	public void deleteTFFile(String did, int dirType, int folder, String path, IRespondListener callback) {
		byte[] packet = null;
		try {
			packet = CommandDefs.MakeDeleteSDFilePacket(dirType, folder == 1 ? E_NET_SD_FILE_ATTR.E_DIR : E_NET_SD_FILE_ATTR.E_FILE, path);
		} catch (Exception e) {
			Log.e(TAG, "deleteTFFile", e);
		}
		send(CMD_TYPE.CMD_RM_SD_FILE, packet, callback);
	}

	/** Events newest first from startPos, at most count of them: List of MotionEventBean. */
	@Override
	public void queryEventList(int startPos, int count, IRespondListener callBack) {
		send(CMD_TYPE.CMD_GET_EVENT_LIST, callBack, startPos, count, 0, 0);
	}

	@Override
	public void deleteSDEvent(String did, T_NET_TIME timeFrom, T_NET_TIME timeTo, IRespondListener callback) {
		byte[] packet = null;
		try {
			// timeFrom and timeTo must carry full years, because netTime takes 2000 off dwYear.
			packet = CommandDefs.MakeDeleteSDEventPacket(netTime(timeFrom), netTime(timeTo));
		} catch (Exception e) {
			Log.e(TAG, "deleteSDEvent", e);
		}
		send(CMD_TYPE.CMD_DEL_SD_EVENT, packet, callback);
	}

	/**
	 * Downloads the recording sendName into recvName + ID[4..10) + "_" + sendName with "/" made
	 * "_", from byte offset on (what an earlier download left there).
	 */
	@Override
	public void startDownloadRecord(String sendName, String recvName, int offset, IDownloadListener callBack) {
		// For example, id "ABCD123456EFG" and sendName "d/a.avi" give recvName + "123456_d_a.avi".
		String path = recvName + id.substring(4, 10) + "_" + sendName.replace("/", "_");
		Download old = download;
		if (old != null) {
			// The old download ends quietly, without result or progress, and its file is closed.
			finishDownload(old, 0, false);
		}
		Download d = new Download(sendName, path, offset, callBack);
		try {
			File parent = new File(path).getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			d.file = new RandomAccessFile(path, "rw");
			// go on from what is there, at most from offset
			d.next = (int) Math.min(Math.max(offset, 0), d.file.length());
			d.file.setLength(d.next);
		} catch (IOException e) {
			Log.e(TAG, "startDownloadRecord " + path, e);
			d.done = true;
			// This failure reaches the listener directly on the caller's thread, not on the
			// callback thread.
			callBack.OnResult(sendName, -1, path);
			return;
		}
		// The slot is filled before the command goes out, so the first chunk already finds this
		// download.
		download = d;
		byte[] packet = null;
		try {
			packet = CommandDefs.MakeDownloadStartPacket(d.next, 32768, sendName);
		} catch (Exception e) {
			Log.e(TAG, "startDownloadRecord", e);
		}
		final Download started = d;
		send(CMD_TYPE.CMD_DOWNLOAD_START, packet, new IRespondListener() {
			@Override
			public void OnResult(String did, int code, Object data) {
				// Only a failure ends the download here; a good reply is handled by the
				// CMD_DOWNLOAD_START case of onReply, which records the size.
				if (code < 0) {
					finishDownload(started, code, true);
				}
			}
		});
	}

	/** Stops the running download; its listener hears nothing more. */
	@Override
	public void stopQueryRecord(IDownloadListener callBack) {
		Download d = download;
		if (d != null) {
			finishDownload(d, 0, false);
		}
		// The stop command is sent even when no download was running, with no listener for its
		// reply.
		send(CMD_TYPE.CMD_DOWNLOAD_STOP, null);
	}

	// ---- ICamera: calls no camera command serves -----------------------------------------

	@Override
	public void Start(IRespondListener listener) {
		// Each call in this group answers its listener once with -1, posted to the callback
		// thread.
		unsupported(listener);
	}

	@Override
	public void Login(String user, String pwd, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void StartVideo(IVideoDataListener listener) {
	}

	@Override
	public void PTZControl(int dir, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void StartPlayBack(String time) {
	}

	@Override
	public void queryEvent(String folder, int index, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryEventInfo(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void delEvents(int[] logType, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryRecord(final String folder, int index, int offset, String ext, final IDownloadListener callBack) {
		if (callBack != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The download listener gets -1 with a null path, posted to the callback
					// thread.
					callBack.OnResult(folder, -1, null);
				}
			});
		}
	}

	@Override
	public void queryVideoQuality(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setRotate(int rotate, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setShowOSD(int show, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void upgradeCheck(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void upgradeDevice(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryLightValue(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryDeviceInfo(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryDeviceStatus(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setLightValue(int lightExpose, int value, IRespondListener callback) {
		unsupported(callback);
	}

	@Override
	public void modifyPassword(String user, String password, String new_password, IRespondListener callback) {
		unsupported(callback);
	}

	@Override
	public void getIsRecordVoice(String did, IRespondListener callback) {
		unsupported(callback);
	}

	@Override
	public void setIsRecordVoice(String did, boolean isVoice) {
	}

	@Override
	public void snapShot(IRespondListener callback) {
		unsupported(callback);
	}

	@Override
	public void deleteAllSDEvent(IRespondListener callback) {
		unsupported(callback);
	}

	/**
	 * Does nothing; alarms reach the app as notices through setOnStateNotifyListener.
	 */
	@Override
	public void receiveAlarmEvent(String user, String pwd, IRespondAlarmListener listener) {
	}

	@Override
	public void setVideoPath(String videoPath) {
	}

	@Override
	public void setPhotoPath(String photoPath) {
	}

	@Override
	public void startPair(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void scanWiFi(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setWiFiName(String wifiName, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryLCDText(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setLCDText(String text, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setWiFiParam(WifiBean wifiBean, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void startRecord(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void stopRecord(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void reset(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryRecordParam(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setRecordParam(SdcardBean sdcardBean, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setLanguage(int language, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryTimeParam(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setSensor(int sensor, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryWifiResult(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void queryWiFiParam(IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setBrightness(int brightness, IRespondListener callBack) {
		unsupported(callBack);
	}

	@Override
	public void setContrast(int contrast, IRespondListener callBack) {
		// Brightness and contrast have no command here; image settings go through
		// setRotate(ParamsBean, ...).
		unsupported(callBack);
	}
}
