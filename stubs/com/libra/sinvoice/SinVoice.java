/*
 * Stand-in for the SinVoice sound-wave library: send() plays a message "through the speaker",
 * which here means handing it to the camera stand-in as the sound it hears (sim.camera.Pairing),
 * then tells the listener that sending started and, when the sound has played, that it finished.
 * Nothing is listened for. Only the members the app calls.
 */
package com.libra.sinvoice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import sim.camera.Pairing;

public class SinVoice {
	/** How long one message plays. */
	private static final long PLAY_MS = 1000;

	public interface Listener {
		void onSinVoiceStartListen();

		void onSinVoiceStopListen();

		void onSinVoiceReceiveSuccess(String result);

		void onSinVoiceReceiveFailed();

		void onSinVoiceReceiveStart();

		void onSinVoiceSendStart();

		void onSinVoiceSendFinish();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;

	private final Runnable finished = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onSinVoiceSendFinish();
			}
		}
	};

	public SinVoice(Context context, Listener listener) {
		this.listener = listener;
	}

	/** The sound's timbre; no sound is played here. */
	public void setEffect(int effect) {
	}

	public void send(String message) {
		handler.removeCallbacks(finished);
		Pairing.hear(message);
		if (listener != null) {
			listener.onSinVoiceSendStart();
		}
		handler.postDelayed(finished, PLAY_MS);
	}

	public void stopSend() {
		handler.removeCallbacks(finished);
	}

	public void destroy() {
		stopSend();
		listener = null;
	}
}
