/*
 * Stand-in helper for the native media libraries: a plain RIFF AVI writer with an uncompressed
 * I420 video stream and an optional 8 kHz mono 16-bit PCM stream. Used by the NativeCaller and
 * JH_HiSi stand-ins and by the camera stand-in for its SD-card recordings.
 */
package sim.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AviWriter {
	private static final int HEADER = 12 + 12 + 64 + 12 + 64 + 48 + 12 + 64 + 26 + 12;
	private final RandomAccessFile file;
	private final int width, height, fps;
	private final boolean withAudio;
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	private int frames, audioBytes, maxChunk;

	public AviWriter(File path, int width, int height, int fps, boolean withAudio) throws IOException {
		File dir = path.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		this.file = new RandomAccessFile(path, "rw");
		this.width = width;
		this.height = height;
		this.fps = fps > 0 ? fps : 20;
		this.withAudio = withAudio;
		file.setLength(0);
		file.write(header());
	}

	public int getFrames() {
		return frames;
	}

	public int getAudioBytes() {
		return audioBytes;
	}

	/** Whole milliseconds of what was written: the longer of the video and the audio. */
	public int getDurationMs() {
		return (int) Math.max(frames * 1000L / fps, audioBytes / 16L);
	}

	public synchronized void video(byte[] data, int off, int len, boolean key) throws IOException {
		chunk("00dc", data, off, len, key);
		frames++;
	}

	public synchronized void audio(byte[] data, int off, int len) throws IOException {
		if (withAudio) {
			chunk("01wb", data, off, len, true);
			audioBytes += len;
		}
	}

	private void chunk(String id, byte[] data, int off, int len, boolean key) throws IOException {
		long pos = file.length();
		ByteBuffer e = le(16);
		e.put(id.getBytes("US-ASCII")).putInt(key ? 0x10 : 0).putInt((int) (pos - (HEADER - 4))).putInt(len);
		index.write(e.array());
		file.seek(pos);
		file.write(le(8).put(id.getBytes("US-ASCII")).putInt(len).array());
		file.write(data, off, len);
		if ((len & 1) != 0) {
			file.write(0);
		}
		maxChunk = Math.max(maxChunk, len);
	}

	public synchronized void close() throws IOException {
		file.seek(file.length());
		file.write(le(8).put("idx1".getBytes("US-ASCII")).putInt(index.size()).array());
		file.write(index.toByteArray());
		file.seek(0);
		file.write(header());
		file.close();
	}

	private byte[] header() throws IOException {
		long total = file.length();
		int movi = (int) Math.max(4, total - HEADER + 4 - 8 - index.size());
		ByteBuffer b = le(HEADER);
		fourcc(b, "RIFF").putInt((int) Math.max(total, HEADER) - 8);
		fourcc(b, "AVI ");
		fourcc(b, "LIST").putInt(HEADER - 32);
		fourcc(b, "hdrl");
		fourcc(b, "avih").putInt(56).putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(frames)
				.putInt(0).putInt(withAudio ? 2 : 1).putInt(maxChunk).putInt(width).putInt(height)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		fourcc(b, "LIST").putInt(4 + 64 + 48);
		fourcc(b, "strl");
		fourcc(b, "strh").putInt(56);
		fourcc(b, "vids");
		fourcc(b, "I420").putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frames)
				.putInt(maxChunk).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
				.putShort((short) width).putShort((short) height);
		fourcc(b, "strf").putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
				.putShort((short) 12);
		fourcc(b, "I420").putInt(width * height * 3 / 2).putInt(0).putInt(0).putInt(0).putInt(0);
		// without audio a JUNK chunk of the same size stands where the audio list goes
		fourcc(b, withAudio ? "LIST" : "JUNK").putInt(4 + 64 + 26);
		fourcc(b, "strl");
		fourcc(b, withAudio ? "strh" : "JUNK").putInt(56);
		fourcc(b, "auds").putInt(0).putInt(0).putInt(0).putInt(0).putInt(2).putInt(16000).putInt(0)
				.putInt(audioBytes / 2).putInt(640).putInt(-1).putInt(2).putLong(0);
		fourcc(b, withAudio ? "strf" : "JUNK").putInt(18).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).putShort((short) 0);
		fourcc(b, "LIST").putInt(movi);
		fourcc(b, "movi");
		return b.array();
	}

	private static ByteBuffer fourcc(ByteBuffer b, String s) {
		for (int i = 0; i < 4; i++) {
			b.put((byte) s.charAt(i));
		}
		return b;
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}
}
