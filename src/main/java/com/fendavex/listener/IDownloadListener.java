package com.fendavex.listener;

/**
 * Progress and end of a card file download; result is negative on failure, path the local file.
 */
public interface IDownloadListener {
	void OnProgress(String id, int now, int total);

	void OnResult(String id, int result, String path);
}
