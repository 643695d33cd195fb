/*
 * Holds five int status values named flip, mirror, LED, infrared and network audio send, each read
 * and written through a plain getter and setter with no range checks, and toString prints all five
 * under their field names.
 */
package com.fendavex.bean;

import java.io.Serializable;

public class ButtonStatusBean implements Serializable {

	/**
	 * The fixed serialVersionUID lets serialized instances stay readable after field changes that
	 * Java serialization treats as compatible, and changing it makes older streams fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 2467041194631657235L;
	
	private int flip;
	private int mirror;
	private int led_status;
	private int infra_status;
	private int is_net_send_audio;
	
	public int getFlip() {
		return flip;
	}
	public void setFlip(int flip) {
		this.flip = flip;
	}
	public int getMirror() {
		return mirror;
	}
	public void setMirror(int mirror) {
		this.mirror = mirror;
	}
	public int getLedStatus() {
		return led_status;
	}
	public void setLedStatus(int led_status) {
		this.led_status = led_status;
	}
	public int getInfraStatus() {
		return infra_status;
	}
	public void setInfraStatus(int infra_status) {
		this.infra_status = infra_status;
	}
	public int getIsNetSendAudio() {
		return is_net_send_audio;
	}
	public void setIsNetSendAudio(int is_net_send_audio) {
		this.is_net_send_audio = is_net_send_audio;
	}
	@Override
	public String toString() {
		return "ButtonStatusBean [flip=" + flip + ", mirror=" + mirror
				+ ", led_status=" + led_status + ", infra_status="
				+ infra_status + ", is_net_send_audio=" + is_net_send_audio
				+ "]";
	}
		
}
