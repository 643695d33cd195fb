/*
 * Lets the user send Wi-Fi credentials to a camera that the phone reaches over a Wi-Fi network
 * whose SSID contains "JHCamera", then registers the camera once it reports in to a server.
 * onCreate starts a DeviceSearcher scan that fills the SSID list, and the next button hands the
 * credentials to the searcher. When the searcher's setWifiSuccess callback fires,
 * Runnable_CheckWifi loops until a DNS lookup succeeds. The server is then polled by search code
 * under a 30-second timer, and a matching result is added locally and, unless the login type is 0,
 * also to the account server. All steps talk through one main-thread Handler using message codes
 * 89, 66, 666, 456 and 999. onPause stops every loop and timer, and onResume restarts the search
 * if credentials were already delivered.
 */
package com.obrerix.hicamera.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.utils.WifiUtils;
import com.obrerix.hicamera.AddDeviceActivity;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.adapter.WifiScanListAdapter;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStartService;
import com.obrerix.hicamera.service.CameraStatusEvent;
import com.obrerix.hicamera.utils.AnimationUtil;
import com.obrerix.hicamera.utils.DeviceSearcher;
import com.obrerix.hicamera.utils.MD5Utils;
import com.obrerix.hicamera.utils.SsidUtils;
import com.obrerix.hicamera.utils.SsisSearchListener;
import com.obrerix.hicamera.utils.StringUtils;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingWifiActivity extends Activity implements AdapterView.OnItemClickListener {
    private EditText tvName, editPwd;
    /**
     * True while a server search is in progress; message 666 re-queues the request only while it
     * is set, so clearing it in onPause ends the retry loop.
     */
    private boolean bSearchFromserver = false;
    private ListView mListView;
    /**
     * Set the first time scan results are shown in the list.
     */
    boolean bGetSsidList=false;
    /**
     * The pending 30-second timeout task from setTimeOut, kept so message 999 and onPause can
     * cancel it.
     */
    private TimerTask task;
    private Timer mTimerTimeOut;
    /**
     * Set by the timeout task just before it posts 456; message 999 only cancels the timer while
     * this is still false.
     */
    private boolean isTimerOver=false;
    private Button btn_next;
    private RelativeLayout layout_wifi_list;
    private ImageView btn_exit,btn_savePwd;
    private ImageView img_show_wifilist, image_pwd;
    private CameraApplication cameraApplication;
    private CameraList cameraList;
    private WifiUtils mWifiUtils;
    /**
     * Search code taken from CameraPrefs. It is sent to the camera as wifi_code, appended to the
     * server search URL and compared with each result's id_code.
     */
    private String localSearchCode;
    /**
     * The most recent server search request; message 666 puts this same object back on the queue
     * for each retry.
     */
    private StringRequest searchDeviceRequest;
    private WifiScanListAdapter mAdapter;
    private DeviceSearcher searcher;
    private SweetAlertDialog connectDialog;
    /**
     * Holds the SSID and auth type of the last list entry tapped; setWifiByUdp reads its auth type
     * for nSecurity.
     */
    private WifiBean wifiBean;
    private ProgressBar progressBar;
    private boolean bPwdShow=false;
    private CameraPrefs mCameraPrefs;
    private RelativeLayout rlRememberPwd;
    /**
     * Mirrors the remember-password preference; it decides whether passwords are filled in per
     * SSID and whether onDestroy saves or deletes them.
     */
    private boolean savePwd;
    private boolean bsetCameraWifiSuccess=false;    //  wifi 设置是否完成
    /**
     * Result of the latest DNS reachability test, written from a background thread.
     */
    private boolean bConnectInternet=false;


    /**
     * Only set by setNetWork, so every bindProcessToNetwork(null) release is skipped on devices
     * where setNetWork was not called.
     */
    private ConnectivityManager connectivityManager = null;


    /**
     * Posted on the main handler. It drops the camera Wi-Fi if the phone is still on it, then
     * tests DNS off the main thread. Success posts 89 to start the server search; failure posts
     * 66, which reposts this runnable 3000 ms later. Each round therefore takes about 3 s plus up
     * to 1 s of DNS wait.
     */
    Runnable Runnable_CheckWifi=new Runnable()
    {
        @Override
        public void run() {
            String str_ssid=SsidUtils.getSSID(SettingWifiActivity.this);

            // Checks for the camera's network by substring, so any SSID containing "JHCamera"
            // counts.
            if(!TextUtils.isEmpty(str_ssid) && str_ssid.contains("JHCamera"))
            {
                mWifiUtils.disconnectCurrentWifi(str_ssid);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bConnectInternet = testDNS(System.getProperty("hicamera.dns", "www.apple.com"));
                    if(bConnectInternet) {
                        Log.i("conwifi", "Runnable_CheckWifi:  APP 已联网 ");
                        handler.sendEmptyMessage(89);
                    }else {
                        Log.i("conwifi", "Runnable_CheckWifi:  APP 没有已联网  等待切换网络!");
                        handler.sendEmptyMessage(66);
                    }
                }
            }).start();

        }
    };


    /**
     * Runs the lookup on its own thread and waits at most 1000 ms. If resolution takes longer,
     * get() still returns null and the result is false, while the resolver thread keeps running.
     * Any exception, including an interrupted join, also gives false.
     */
    public static boolean testDNS(String dns) {
        DNSResolver dnsres = null;
        InetAddress inetAddress;
        boolean reachable = false;
        try {
            dnsres = new DNSResolver(dns);
            Thread t = new Thread(dnsres);
            t.start();
            t.join(1000);
            // Read through the synchronized getter so the address written by the resolver thread
            // is visible here.
            inetAddress = dnsres.get();
            if (inetAddress != null) {
                reachable = true;
            }

        } catch (Exception e) {
            // resolution failed or was interrupted: treated as unreachable
        }
        return reachable;
    }

    /**
     * Created during activity construction on the main thread, so every message and posted
     * runnable, including those sent from timer and worker threads, runs on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }

    };
    /**
     * Binder from CameraStartService, stored when the connection made in onResume completes.
     */
    private CameraStartService.CameraStartBinder mCameraStartBinder;

    @SuppressLint({"ClickableViewAccessibility", "WrongConstant"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN shifts the window instead of resizing it, so the layout keeps its size while
        // the keyboard is up.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_setting_wifi);

        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        // If setStatusBarDarkTheme returns false the bar gets 0x55000000 (alpha 0x55 over black);
        // otherwise it gets opaque white.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, 0xffffffff);
        }

        // Only the "Nokia 7 plus" model gets the process pinned to a Wi-Fi network via setNetWork.
        if(Build.MODEL!=null)
        {
            if (Build.MODEL.contains("Nokia 7 plus")) {
                setNetWork();
            }
        }

        cameraApplication = (CameraApplication) getApplication();
        cameraList = cameraApplication.getCameraList();

        mWifiUtils = new WifiUtils(SettingWifiActivity.this);

        // Stops the camera list on a worker thread so the call cannot block onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cameraList.Stop();
            }
        }).start();

        searcher = new DeviceSearcher(SettingWifiActivity.this);
        searcher.setSearchListener(new SsisSearchListener() {
            @Override
            public void getSSID(List<WifiScanBean> wifiScanBeans) {

                // A null batch is ignored; null entries inside a batch are skipped one by one.
                if(wifiScanBeans == null) return;

                for (int i = 0; i < wifiScanBeans.size(); i++) {
                    if (wifiScanBeans.get(i) != null) {
                        mAdapter.addWifiScan(wifiScanBeans.get(i));
                    }
                }
                // Because the progress bar is visible only until the first batch arrives, the
                // adapter is attached and the list shown just once. Later batches are only added
                // to the adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                            mListView.setAdapter(mAdapter);
                            mListView.setVisibility(View.VISIBLE);
                            Log.i("conwifi", "已获取SSID 1");
                            bGetSsidList=true;
                        }
                    }
                });
            }

            @Override
            public void setWifiSuccess() {
                Log.i("conwifi", " wifi 设置成功   开始搜索");
                // Also read by onResume, so returning from the system Wi-Fi settings after this
                // point restarts the server search.
                bsetCameraWifiSuccess=true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectDialog.setTitleText(getResources().getString(R.string.connecting));
                    }
                });
                // Starts the reachability loop that leads to message 89 or 66.
                handler.post(Runnable_CheckWifi);

                // Clears the process binding made by setNetWork, so the DNS test and server search
                // are no longer forced onto the camera's Wi-Fi.
                if(connectivityManager!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Log.d("conwifi", "release bind: " );
                    connectivityManager.bindProcessToNetwork(null);       //  释放绑定
                }
            }
        });

        // One progress dialog is reused for the whole flow. Its title moves through setting,
        // connecting and searching, and message 456 turns it into a warning.
        connectDialog = new SweetAlertDialog(SettingWifiActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        connectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i("bbb", "onDismiss: 666");

            }
        });

        wifiBean = new WifiBean();
        mCameraPrefs = CameraPrefs.getInstance(this);
        // Read once here, so every step in this activity uses the same code until addDevice2Local
        // clears it.
        localSearchCode = mCameraPrefs.getSearchCodeWithDefault();

        initView();
        Log.i("conwifi", "开始获取 SSID 列表");
        // The scan starts before the progress bar is shown; the first getSSID batch hides the bar
        // again.
        searcher.startScan();
        progressBar.setVisibility(View.VISIBLE);
    }


    private void initView() {

        progressBar = (ProgressBar) findViewById(R.id.pro);
        progressBar.setVisibility(View.GONE);

        tvName = (EditText) findViewById(R.id.tvName);
        // Returning true consumes every keyboard action on the SSID field, so the action key does
        // nothing further.
        tvName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return true;
            }
        });

        tvName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // With remember-password on, each edit of the SSID replaces the password field
                // with the value saved for that exact text, or whatever getWifiPassword returns
                // when none is saved.
                if(savePwd) {
                    editPwd.setText(mCameraPrefs.getWifiPassword(charSequence.toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editPwd = (EditText) findViewById(R.id.editPwd);
        image_pwd = (ImageView) findViewById(R.id.image_pwd);
        image_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between plain and masked password display and swaps the eye icon to match.
                bPwdShow = !bPwdShow;
                if (bPwdShow) {
                    image_pwd.setImageResource(R.mipmap.pwd_show);
                    editPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    image_pwd.setImageResource(R.mipmap.pwd_hide);
                    editPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the password after the transformation is
                // swapped.
                editPwd.setSelection(editPwd.getText().toString().length());
            }
        });
        btn_exit = (ImageView) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the SSID list open, exit only closes the list; otherwise it releases the
                // network binding and finishes.
                if (layout_wifi_list.getVisibility() == View.VISIBLE) {
                    layout_wifi_list.setAnimation(AnimationUtil.moveToViewBottom());
                    layout_wifi_list.setVisibility(View.GONE);
                } else {
                    if(connectivityManager!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        connectivityManager.bindProcessToNetwork(null);
                    }
                    finish();
                }

            }

        });

        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the progress dialog is showing, so repeated taps cannot send the
                // credentials again.
                if (connectDialog.isShowing()) return;
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                setWifiByUdp();
            }
        });
        layout_wifi_list = (RelativeLayout) findViewById(R.id.layout_wifi_list);
        img_show_wifilist = (ImageView) findViewById(R.id.img_show_wifilist);
        img_show_wifilist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View currentView= getCurrentFocus();
                if (currentView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Slides the SSID list panel into view after hiding the keyboard.
                layout_wifi_list.setAnimation(AnimationUtil.moveToViewLocation());
                layout_wifi_list.setVisibility(View.VISIBLE);
            }
        });
        mAdapter = new WifiScanListAdapter(SettingWifiActivity.this);
        mListView = (ListView) findViewById(R.id.wifi_listview);
        mListView.setOnItemClickListener(this);

        rlRememberPwd = (RelativeLayout) findViewById(R.id.save_pwd);
        btn_savePwd = (ImageView) findViewById(R.id.btn_save);
        // The initial state comes from prefs, and setSavePwdStatus writes it straight back.
        savePwd = mCameraPrefs.isSaveManualConnectPassword();
        setSavePwdStatus();
        rlRememberPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePwd = !savePwd;
                setSavePwdStatus();
            }
        });
    }

    /**
     * Updates the checkbox icon and saves the choice immediately, not only when the activity
     * closes.
     */
    private void setSavePwdStatus() {
        if (savePwd)
            btn_savePwd.setImageResource(R.mipmap.save);
        else
            btn_savePwd.setImageResource(R.mipmap.nosave);
        mCameraPrefs.setSaveManualConnectPassword(savePwd);
    }

    /**
     * Copies the tapped entry's SSID and security into wifiBean with enable 1 and fills the form.
     * Setting the SSID text also fires the text watcher, which loads the saved password a second
     * time when saving is on.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        WifiScanBean wifiScanBean = mAdapter.getWifiScan(i);

        wifiBean.setSsid(wifiScanBean.getSsid());
        wifiBean.setAuthtype(wifiScanBean.getSecurity());
        wifiBean.setEnable(1);
        if(savePwd) {
            String pwd = mCameraPrefs.getWifiPassword(wifiBean.getSsid());
            editPwd.setText(pwd);
        }
        tvName.setText(wifiBean.getSsid());
        // Puts the cursor at the length of the trimmed SSID.
        tvName.setSelection(tvName.getText().toString().trim().length());

        layout_wifi_list.setAnimation(AnimationUtil.moveToViewBottom());
        layout_wifi_list.setVisibility(View.GONE);
    }

    /**
     * Requires both fields to be non-empty; only the SSID is trimmed, and the password is sent
     * exactly as typed. The auth type comes from wifiBean, so it stays unset unless an entry was
     * picked from the list.
     */
    private void setWifiByUdp()
    {


        String pwd=editPwd.getText().toString();
        String ssid=tvName.getText().toString().trim();

        if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(ssid) ) {

                // For SSID "Home" and password "secret" this builds
                // "&enable=1&set_wifi=261&nSecurity=<authtype>&ssid=Home&wpa_psk=secret&wifi_code=<search
                // code>&".
                String setBufs = "&enable=1" + "&set_wifi=261&" + "nSecurity="+wifiBean.getAuthtype()+"&" +"ssid="+ssid+"&" + "wpa_psk="+pwd+"&" +"wifi_code="+localSearchCode+"&";
                Log.i("conwifi", " 开始设置 wifi ");
                searcher.setWifi(setBufs);

                connectDialog.setTitleText(getResources().getString(R.string.wifi_setting));
                connectDialog.show();

        } else {
                Toast.makeText(SettingWifiActivity.this, R.string.user_pwd_null, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the main thread and dispatches the flow's message codes. Messages not listed here
     * are ignored.
     */
    private void handleMsg(Message msg)
    {
        switch (msg.what){
            // The 30-second timeout: stops the check loop and turns the dialog into a warning.
            // Confirming cancels any pending search and closes the screen.
            case 456:
            {
                Log.i("conwifi", "=== 搜索超时  mhandler.removeCallbacks(Runnable_CheckWifi)=====");
                handler.removeCallbacks(Runnable_CheckWifi);
                connectDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                connectDialog.setTitleText(getResources().getString(R.string.search_timeout));
                connectDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        connectDialog.dismiss();
                        bSearchFromserver = false;
                        if (searchDeviceRequest != null) {
                            searchDeviceRequest.cancel();
                        }
                        finish();
                    }
                });
            }
            break;

            // Retry tick posted 500 ms after a short or failed response, or straight away after a
            // result with a mismatched code. It does nothing once bSearchFromserver has been
            // cleared.
            case 666:
            {
                if (bSearchFromserver) {
                    Log.i("conwifi", "===重新搜索 Server =====");
                    CameraApplication.getHttpQueues().add(searchDeviceRequest);
                }
            }
            break;

            // The phone has internet again: start polling the server and arm the 30-second
            // timeout.
            case 89:
            {
                connectDialog.setTitleText(getResources().getString(R.string.device_searching));
                getDeviceFromServer(localSearchCode);
                setTimeOut();
            }
            break;
            // No internet yet: try the check again after 3000 ms.
            case 66: {
                handler.postDelayed(Runnable_CheckWifi, 3000);
            }
            break;
            // A matching device was found. Stop the timeout unless it has already fired, close the
            // dialog and register the device.
            case 999: {

                if(!isTimerOver)
                {
                    if(task!=null)
                    {
                        task.cancel();
                        task=null;
                    }
                    if(mTimerTimeOut!=null)
                    {
                        mTimerTimeOut.cancel();
                        mTimerTimeOut=null;
                    }
                }
                connectDialog.dismiss();
                Bundle bundle = msg.getData();
                String prefix = bundle.getString("did");
                String name = bundle.getString("name");
                String username = bundle.getString("user");
                String password = bundle.getString("pwd");
                String securitykey = bundle.getString("safecode");
                // The stored user name is the server's id_code followed by its security_code; for
                // example "ab12" and "x9" give "ab12x9".
                username = username+securitykey;
                // Marks the new device as not shared (0) and remembers the password for the SSID
                // held in wifiBean.
                mCameraPrefs.setDeviceSharedProperty(prefix,0);
                if(wifiBean!=null)
                {
                    mCameraPrefs.setWifiPassword(wifiBean.getSsid(),editPwd.getText().toString());
                }
                // Login type 0 adds the camera only on this phone and closes at once. Any other
                // type first posts to the account server, and that response decides whether to add
                // locally and close.
                if (mCameraPrefs.getLoginType() == 0) {
                    addDevice2Local(name, prefix, username, password);
                    AddDeviceActivity.flag = 1;
                    bSearchFromserver=false;
                    SettingWifiActivity.this.finish();
                } else
                {
                    addDevice2Server(name, prefix, username, password);
                }
            }
            break;
        }
    }

    @Subscribe
    public void getIRespondListenerMessage(CameraStatusEvent cameraStatusEvent) {
        int type = cameraStatusEvent.cameraMessageType;
        String did = cameraStatusEvent.cameraID;
        switch (type) {
            case EVCamera.STATUS_ON_LINE:
                handler.sendEmptyMessage(88);
                break;

        }
    }

    /**
     * Builds the URL by appending the code to GET_NEWEST_DEVICE_HOST. The flag is set before the
     * request is queued, so a failure arriving right away still triggers a retry through 666.
     */
    private void getDeviceFromServer(String idcode) {
        String url = CameraApplication.GET_NEWEST_DEVICE_HOST + idcode;
        searchDeviceRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String str = response.trim();
                // A trimmed body under 5 characters, such as "" or "[]", counts as no device yet
                // and is retried 500 ms later.
                if (str.length() < 5) {
                    Log.i("conwifi", "re-search camera from server   ====> " + str);
                    handler.sendEmptyMessageDelayed(666, 500);
                } else {
                    getCameraFromServer(str);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("conwifi", "search camera from server err  ===> " + error.toString());
                // Network errors are retried on the same 500 ms schedule until the timeout or
                // onPause stops them.
                handler.sendEmptyMessageDelayed(666, 500);
            }
        });
        bSearchFromserver = true;
        CameraApplication.getHttpQueues().add(searchDeviceRequest);
    }

    /**
     * Parses the server reply and posts one 999 message for each entry whose id_code matches the
     * local search code. Nothing is posted if subString returns an empty string.
     */
    private void getCameraFromServer(String str) {

        bSearchFromserver = true;
        // Non-greedy pattern matching from the first "[" to the next "]", meant to cut the JSON
        // array out of the response.
        String regEx = "\\[.*?\\]";     //  引号中内容是指匹配的东西
        String regEx2 = StringUtils.subString(str,regEx);
        if(TextUtils.isEmpty(regEx2))
        {
            return;
        }
        String id;
        String udid;
        String security_code;
        String id_code;
        String time;

        try {
            JSONArray jsonArray = new JSONArray(regEx2);
            // A missing key makes getString throw. The catch below only logs it, so no retry or
            // result message is sent and just the 30-second timeout ends the wait.
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                id = jsonObject.getString("id");
                udid = jsonObject.getString("udid");
                security_code = jsonObject.getString("security_code");
                id_code = jsonObject.getString("id_code");
                time = jsonObject.getString("time");
                if(time==null) time="null";
                Log.i("conwifi",id+"  "+udid+"  "+id_code+"  "+time);
                // The first entry whose id_code differs from the local code triggers a retry and
                // stops the loop, so entries after it are never examined.
                if(!localSearchCode.equals(id_code))
                {
                    // 搜索到了设备 但搜索校验码不对 不是本app正在配对的设备
                    Log.i("conwifi","搜索到了设备 但搜索校验码不对 不是本app正在配对的设备");
                    handler.sendEmptyMessage(666);
                    return;
                }
                Message msg = new Message();
                msg.what = 999;
                Bundle bundle = new Bundle();
                // The device's udid serves as both its name and its id. The device password is
                // fixed to "admin", and the confirm_index value is put in the bundle but not read
                // by message 999.
                String name = udid;
                String prefix = udid;
                String username = id_code;
                String password = "admin";
                String confirmindex = "pwd";
                String safecode = security_code;
                bundle.putString("did", prefix);
                bundle.putString("name", name);
                bundle.putString("user", username);
                bundle.putString("pwd", password);
                bundle.putString("confirm_index", confirmindex);
                bundle.putString("safecode", safecode);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the device to the account server and decides the outcome by substring. For example,
     * "1" adds the camera and closes; "-3" shows device-existed; "-1" contains "1" but also "-1",
     * so it shows the failure toast.
     */
    private void addDevice2Server(final String name, final String prefix, final String username, final String password) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CameraApplication.host, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.contains("1") && !response.contains("-1")) {
                    addDevice2Local(name, prefix, username, password);
                    AddDeviceActivity.flag = 1;
                    bSearchFromserver=false;
                    SettingWifiActivity.this.finish();
                } else if (response.contains("-3")) {
                    Toast.makeText(SettingWifiActivity.this, R.string.device_existed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingWifiActivity.this, R.string.add_device_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SettingWifiActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
                Log.i("hisi", "onErrorResponse1: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The account password is hashed with MD5Utils before sending; the e-mail goes as
                // stored.
                String md5Password = MD5Utils.md5Password(mCameraPrefs.getPassword());
                Map<String, String> maps = new HashMap<>();
                maps.put("function", "adddevice");
                maps.put("email", mCameraPrefs.getUserName());
                maps.put("password", md5Password);
                maps.put("name", name);
                maps.put("uuid", prefix);
                maps.put("keyNum", username);
                maps.put("devicepassword", password);
                maps.put("share", "0");
                return maps;
            }
        };
        // First attempt times out after 2500 ms, with up to 5 retries and backoff multiplier 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                5,
                1.0f));
        CameraApplication.getHttpQueues().add(stringRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("conwifi","onResume: xxx");

        // Wi-Fi was already delivered (for example, the user comes back from system settings), so
        // searching, the timeout and the check loop restart. getDeviceFromServer sets
        // bSearchFromserver, so the early return below is then taken.
        if(bsetCameraWifiSuccess)
        {
            connectDialog.setTitleText(getResources().getString(R.string.device_searching));
            getDeviceFromServer(localSearchCode);
            setTimeOut();
            handler.postDelayed(Runnable_CheckWifi, 3000);
        }

        // While a server search is running, the SSID prompt, EventBus registration and service
        // binding below are skipped.
        if (bSearchFromserver) return;

        String connectWifiName;
        connectWifiName = SsidUtils.getSSID(SettingWifiActivity.this);

        // The phone is not on a camera network, so the user is offered the system Wi-Fi settings;
        // cancelling closes this screen.
        if (connectWifiName == null || !connectWifiName.contains("JHCamera") ) {

            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
            pDialog.setTitleText(getResources().getString(R.string.tips)).
                    setContentText(getResources().getString(R.string.direct_connect_info)).
                    setConfirmText(getResources().getString(R.string.confirm)).
                    setCancelText(getResources().getString(R.string.cancel)).
                    setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    SettingWifiActivity.this.finish();
                }
            }).show();
        }

        // Registration here pairs with the unregister in onPause; a CameraStatusEvent reporting
        // online posts message 88.
        EventBus.getDefault().register(this);
        Intent startIntent = new Intent(this, CameraStartService.class);
        bindService(startIntent, cameraStartServiceConnection, BIND_AUTO_CREATE);

    }

    /**
     * Arms a single 30-second timeout (1000 * 30 = 30000 ms). Any earlier Timer is cancelled so
     * only one timeout can fire. The task runs on the Timer's thread, so it only sets a flag and
     * posts 456.
     */
    private void setTimeOut()
    {
        if (task != null) {
            task = null;
        }
        task = new TimerTask() {
            @Override
            public void run() {
                isTimerOver=true;
                handler.sendEmptyMessage(456);
            }
        };
        if(mTimerTimeOut!=null)
        {
            mTimerTimeOut.cancel();
        }
        mTimerTimeOut =new Timer();
        mTimerTimeOut.schedule(task,1000*30);
    }

    /**
     * Releases the network binding before anything else, even when back only closes the SSID list.
     */
    @Override
    public void onBackPressed() {
        if(connectivityManager!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
           connectivityManager.bindProcessToNetwork(null);
        }
        if (layout_wifi_list.getVisibility() == View.VISIBLE) {
            layout_wifi_list.setAnimation(AnimationUtil.moveToViewBottom());
            layout_wifi_list.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Undoes every running loop so nothing fires while the screen is hidden. Clearing
     * bSearchFromserver stops 666 retries and lets onResume show the prompt and register again.
     */
    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        Log.i("conwifi","=== onPause  mhandler.removeCallbacks(Runnable_CheckWifi)=====");
        handler.removeCallbacks(Runnable_CheckWifi);
        if (task != null) {
            task.cancel();
            task = null;
        }
        if(mTimerTimeOut!=null)
        {
            mTimerTimeOut.cancel();
            mTimerTimeOut=null;
        }
        if (searchDeviceRequest != null) {
            searchDeviceRequest.cancel();
        }
        bSearchFromserver = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the bindService call made in onResume.
        unbindService(cameraStartServiceConnection);
        String pwd = editPwd.getText().toString();
        String ssid = tvName.getText().toString().trim();
        // With a non-empty SSID, the current password is saved under that SSID when
        // remember-password is on and deleted otherwise.
        if(!TextUtils.isEmpty(ssid)) {
            if (savePwd) {
                mCameraPrefs.setWifiPassword(ssid, pwd);
            } else {
                mCameraPrefs.deleteSavedPassword(ssid);
            }
        }
        if (layout_wifi_list.getVisibility() == View.VISIBLE) {
            layout_wifi_list.setAnimation(AnimationUtil.moveToViewBottom());
            layout_wifi_list.setVisibility(View.GONE);
        } else {
            if (searchDeviceRequest != null) {
                searchDeviceRequest.cancel();
            }
            bSearchFromserver = false;
            if (searcher != null) {
                searcher.close();
            }
        }
    }

    /**
     * Stores the binder when CameraStartService connects; disconnection does nothing.
     */
    private ServiceConnection cameraStartServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCameraStartBinder = (CameraStartService.CameraStartBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /**
     * Clears the search code so the next pairing gets a fresh one. Any camera with the same id is
     * removed from the database and the list before being added again, so a repeated id ends up
     * with one entry.
     */
    private void addDevice2Local(String name, String prefix, String username, String password) {
        mCameraPrefs.clearSearchCode();
        if (cameraList.getCamera(prefix) != null) {
            DBHelper.deleteCamera(this, prefix);
            cameraList.Remove(prefix);
        }
        DBHelper.addCamera(this, name, prefix, username, password);
        cameraList.Add(name, prefix, username, password);

        cameraApplication.updateCameraList();

    }

    /**
     * The activity gets touches that no view consumed. A tap on empty space hides the keyboard and
     * closes the SSID list.
     */
    @SuppressLint("WrongConstant")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = ((InputMethodManager) this
                .getSystemService(Activity.INPUT_METHOD_SERVICE));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (layout_wifi_list.getVisibility() == View.VISIBLE) {
                layout_wifi_list.setAnimation(AnimationUtil.moveToViewBottom());
                layout_wifi_list.setVisibility(View.GONE);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * On API 21 and above, asks for any network with Wi-Fi transport and pins the whole process to
     * the first one offered. On API 23 and above it uses bindProcessToNetwork, otherwise the older
     * setProcessDefaultNetwork. The callback unregisters itself after the first onAvailable, so
     * pinning happens once.
     */
    public void setNetWork()
    {


        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {

            connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();

//使用WiFi
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i("test", "已根据功能和传输类型找到合适的网络");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    connectivityManager.unregisterNetworkCallback(this);
                }
            };
            connectivityManager.requestNetwork(request, networkCallback);
        }

    }

    /**
     * Holds the result of one lookup for testDNS. The field stays null when the name cannot be
     * resolved or the lookup has not finished.
     */
    private static class DNSResolver implements Runnable {
        private    InetAddress inetAddr;
        private String domain;

        public DNSResolver(String domain) {
            this.domain = domain;
        }

        public void run() {
            try {
                InetAddress addr = InetAddress.getByName(domain);
                set(addr);
            } catch (UnknownHostException e) {
            }
        }

        /**
         * Synchronized with get so the address written on the lookup thread is seen by the thread
         * that waited in testDNS.
         */
        public synchronized void set(InetAddress inetAddr) {
            this.inetAddr = inetAddr;

        }

        public synchronized InetAddress get() {
            return inetAddr;
        }
    }



}
