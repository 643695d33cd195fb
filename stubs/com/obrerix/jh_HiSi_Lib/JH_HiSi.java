/*
 * Stand-in for the native recording and noise-reduction library: the noise calls pass the data
 * through (CancelNoisePreprocess copies its input into mDirectBuffer), the recorder writes the
 * I420 frames and PCM audio it is given into an AVI file at the given path (no codec) and reports
 * the recorded time from what it got, and F_Convert copies a file.
 */
package com.obrerix.jh_HiSi_Lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import sim.media.AviWriter;

public class JH_HiSi {
	public static ByteBuffer mDirectBuffer = ByteBuffer.allocateDirect(640);

	private static String recordPath;
	private static int recordFps;
	private static AviWriter recorder;
	private static int recordedMs;

	public static synchronized int CancelNoiseInit(int frameBytes, int sampleRate, int level) {
		if (mDirectBuffer.capacity() < frameBytes) {
			mDirectBuffer = ByteBuffer.allocateDirect(frameBytes);
		}
		return 0;
	}

	public static int CancelNoiseDestroy() {
		return 0;
	}

	public static synchronized int CancelNoisePreprocess(byte[] pcm, int len) {
		int n = Math.min(Math.min(len, pcm.length), mDirectBuffer.capacity());
		for (int i = 0; i < n; i++) {
			mDirectBuffer.put(i, pcm[i]);
		}
		return n;
	}

	public static int na3DNoiseReduction(byte[] yuv, int width, int height) {
		return 0;
	}

	/**
	 * Starts a recording into path. The file takes the size of the frames it is given: of the
	 * last frame when keepLast is set and its size is known (it becomes the first frame), else
	 * of the first frame added. No scaler stands in, so outWidth/outHeight are not applied.
	 */
	public static synchronized int Hisi_StartRecord2Mp4(String path, int fps, int outWidth, int outHeight,
			boolean keepLast, byte[] lastFrame, int yuvWidth, int yuvHeight) {
		Hisi_StopRecord();
		recordPath = path;
		recordFps = fps;
		recordedMs = 0;
		if (keepLast && lastFrame != null && yuvWidth > 0 && yuvHeight > 0) {
			return Hisi_AddVideoFrame(yuvWidth, yuvHeight, lastFrame, yuvWidth * yuvHeight * 3 / 2) < 0 ? -1 : 0;
		}
		return 0;
	}

	public static synchronized int Hisi_AddVideoFrame(int width, int height, byte[] yuv, int len) {
		if (recordPath == null || len < width * height * 3 / 2 || len > yuv.length) {
			return -1;
		}
		try {
			if (recorder == null) {
				recorder = new AviWriter(new File(recordPath), width, height, recordFps, true);
			}
			recorder.video(yuv, 0, width * height * 3 / 2, true);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int Hisi_AddAudioFrame(byte[] pcm, int len) {
		if (recorder == null) {
			return -1;
		}
		try {
			recorder.audio(pcm, 0, Math.min(len, pcm.length) & ~1);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int Hisi_StopRecord() {
		int ret = -1;
		if (recorder != null) {
			try {
				recordedMs = recorder.getDurationMs();
				recorder.close();
				ret = 0;
			} catch (IOException e) {
				ret = -1;
			}
		}
		recorder = null;
		recordPath = null;
		return ret;
	}

	/** Milliseconds of video or audio written so far (the longer of the two). */
	public static synchronized int HiSi_GetRecordTime() {
		return recorder != null ? recorder.getDurationMs() : recordedMs;
	}

	/** Copies src to dst; the bytes copied, or -1. */
	public static int F_Convert(String src, String dst) {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[65536];
			int n, total = 0;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				total += n;
			}
			return total;
		} catch (IOException e) {
			return -1;
		}
	}
}
