package com.fendavex.audioutils;

/**
 * One queued audio chunk. data is the caller's array itself, not a copy.
 */
public class CustomBufferData {
	public CustomBufferHead head;
	public byte[] data;
}
