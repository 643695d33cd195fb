/*
 * Process-wide callback slots that any number of cameras share. A listener is stored through a
 * setter and fetched through the matching getter at each delivery, so a new listener takes effect
 * with the next packet or status, and an empty slot drops those deliveries silently. No setter
 * checks for null or for a listener already in the slot.
 */
package com.fendavex.ppcs;

import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.listener.VideoPlayBackTimeStampListener;

/**
 * The SDK's global listener slots. There is one slot of each kind for the whole process: the
 * last setter wins, and null clears the slot. PPCSTran reads them at each delivery.
 */
public class BridgeService {

	/**
	 * Playback callbacks. callBackMessageNotify(did, 2, 22) means the camera has no recording
	 * for the requested time or file.
	 */
	public interface PlayBackInterface {
		void callBackPlaybackVideoData(byte[] videobuf, int h264Data, int videoWidth, int videoHeight, int timestamp, int datatype);

		/**
		 * In the shown code the only call is from PPCSTran's playback request handler, which
		 * passes msgType 2 and param 22 when opening a playback fails.
		 */
		void callBackMessageNotify(String did, int msgType, int param);

		void callBackAudioData(byte[] pcm, int size);
	}

	/**
	 * Each slot is volatile, so a listener set on the UI thread is seen by the camera reader and
	 * callback threads without any locking; the slots are independent and are never updated
	 * together.
	 */
	private static volatile IRespondListener statusListener;
	private static volatile IVideoDataListener videoDataListener;
	private static volatile IDataListener audioListener;
	private static volatile IRespondListener alarmListener;
	/**
	 * PPCSTran sends frames of stream 3 (playback) here, and all other video to videoDataListener,
	 * so live view and playback can have different receivers.
	 */
	private static volatile IVideoDataListener playBackVideoDataListener;
	/**
	 * PPCSTran calls this on its data reader thread with the frame's seconds and a total of 0,
	 * once for each playback frame.
	 */
	private static volatile VideoPlayBackTimeStampListener videoPlayBackTimeStampListener;
	private static volatile PlayBackInterface playBackInterface;

	public static void setStatusListener(IRespondListener listener) {
		statusListener = listener;
	}

	public static IRespondListener getStatusListener() {
		return statusListener;
	}

	public static void setVideoDataListener(IVideoDataListener listener) {
		videoDataListener = listener;
	}

	public static IVideoDataListener getVideoDataListener() {
		return videoDataListener;
	}

	public static void setAudioListener(IDataListener listener) {
		audioListener = listener;
	}

	public static IDataListener getAudioListener() {
		return audioListener;
	}

	public static void setAlarmListener(IRespondListener listener) {
		alarmListener = listener;
	}

	public static IRespondListener getAlarmListener() {
		return alarmListener;
	}

	public static void setPlayBackVideoDataListener(IVideoDataListener listener) {
		playBackVideoDataListener = listener;
	}

	public static IVideoDataListener getPlayBackVideoDataListener() {
		return playBackVideoDataListener;
	}

	public static void setVideoPlayBackTimeStampListener(VideoPlayBackTimeStampListener listener) {
		videoPlayBackTimeStampListener = listener;
	}

	public static VideoPlayBackTimeStampListener getVideoPlayBackTimeStampListener() {
		return videoPlayBackTimeStampListener;
	}

	public static void setPlayBackInterface(PlayBackInterface in) {
		playBackInterface = in;
	}

	public static PlayBackInterface getPlayBackInterface() {
		return playBackInterface;
	}
}
