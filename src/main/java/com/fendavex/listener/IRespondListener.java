package com.fendavex.listener;

/**
 * Answer to a camera request or a notice. type is the result, index or notice number (negative
 * for a failure); data is the reply bean, an Integer, a String, a list or null.
 */
public interface IRespondListener {
	void OnResult(String id, int type, Object data);
}
