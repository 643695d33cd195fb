/*
 * Callbacks that receive scanned Wi-Fi entries and report that Wi-Fi setup succeeded.
 */
package com.obrerix.hicamera.utils;

import com.fendavex.bean.WifiScanBean;

import java.util.List;

public interface SsisSearchListener {
    public void getSSID(List<WifiScanBean> list);

    public void setWifiSuccess();


}
