package com.fendavex.listener;

/**
 * Video from the camera: decoded I420 pictures, and the coded frames they came from.
 */
public interface IVideoDataListener {
	void OnYUVData(String id, byte[] yuv, int len, int width, int height);

	void OnNALUData(String id, byte[] data, int len, int frameType);
}
