/*
 * Carries one camera's connection status type to EventBus subscribers, tagged with the camera ID.
 */
package com.obrerix.hicamera.service;

public class CameraStatusEvent {
	
	public final String cameraID;
	public final int cameraMessageType;
	
	public CameraStatusEvent(String cameraID, int type) {
		this.cameraID = cameraID;
		cameraMessageType = type;
	}
}
