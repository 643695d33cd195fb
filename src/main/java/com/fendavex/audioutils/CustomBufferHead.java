package com.fendavex.audioutils;

/**
 * Head of one queued audio chunk: startcode marks a valid chunk (0x00ff00ff), length is the
 * number of PCM bytes in the chunk's data.
 */
public class CustomBufferHead {
	public int startcode;
	public int length;
}
