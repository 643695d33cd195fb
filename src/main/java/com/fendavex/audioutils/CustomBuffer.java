package com.fendavex.audioutils;

import java.util.LinkedList;

/**
 * Queue of PCM chunks between the camera's audio callback and the AudioPlayer. When nobody plays
 * them, only the newest MAX_CHUNKS are kept.
 */
public class CustomBuffer {
	private static final int MAX_CHUNKS = 100;
	private final LinkedList<CustomBufferData> list = new LinkedList<CustomBufferData>();

	public synchronized void addData(CustomBufferData data) {
		if (data == null || data.head == null || data.data == null) {
			return;
		}
		list.add(data);
		while (list.size() > MAX_CHUNKS) {
			list.removeFirst();
		}
	}

	/** The oldest chunk, or null when the queue is empty. */
	public synchronized CustomBufferData RemoveData() {
		return list.isEmpty() ? null : list.removeFirst();
	}

	public synchronized void ClearAll() {
		list.clear();
	}
}
