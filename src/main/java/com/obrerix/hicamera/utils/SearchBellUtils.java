/*
 * Looks for a door bell or camera on the local network, falling back to the device's own Wi-Fi
 * hotspot, and reports what it finds to a listener. StartSearch resets the results and runs
 * SearchThread, which calls search. If that finds no bell UID and the type is not VSTA,
 * searchDeviceWifiAP joins up to two hotspots whose SSID has the prefix, picked by signal level,
 * and runs search again there. On the UI thread a bell goes straight to the listener, and found
 * cameras are offered in a dialog. With neither, the listener gets an empty id. The fields hold
 * the latest results across the threads.
 */
package com.obrerix.hicamera.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.fendavex.bean.SearchResultBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.listener.IRespondListener;
import com.fendavex.utils.WifiUtils;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.adapter.SearchListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchBellUtils {

    private Activity activityContext;
    private String _UID = "";
    private String _deviceName = "";
    /**
     * Version of the found bell, reset to 0 by each search. A value of 16 or more triggers the
     * index lookup.
     */
    private int _version;
    private String _confirmIndex = "";
    private String safeCode = "";
    private String searchCode = "";
    /**
     * Code of the last search reply. The dialog uses it to choose how to shorten a picked UID.
     */
    private int foundDeviceType = 0;
    private WifiUtils _wifiUtils;
    private String _user;
    private int _port;
    private IAddBellListener _addListener = null;
    /**
     * Set by stopSearch and cleared only in the constructor. Once it is set, later searches on
     * this instance return at their first check.
     */
    private boolean _stopSearch = false;
    private String wifi_ap_prefix;
    private int deviceType = 0;
    private SearchListAdapter listAdapter = null;
    private boolean findBell = false;
    private boolean findCamera = false;
    /**
     * Number of 500 ms polls per search phase, so 8 gives about 4 seconds.
     */
    public int search_timeout = 8;

    /**
     * 添加监控设备回调
     */
    public interface IAddBellListener {
        /**
         * @param id           camera uid
         * @param name         camera did
         * @param user         user name
         * @param confirmIndex
         * @param searchCode
         * @param safeCode
         */
        void OnAdd(String id, String name, String user, String confirmIndex, String safeCode, String searchCode);
    }


    public SearchBellUtils(Activity context, String user, int port) {
        activityContext = context;
        _stopSearch = false;
        _wifiUtils = new WifiUtils(activityContext);
        _user = user;
        _port = port;
        wifi_ap_prefix = "idoorphone-";
        search_timeout=8;
    }

    public void stopSearch() {
        _stopSearch = true;
        EVCamera.StopSearch();
    }

    /**
     * Returns true only when a bell's UID was found and no stop came during the first wait.
     * Results that are cameras only give false.
     */
    private boolean search() {
        _version = 0;
        IRespondListener listener = new IRespondListener() {

            @Override
            public void OnResult(String key, int code, Object obj) {
                SearchResultBean bean = (SearchResultBean) obj;
                // Code 1 is a bell, whose details go into fields. Code 2 is a camera, which is
                // listed for the dialog. foundDeviceType keeps the last code seen.
                foundDeviceType = code;
                if (code == 1) {
                    findBell = true;

                    _UID = bean.ID;
                    _deviceName = bean.deviceName;
                    _version = bean.version;
                    safeCode = bean.safeCode;
                    searchCode = bean.searchCode;
                }
                if (code == 2) {
                    findCamera = true;
                    listAdapter.AddCamera(bean.mac, bean.deviceName, bean.ID);
                }
            }
        };
        int sleepCount = 0;
        EVCamera.StartSearch(_user, listener, _port, deviceType);
        // Stops after search_timeout polls. A stop request leaves with false, and a found bell
        // ends the wait early.
        while (sleepCount++ < search_timeout) {
            if (_stopSearch) {
                EVCamera.StopSearch();
                return false;
            }
            SystemClock.sleep(500);
            if (findBell) {
                EVCamera.StopSearch();
                break;
            }
        }
        EVCamera.StopSearch();
        // Only a bell reply sets _UID, so finding only cameras ends here with false.
        if (TextUtils.isEmpty(_UID)) {
            return false;
        }
        _confirmIndex = "";
        if (findBell && _version >= 16) {// 版本>=16 的门铃再按设备名查询一次确认索引
            // The bell's device name after an INDEX: prefix. A reply whose ID matches _UID carries
            // the index in its deviceName.
            String text = String.format("INDEX:%s", _deviceName);
            IRespondListener confirmIndexListener = new IRespondListener() {

                @Override
                public void OnResult(String key, int code, Object obj) {
                    SearchResultBean bean = (SearchResultBean) obj;
                    if (_UID.equals(bean.ID)) {
                        _confirmIndex = bean.deviceName;
                    }
                }
            };
            EVCamera.StartSearch(text, confirmIndexListener, _port, EVCamera.DEVICE_TYPE_PPCS);
            // The answer comes as the bell's did: polled the same way, until it is there.
            sleepCount = 0;
            while (sleepCount++ < search_timeout && !_stopSearch && TextUtils.isEmpty(_confirmIndex)) {
                SystemClock.sleep(500);
            }
            EVCamera.StopSearch();
        }

        return true;
    }

    private boolean isWifiAPSSID(String ssid) {
        return ssid.startsWith(wifi_ap_prefix);
    }

    private boolean searchDeviceWifiAP() {
        int sleepCount = 0;
        // Waits up to 10 seconds for Wi-Fi to come on, then scans whatever its state.
        while (sleepCount++ < 10 && !_stopSearch && !_wifiUtils.WifiEnabled()) {
            SystemClock.sleep(1000);
        }
        List<ScanResult> result = _wifiUtils.Scan();
        List<ScanResult> list = new ArrayList<>();
        // 保留信号最强的两个设备热点
        for (ScanResult sr : result) {
            if (_stopSearch) {
                break;
            }
            if (isWifiAPSSID(sr.SSID)) {
                Log.i("Search", "SSID:" + sr.SSID + " level:" + sr.level);
                int level = sr.level;
                // index ends at the last listed position with a weaker level, or at the end if
                // there is none. For example, list levels [-40, -60] and a new -50 give index 1,
                // and the list becomes [-40, -50] after the third entry is dropped.
                int index = list.size();
                for (int i = 0; i < list.size(); i++) {
                    ScanResult item = list.get(i);
                    if (level > item.level) {
                        index = i;
                    }
                }
                if (index < 2) {
                    list.add(index, sr);
                    if (list.size() > 2)
                        list.remove(2);
                }
            }
        }
        for (ScanResult item : list) {
            if (_stopSearch) {
                break;
            }
            boolean connect = _wifiUtils.Connect(item.SSID);
            if (connect) {
                sleepCount = 0;
                // After joining a hotspot, search is retried up to 12 times, and the first success
                // returns true.
                while (sleepCount++ < 12 && !_stopSearch) {
                    if (search())
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the results and the adapter, then runs the search off the calling thread.
     */
    public void StartSearch(int deviceType, IAddBellListener listener) {
        listAdapter = new SearchListAdapter(activityContext);
        findBell = false;
        findCamera = false;
        _addListener = listener;
        this.deviceType = deviceType;
        _UID = "";
        new Thread(new SearchThread()).start();
    }

    private class SearchThread implements Runnable {
        @Override
        public void run() {
            // VSTA devices skip the hotspot fallback.
            if (!search() && deviceType != EVCamera.DEVICE_TYPE_VSTA) {
                searchDeviceWifiAP();
            }
            // The listener calls and the dialog run on the UI thread because they touch views and
            // the adapter.
            activityContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (findBell) {
                        if (_addListener != null) {
                            // The bell's UID is passed both as the id and as the name.
                            _addListener.OnAdd(_UID, _UID, _user, _confirmIndex, safeCode, searchCode);
                        }
                    } else {
                        if (listAdapter.getCount() > 0) {
                            showSearchListDialog();
                        } else {
                            if (_addListener != null) {
                                // Only a bell reply sets _UID, so the id is empty here. The device
                                // name goes in the user argument.
                                _addListener.OnAdd(_UID, "", _deviceName, _confirmIndex, safeCode, searchCode);
                            }
                        }
                    }
                }
            });
        }
    }

    private void showSearchListDialog() {
        if (listAdapter.getCount() <= 0)
            return;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activityContext);
        alertBuilder.setTitle(activityContext.getResources().getString(R.string.search_result));
        alertBuilder.setPositiveButton(activityContext.getResources().getString(R.string.refresh), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refresh runs SearchThread again without clearing the adapter or the flags from
                // the last search.
                new Thread(new SearchThread()).start();
            }
        });
        alertBuilder.setNegativeButton(activityContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_addListener != null) {
                    // Cancel reports an empty id and name.
                    _addListener.OnAdd("", "", _deviceName, _confirmIndex, safeCode, searchCode);
                }
            }
        });
        alertBuilder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, Object> data = listAdapter.getItemContent(which);
                if (data == null) {
                    return;
                }
                String deviceID = (String) data.get("device_name");
                String uid = (String) data.get("device_did");
                String did = "";
                if (!TextUtils.isEmpty(uid)) {
                    // When the last reply code was 2, characters 4 to 9 of the UID are used
                    // instead, so the UID needs at least 10 characters. For example,
                    // "ABCD123456XYZ" gives "123456".
                    did = Pub.getDIDNum(uid);
                    if (foundDeviceType == 2) {
                        did = uid.substring(4, 10);
                    }
                    deviceID = did;
                }
                if (_addListener != null) {
                    // The user name is fixed as "admin" for a picked camera.
                    _addListener.OnAdd(uid, deviceID, "admin", _confirmIndex, safeCode, searchCode);
                }
            }
        });
        alertBuilder.show();

    }
}
