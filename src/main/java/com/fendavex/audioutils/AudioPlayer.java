/*
 * Plays queued PCM on one thread per start: AudioPlayStart empties the CustomBuffer and starts
 * play(), which polls it, writes each chunk to a streaming AudioTrack and keeps it as
 * lastPlayData. AudioPlayStop clears bPlaying, waits for the thread and empties the queue again.
 * lastPlayData is read and written under the instance lock.
 */
package com.fendavex.audioutils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the PCM chunks queued in a CustomBuffer (8 kHz, mono, 16-bit) on its own thread.
 */
public class AudioPlayer {
	public static boolean isHalfDuplex = false;
	public static boolean isFullDuplex = true;

	private static final String TAG = "AudioPlayer";
	private CustomBuffer audioBuffer;
	private volatile boolean bPlaying = false;
	private Thread playThread;
	private byte[] lastPlayData;

	public AudioPlayer(Context context, CustomBuffer buffer) {
		audioBuffer = buffer;
	}

	public synchronized void AudioPlayStart() {
		if (bPlaying) {
			return;
		}
		audioBuffer.ClearAll();
		bPlaying = true;
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				play();
			}
		}, "AudioPlayer");
		playThread.start();
	}

	public void AudioPlayStop() {
		Thread t;
		synchronized (this) {
			if (!bPlaying) {
				return;
			}
			bPlaying = false;
			t = playThread;
			playThread = null;
		}
		// The join runs outside the lock because play() takes that lock to set lastPlayData. A
		// stop called from the play thread itself skips the join, and the wait is capped at one
		// second.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Log.d(TAG, "AudioPlayStop: " + e);
			}
		}
		audioBuffer.ClearAll();
	}

	/** The chunk played last (the far end of the talk path), or null before any. */
	public synchronized byte[] getPlayData() {
		return lastPlayData;
	}

	private void play() {
		AudioTrack track = null;
		try {
			int min = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is twice the larger of the platform minimum and one 640-byte chunk. With
			// a smaller minimum it is 1280 bytes, which is 80 ms at 8000 two-byte samples a
			// second.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 640) * 2, AudioTrack.MODE_STREAM);
			track.play();
			while (bPlaying) {
				CustomBufferData data = audioBuffer.RemoveData();
				if (data == null) {
					Thread.sleep(10);
					continue;
				}
				// head.length may differ from the array size, so taking the minimum keeps the
				// write inside data.
				int len = Math.min(data.head.length, data.data.length);
				track.write(data.data, 0, len);
				synchronized (this) {
					lastPlayData = data.data;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "play: " + e);
		} finally {
			if (track != null) {
				try {
					track.stop();
				} catch (IllegalStateException e) {
					Log.d(TAG, "stop: " + e);
				}
				track.release();
			}
		}
	}
}
