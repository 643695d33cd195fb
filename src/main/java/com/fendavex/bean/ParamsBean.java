/*
 * Groups image settings, a date code, WiFi name and password, a flag and a sensor value as plain
 * fields with unchecked accessors, and toString prints every field except flag and wdr.
 */
package com.fendavex.bean;

import java.io.Serializable;

public class ParamsBean implements Serializable{
	private static final long serialVersionUID = 1L;

	private int brightness, contrast, rotateFlip, rotateMirror, date_code,wdr;
	/**
	 * The three strings stay null until their setters run, and the setters store whatever they
	 * receive, null included.
	 */
	private String WiFiName, DefaultName,WiFiPWD;
	private int flag;
	/**
	 * The explicit 0 matches the int default, so a new bean reports getSensorres() as 0 either
	 * way.
	 */
	private int sensorres = 0;
	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getDate_code() {
		return date_code;
	}

	public void setDate_code(int date_code) {
		this.date_code = date_code;
	}

	public int getRotateFlip() {
		return rotateFlip;
	}

	public void setRotateFlip(int rotateFlip) {
		this.rotateFlip = rotateFlip;
	}

	public int getRotateMirror() {
		return rotateMirror;
	}

	public void setRotateMirror(int rotateMirror) {
		this.rotateMirror = rotateMirror;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getContrast() {
		return contrast;
	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public String getWiFiName() {
		return WiFiName;
	}

	public void setWiFiName(String wiFiName) {
		WiFiName = wiFiName;
	}

	public String getDefaultName() {
		return DefaultName;
	}

	public void setDefaultName(String defaultName) {
		DefaultName = defaultName;
	}

	public int getSensorres() {
		return sensorres;
	}

	public void setSensorres(int sensorres) {
		this.sensorres = sensorres;
	}

	/**
	 * The accessor pair is named WDR while the field is lowercase wdr, so JavaBeans introspection
	 * derives the property name WDR from these methods.
	 */
	public int getWDR() {
		return wdr;
	}

	public void setWDR(int wdr) {
		this.wdr = wdr;
	}

	public String getWiFiPWD() {
		return WiFiPWD;
	}

	public void setWiFiPWD(String wiFiPWD) {
		WiFiPWD = wiFiPWD;
	}

	@Override
	public String toString() {
		// The format uses %d for the six ints and %s for the three strings, so an unset string
		// prints as null instead of throwing.
		return String
				.format("ParamsBean[brightness:%d,contrast:%d,rotateFlip:%d,rotateMirror:%d,date_code:%d,sensorres:%d,WiFiName:%s,DefaultName:%s,WiFiPWD:%s]",
						brightness, contrast, rotateFlip, rotateMirror,
						date_code, sensorres, WiFiName, DefaultName,WiFiPWD);
	}

}
