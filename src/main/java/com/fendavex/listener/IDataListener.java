package com.fendavex.listener;

/**
 * Decoded audio from the camera: len bytes of PCM in data.
 */
public interface IDataListener {
	void OnData(String id, byte[] data, int len);
}
