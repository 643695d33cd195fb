/*
 * Holds a shared string constant naming the camera-changed action.
 */
package com.obrerix.hicamera.event;

public class CameraEvent {

	public static final String ACTION_CAMERA_CHANGED = "action_camera_changed";
}
