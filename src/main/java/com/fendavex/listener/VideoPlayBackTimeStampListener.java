package com.fendavex.listener;

/**
 * Card playback position, in seconds, and the recording's length.
 */
public interface VideoPlayBackTimeStampListener {
	void OnPlayProgress(int timeStamp, int total);
}
