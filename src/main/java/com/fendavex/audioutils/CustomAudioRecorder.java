/*
 * Captures microphone PCM on one thread per StartRecord. record() opens an AudioRecord, fills
 * 640-byte chunks, scales each by talkVol and passes it to the callback until bRecording is
 * cleared, then stops and releases the recorder. StopRecord clears the flag and waits for the
 * thread; releaseRecord also drops the callback, so later chunks go nowhere.
 */
package com.fendavex.audioutils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Reads the microphone (8 kHz, mono, 16-bit) on its own thread and hands every 640-byte chunk,
 * scaled by talkVol / 10, to the AudioRecordResult. Start and stop may be repeated.
 */
public class CustomAudioRecorder {
	/**
	 * Static, so every recorder shares it. It is read once per chunk, so a change applies from the
	 * next chunk on.
	 */
	public static int talkVol = 10;

	private static final String TAG = "CustomAudioRecorder";
	private static final int CHUNK = 640;
	private AudioRecordResult audioResult;
	private volatile boolean bRecording = false;
	private Thread recordThread;

	public interface AudioRecordResult {
		void AudioRecordData(byte[] data, int len);
	}

	public CustomAudioRecorder(Context context, AudioRecordResult result) {
		audioResult = result;
	}

	public synchronized void StartRecord() {
		if (bRecording) {
			return;
		}
		bRecording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		}, "AudioRecorder");
		recordThread.start();
	}

	public void StopRecord() {
		Thread t;
		synchronized (this) {
			bRecording = false;
			t = recordThread;
			recordThread = null;
		}
		// Skips the join when StopRecord runs on the record thread itself, for example from inside
		// the callback, and waits at most one second otherwise.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Log.d(TAG, "StopRecord: " + e);
			}
		}
	}

	/** Stops recording and drops the callback: this recorder hands out nothing more. */
	public void releaseRecord() {
		StopRecord();
		audioResult = null;
	}

	private void record() {
		AudioRecord recorder = null;
		try {
			int min = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK) * 2);
			recorder.startRecording();
			while (bRecording) {
				byte[] data = new byte[CHUNK];
				int n = 0;
				// Reads until all 640 bytes (20 ms) are filled; a read of 0 or an error code waits
				// 10 ms and tries again.
				while (bRecording && n < CHUNK) {
					int r = recorder.read(data, n, CHUNK - n);
					if (r <= 0) {
						Thread.sleep(10);
						continue;
					}
					n += r;
				}
				// The callback is read once into a local, so a releaseRecord between the check and
				// the call cannot leave a null. A chunk cut short by a stop is dropped.
				AudioRecordResult result = audioResult;
				if (n == CHUNK && bRecording && result != null) {
					scale(data, talkVol);
					result.AudioRecordData(data, CHUNK);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "record: " + e);
		} finally {
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (IllegalStateException e) {
					Log.d(TAG, "stop: " + e);
				}
				recorder.release();
			}
		}
	}

	private static void scale(byte[] pcm, int vol) {
		if (vol == 10) {
			return;
		}
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// Decodes the little-endian 16-bit sample, then scales and clamps it: at vol 15, a
			// sample of 30000 becomes 45000 and is held at 32767.
			int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) * vol / 10;
			s = Math.max(-32768, Math.min(32767, s));
			pcm[i] = (byte) s;
			pcm[i + 1] = (byte) (s >> 8);
		}
	}
}
