/*
 * Lets the user add a camera in one of four ways: open a Wi-Fi QR-code screen, scan a camera QR
 * code, enter direct mode on a network whose SSID contains "JHCamera", or open Wi-Fi setup on such
 * a network. Scanned text goes through onActivityResult to decodeCamera, which checks its six
 * fields and its age, then stores the camera locally or registers it with the server first,
 * depending on the login type. The static connectMode and pwMode carry a pending choice across a
 * trip to the system Wi-Fi settings, and onResume acts on it when the user returns. Button taps
 * are gated on location and storage permission, and a tap that triggered a permission request is
 * replayed once the grant arrives.
 */
package com.obrerix.hicamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendavex.dbutils.DBHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obrerix.hicamera.activity.DirectModeActivity;
import com.obrerix.hicamera.activity.SettingWifiActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.MD5Utils;
import com.obrerix.hicamera.utils.SsidUtils;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddDeviceActivity extends Activity implements View.OnClickListener {

    private ImageView btn_back;
    private CameraPrefs mCameraPrefs;
    private Button btn2;
    private Button btn4;
    private CameraApplication app;
    private CameraList cameraList;
    private Button btn5;
    private Button btn6;
    /**
     * Public static exit signal: when it holds 1 at onResume, this screen finishes and the value
     * is put back to 0.
     */
    public static int flag = 0;

    /**
     * SSID last read from the system; it stays empty when the active network is not Wi-Fi or the
     * SSID cannot be read, while the btn5 path stores "000" for no Wi-Fi, which still fails the
     * "JHCamera" match.
     */
    private String currentSSID = "";
    /**
     * Request code handed to the permission flow and, on denial, to the app settings screen that
     * flow may open.
     */
    private final static int REQUEST_LOCATION_PERMISSION = 100;
    /**
     * Set to 0 just before btn5 sends the user to Wi-Fi settings; onResume consumes it by
     * resetting to -1 and opens DirectModeActivity if the phone is now on a "JHCamera" Wi-Fi
     * network. Being static, it outlives this instance.
     */
    private static int connectMode = -1;
    /**
     * Same handshake as connectMode, but driven by btn6 and leading to SettingWifiActivity.
     */
    private static int pwMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);

        // When a dark status-bar text theme cannot be applied, a translucent black bar (alpha
        // 0x55) is used so light text stays readable; otherwise the bar is white.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }
        mCameraPrefs = CameraPrefs.getInstance(this);
        app = (CameraApplication) getApplication();
        // Shared in-memory camera list from the application object; addDevice2Local edits it
        // alongside the database.
        cameraList = app.getCameraList();
        init();

        // Location is requested up front with no view, so a grant here replays no click.
        if (!AndPermission.hasPermissions(this, Permission.Group.LOCATION)) {
            AddDeviceActivity.this.requestPermissionGroup(AddDeviceActivity.this,
                null, REQUEST_LOCATION_PERMISSION, Permission.Group.LOCATION);
        }

    }

    private void init() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btn2 = (Button) findViewById(R.id.btn2);
        btn2.setOnClickListener(this);
        btn4 = (Button) findViewById(R.id.btn4);
        btn4.setOnClickListener(this);

        btn5 = (Button) findViewById(R.id.btn5);
        btn5.setOnClickListener(this);

        btn6 = (Button) findViewById(R.id.btn6);
        btn6.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Back needs no permission; every other button requires both location and storage, and a
        // missing grant starts a request that carries the tapped view so onPermissionGranted can
        // click it again.
        if (view.getId() == R.id.btn_back) {
            //返回
            finish();
        } else {
            if (!AndPermission.hasPermissions(this, Permission.Group.LOCATION, Permission.Group.STORAGE)) {
                requestPermissionGroup(this, view, REQUEST_LOCATION_PERMISSION,
                    Permission.Group.LOCATION, Permission.Group.STORAGE);
                return;
            }
        }

        // Drops a repeat tap on the same view as judged by DoubleClickUtil, with 500 passed as the
        // window, so the screens below are not started twice.
        if (DoubleClickUtil.isFastDoubleClick(view, 500)) {
            return;
        }
        switch (view.getId()) {

            case R.id.btn2: {
                // The SSID checks need location services switched on, so without them the user is
                // offered the location settings instead.
                if (!SsidUtils.isLocationEnabled(this)) {
                    handleOpenGPSPermission();
                    return;
                }
                Intent intent = new Intent(this, WifiQRCodeActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.btn4: {
                // Starts the ZXing scan with ScanActivity as the capture screen; the result comes
                // back through onActivityResult under IntentIntegrator.REQUEST_CODE.
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setOrientationLocked(false);
                integrator.setCaptureActivity(ScanActivity.class).initiateScan();
            }
            break;
            case R.id.btn5: {
                if (!SsidUtils.isLocationEnabled(this)) {
                    handleOpenGPSPermission();
                    return;
                }
                int network = SsidUtils.getActiveNetworkType(this);
                String ssid = SsidUtils.getSSID(this);
                if (ssid == null) {
                    currentSSID = "000";//表示没连接上wifi
                } else {
                    currentSSID = ssid;
                }
                // On one specific device model, when the active network is mobile data while the
                // SSID is a camera network, the process is bound to Wi-Fi so its traffic uses the
                // camera link; the binding completes asynchronously in setNetWork.
                if( (Build.MODEL.contains("Nokia 7 plus")) && (network == ConnectivityManager.TYPE_MOBILE) && (currentSSID.contains("JHCamera")) ) {
                    setNetWork();
                }
                if (currentSSID.contains("JHCamera")) {
                    // Disabled so a second tap cannot start DirectModeActivity again; onResume
                    // turns it back on.
                    btn5.setClickable(false);
                    Intent intent = new Intent(this, DirectModeActivity.class);
                    startActivity(intent);
                } else {
                    new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).setTitleText(getResources().getString(R.string.tips))
                        .setContentText(getResources().getString(R.string.direct_connect_info))
                        .setConfirmText(getResources().getString(R.string.confirm))
                        .setCancelText(getResources().getString(R.string.cancel))
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                // Records the pending direct-mode choice so onResume, run when the
                                // user comes back from Wi-Fi settings, can continue it.
                                connectMode = 0;
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .show();
                }
            }
            break;
            case R.id.btn6: {
                if (!SsidUtils.isLocationEnabled(this)) {
                    handleOpenGPSPermission();
                    return;
                }
                // The returned network type is not used on this path; only the SSID decides.
                SsidUtils.getActiveNetworkType(this);
                String ssid = SsidUtils.getSSID(this);
                if (ssid == null) {
                    currentSSID = "";
                } else {
                    currentSSID = ssid;
                }
                // On a camera network the Wi-Fi setup screen opens at once; otherwise the user is
                // asked to join one first.
                if (currentSSID.contains("JHCamera")) {
                    Intent intent = new Intent(this, SettingWifiActivity.class);
                    startActivity(intent);
                } else {
                    new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).setTitleText(getResources().getString(R.string.tips))
                        .setConfirmText(getResources().getString(R.string.confirm))
                        .setCancelText(getResources().getString(R.string.cancel))
                        .setContentText(getResources().getString(R.string.direct_connect_info))
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                // Marks the pending Wi-Fi setup so onResume opens
                                // SettingWifiActivity on return if the phone is then on a camera
                                // network.
                                pwMode = 0;
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .show();
                }
            }
            break;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying IntentIntegrator.REQUEST_CODE are processed.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, data);
            if (result != null) {
                // When the ZXing result has no contents, the text is looked for under a "result"
                // extra instead, which lets a capture activity return its own decoded string; a
                // null there is ignored.
                if (result.getContents() == null) {
                    if (data != null) {
                        String resultString = data.getStringExtra("result");
                        if (resultString != null) {
                            decodeCamera(resultString);
                        }
                    }
                } else {
                    decodeCamera(result.getContents());
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Expects a QR payload of exactly six semicolon-separated fields: device id, name, key number,
     * device password, email field and a Unix timestamp in seconds. Every failed shape or content
     * check shows the same qr_err_2 dialog and adds nothing.
     */
    private void decodeCamera(String resultString) {
        // A string with no semicolon is rejected before splitting; for example "abc" stops here.
        if (!resultString.contains(";")) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getResources().getString(R.string.qr_err_2))
                .setConfirmText(getResources().getString(R.string.ok)).show();
            return;
        }
        String[] resultList = resultString.split(";");
        // split drops trailing empty strings, so a payload ending in an empty timestamp field,
        // such as "a;b;c;d;e;", yields five parts and is rejected here too.
        if (resultList.length != 6) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getResources().getString(R.string.qr_err_2))
                .setConfirmText(getResources().getString(R.string.ok)).show();
            return;
        }


        String did = resultList[0];
        String name = resultList[1];
        String keyNumber = resultList[2];
        // The stored search code is cleared first, so the following read returns whatever
        // getSearchCodeWithDefault falls back to, and that value prefixes the email field to form
        // the camera password.
        mCameraPrefs.clearSearchCode();
        String searchCode = mCameraPrefs.getSearchCodeWithDefault();
        String devicePassword = resultList[3];
        String email = resultList[4];
        String password = searchCode + email;
        String timeString = resultList[5];
        // The key number must be exactly 5 characters and the email field exactly 15; the null
        // checks cover the split values and the built password.
        if (did != null && name != null && keyNumber != null
            && password != null && devicePassword != null && email != null
            && keyNumber.length() == 5 && email.length() == 15) {
            try {
                // A non-numeric timestamp raises NumberFormatException, handled below with the
                // same format error.
                long tamp = Long.parseLong(timeString);
                long now = System.currentTimeMillis() / 1000;
                // Codes older than 600 seconds are refused: with tamp 1000 and now 1601 the age is
                // 601 and qr_err_1 is shown, while now 1600 still passes. A timestamp in the
                // future gives a negative age and is accepted.
                if (now - tamp > 10 * 60) {
                    //10 分钟过期
                    new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getResources().getString(R.string.qr_err_1))
                        .setConfirmText(getResources().getString(R.string.ok)).show();
                } else if (mCameraPrefs.getLoginType() == 0) {
                    // Login type 0 stores the camera only on the phone and closes at once; any
                    // other type goes to the server first and closes only after a successful
                    // reply.
                    addDevice2Local(name, did, password, devicePassword);//添加摄像头到本地
                    finish();
                } else {
                    addDevice2Server(name, did, password, devicePassword);//添加摄像头到服务器
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.qr_err_2)).
                    setConfirmText(getResources().getString(R.string.ok)).show();
            }
        } else {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getResources().getString(R.string.qr_err_2)).
                setConfirmText(getResources().getString(R.string.ok)).show();
        }
    }


    /**
     * Posts an adddevice request to CameraApplication.host through the app's shared Volley queue;
     * the camera is added locally and the screen closed only on a success reply, otherwise a toast
     * reports the outcome and the screen stays open.
     */
    private void addDevice2Server(final String name, final String did, final String password, final String devicePassword) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CameraApplication.host,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // The reply is matched by substring: one containing "1" but not "-1" counts as
                    // success, so "1" passes while "-1" fails; one containing "-3" means the
                    // device already exists; anything else, including an empty body, is a generic
                    // failure.
                    if (response.contains("1") && !response.contains("-1")) {
                        addDevice2Local(name, did, password, devicePassword);
                        finish();
                    } else if (response.contains("-3")) {
                        Toast.makeText(AddDeviceActivity.this, R.string.device_existed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AddDeviceActivity.this, R.string.add_device_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley error, not only a timeout, is reported with the timeout message once
                // the retry policy is used up.
                Toast.makeText(AddDeviceActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Account credentials go with each request: the stored user name as email and the
                // stored password hashed through MD5Utils.
                String userPassword = mCameraPrefs.getPassword();
                String passwordMD5 = MD5Utils.md5Password(userPassword);

                Map<String, String> params = new HashMap<>();
                params.put("function", "adddevice");
                params.put("email", mCameraPrefs.getUserName());
                params.put("password", passwordMD5);
                params.put("name", name);
                params.put("uuid", did);
                // keyNum carries the derived camera password built in decodeCamera, not the key
                // number field from the QR code.
                params.put("keyNum", password);
                params.put("devicepassword", devicePassword);
                // Registers the device as shared, matching the shared flag addDevice2Local sets.
                params.put("share", "1");
                return params;
            }
        };

        int socketTimeout = 2500;//2.5seconds
        // Allows 5 retries after the first try; with multiplier 1 Volley adds the current timeout
        // to itself on each retry, so attempts wait 2500, 5000, 10000 ms and so on.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, 1f);
        stringRequest.setRetryPolicy(policy);
        CameraApplication.getHttpQueues().add(stringRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables btn5 after the click handler disabled it to block a double launch of
        // DirectModeActivity.
        btn5.setClickable(true);
        // The SSID is refreshed on every return, since the user may have switched networks in
        // Wi-Fi settings; any non-Wi-Fi network clears it.
        int network = SsidUtils.getActiveNetworkType(this);
        if (network != ConnectivityManager.TYPE_WIFI) {
            currentSSID = "";
        } else {
            String ssid = SsidUtils.getSSID(this);
            if (ssid == null) {
                currentSSID = "";
            } else {
                currentSSID = ssid;
            }

        }
        // Finishing happens before the reset; because the flag is static, the reset keeps a later
        // instance from closing as well.
        if (AddDeviceActivity.flag == 1) {
            finish();
            AddDeviceActivity.flag = 0;
        }

        // Each pending mode is cleared before it is checked, so it fires at most once even if the
        // user comes back on the wrong network.
        if (connectMode == 0) {
            connectMode = -1;
            if (currentSSID.contains("JHCamera") && (network == ConnectivityManager.TYPE_WIFI)) {
                Intent intent = new Intent(AddDeviceActivity.this, DirectModeActivity.class);
                startActivity(intent);
                // Unlike the pwMode branch, this one also closes this screen after opening direct
                // mode.
                finish();
            }
        }
        if (pwMode == 0) {
            pwMode = -1;
            if (currentSSID.contains("JHCamera") && (network == ConnectivityManager.TYPE_WIFI)) {
                Intent intent = new Intent(AddDeviceActivity.this, SettingWifiActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /*
    将进程绑定到WIFI网络
     */
    public void setNetWork() {
        // Does nothing below API 21, where NetworkRequest is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager cm = (ConnectivityManager) AddDeviceActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            // The callback fires asynchronously once the system has a Wi-Fi network matching the
            // request.
            cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                @TargetApi(23)
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i("test", "已根据功能和传输类型找到合适的网络");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Binding routes the whole process's network traffic over this network
                        // until it is unbound; API 23 and later use bindProcessToNetwork, older
                        // levels the static setProcessDefaultNetwork.
                        cm.bindProcessToNetwork(network);
                    } else {
                        //23后这个方法被舍弃了
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    // Unregistering after the first match makes the binding happen once and
                    // releases the network request.
                    cm.unregisterNetworkCallback(this);
                }
            });
        }
    }

    /**
     * Replaces any earlier entry for the same device id in both the database and the in-memory
     * list by deleting before adding, so a repeated scan leaves one entry; the camera is then
     * marked shared and the application asked to refresh its list.
     */
    private void addDevice2Local(String name, String did, String password, String devicePassword) {
        mCameraPrefs.clearSearchCode();
        DBHelper.deleteCamera(this, did);
        cameraList.Remove(did);
        DBHelper.addCamera(this, name, did, password, devicePassword);
        cameraList.Add(name, did, password, devicePassword);
        mCameraPrefs.setDeviceSharedProperty(did, 1);//设置为分享设备
        app.updateCameraList();
    }

    /**
     * Offers to open the system location settings; if no activity handles that intent, a second
     * dialog says no settings page was found, and both of its buttons only dismiss it.
     */
    private void handleOpenGPSPermission() {
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).setTitleText(getResources().getString(R.string.unable_access_wifi))
            .setConfirmText(getResources().getString(R.string.confirm))
            .setCancelText(getResources().getString(R.string.cancel))
            .setContentText(getResources().getString(R.string.location_service_info))
            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            })
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    Intent intent = null;
                    try {
                        intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        new SweetAlertDialog(AddDeviceActivity.this, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText(getResources().
                                getString(R.string.no_setting_page_found))
                            .setConfirmText(getResources().getString(R.string.confirm))
                            .setContentText(getResources().
                                getString(R.string.no_setting_page_info))
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .show();
                    }
                }
            })
            .show();
    }

    /**
     * 请求权限组，被拒绝时提示前往设置页面
     */
    public void requestPermissionGroup(final Context context,
                                       final View view, final int requestType,
                                       final String[]... permissionGroup) {
        // Returns at once when every permission is already granted, so no callbacks run.
        if (AndPermission.hasPermissions(context, permissionGroup)) return;
        AndPermission.with(context)
            .runtime()
            .permission(permissionGroup)
            .onGranted(new Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    // Checks again against the whole group before acting, so a partial grant does
                    // not replay the click.
                    if (AndPermission.hasPermissions(context, permissionGroup)) {
                        //权限获取成功
                        onPermissionGranted(context, view, permissionGroup);
                    }
                }

            })
            .onDenied(new Action<List<String>>() { //权限获取失败
                @Override
                public void onAction(List<String> data) {
                    // Waits 200 ms on the main thread and checks again, so the settings prompt is
                    // skipped if the permissions turn out to be granted by then.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AndPermission.hasPermissions(context, permissionGroup))
                                return;
                            new SweetAlertDialog(context)
                                .setTitleText(context.getResources().getString(R.string.setting_tips))
                                .setCancelText(context.getResources().getString(R.string.cancel))
                                .setConfirmText(context.getResources().getString(R.string.confirm))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        // Opens the app's permission settings with requestType as
                                        // the request code; onActivityResult does not process that
                                        // code.
                                        AndPermission.with(context)
                                            .runtime()
                                            .setting()
                                            .start(requestType);
                                    }
                                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    // Declining the settings prompt closes this screen through
                                    // onPermissionDenied.
                                    onPermissionDenied();
                                }
                            })
                                .show();
                        }
                    }, 200);

                }

            })
            .start();
    }

    /**
     * 权限获取成功，覆写这个方法
     */
    public void onPermissionGranted(Context context, View view,
                                    String[]... permissionGroup) {
        // A null view, as passed from onCreate, replays nothing; otherwise the original tap runs
        // through onClick again now that the permissions are held.
        if (view != null)
            view.performClick();
    }

    /**
     * 权限获取失败，覆写这个方法
     */
    public void onPermissionDenied() {
        finish();
    }
}
