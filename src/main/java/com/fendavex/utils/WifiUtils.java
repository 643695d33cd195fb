package com.fendavex.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi: scanning, joining an open network (a camera's hotspot) and leaving one.
 */
public class WifiUtils {

	private final WifiManager wifiManager;

	public WifiUtils(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean WifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Asks for a new scan and returns the networks the system knows of now (never null).
	 */
	public List<ScanResult> Scan() {
		wifiManager.startScan();
		List<ScanResult> results = wifiManager.getScanResults();
		return results != null ? results : new ArrayList<ScanResult>();
	}

	/**
	 * Joins the open network ssid, adding it to the saved networks when it is not there.
	 * Returns whether the system took the request; the connection itself follows later.
	 */
	public boolean Connect(String ssid) {
		int netId = findNetworkId(ssid);
		if (netId == -1) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = quote(ssid);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			netId = wifiManager.addNetwork(config);
		}
		return netId != -1 && wifiManager.enableNetwork(netId, true) && wifiManager.reconnect();
	}

	/**
	 * Leaves the current network, ssid, and keeps the phone from joining it again by itself, so
	 * it goes back to another saved network.
	 */
	public void disconnectCurrentWifi(String ssid) {
		int netId = findNetworkId(ssid);
		if (netId != -1) {
			wifiManager.disableNetwork(netId);
		}
		wifiManager.disconnect();
	}

	private int findNetworkId(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (quote(ssid).equals(config.SSID)) {
					return config.networkId;
				}
			}
		}
		return -1;
	}

	private static String quote(String ssid) {
		return "\"" + ssid + "\"";
	}
}
