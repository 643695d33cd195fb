/*
 * Callbacks a network watcher uses to report Wi-Fi with its SSID, mobile data, or no network.
 */
package com.obrerix.hicamera.utils;

public interface NetWorkStatusListener {
    void connectByWifi(String ssid);

    void connectByMobile(String name);

    void noNetWork();
}
