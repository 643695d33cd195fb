package com.fendavex.listener;

/**
 * An alarm pushed by the camera: type is the notice number, data its bean.
 */
public interface IRespondAlarmListener {
	void OnAlarm(String id, int type, Object data);
}
