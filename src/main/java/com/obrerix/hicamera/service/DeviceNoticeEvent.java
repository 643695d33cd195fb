/*
 * Carries a device notice's camera ID, type and payload to EventBus subscribers; refresh posts use
 * 0 as the payload.
 */
package com.obrerix.hicamera.service;

public class DeviceNoticeEvent {
	public final String cameraID;
	public final int noticeEventType;
	public final Object data;
	
	public DeviceNoticeEvent(String cameraID, int type, Object object) {
		this.cameraID = cameraID;
		this.noticeEventType = type;
		this.data = object;
	}
}
