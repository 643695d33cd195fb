package com.fendavex.listener;

/**
 * The camera being added is already connected to another phone. Called on a thread without a
 * Looper.
 */
public interface searchStatusListener {
	void deviceConnectedByOtherPhone();
}
