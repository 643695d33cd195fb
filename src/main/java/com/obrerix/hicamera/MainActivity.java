/*
 * Hosts the three-tab main screen and drives camera start-up around it. onCreate initialises P2P,
 * binds CameraStartService and, for login type 1, posts a login whose reply is merged into the
 * local camera list before cameras start. Cameras are started only through the handler message
 * MESSAGE_START_CAMERA, which is dropped while requestRunning is true, so a pending server sync
 * holds start-up back until its callbacks clear the flag. While a search code is stored, onResume
 * polls the server for a newly paired device and adds it locally or on the server depending on the
 * login type. Registration and release are paired: EventBus in onStart/onStop, the network
 * receiver and timer in onResume/onPause, and the service binding and P2P in onCreate/onDestroy.
 */
package com.obrerix.hicamera;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.obrerix.hicamera.Fragment.DeviceFragment;
import com.obrerix.hicamera.Fragment.MineFragment;
import com.obrerix.hicamera.Fragment.MsgFragment;
import com.obrerix.hicamera.activity.LoginActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStartService;
import com.obrerix.hicamera.service.CameraStatusEvent;
import com.obrerix.hicamera.utils.DeleteDeviceUtil;
import com.obrerix.hicamera.utils.MD5Utils;
import com.obrerix.hicamera.utils.MotionEventDownloadUtil;
import com.obrerix.hicamera.utils.NetWorkStatusListener;
import com.obrerix.hicamera.utils.NetworkChangeReceiver;
import com.obrerix.hicamera.utils.StringUtils;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.obrerix.hicamera.view.MyViewPager;
import com.obrerix.jh_HiSi_Lib.JH_HiSi;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.yanzhenjie.permission.runtime.Permission.Group.LOCATION;
import static com.yanzhenjie.permission.runtime.Permission.Group.STORAGE;

/**
 * Implements OnClickListener for the three bottom tab layouts registered in init; the other
 * callbacks are anonymous classes.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Used for the first permission request and as the request code of the system settings screen,
     * so onActivityResult can recognise the return and ask again.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 100;
    private RelativeLayout layout_my, layout_device, layout_message;      //底部菜单3个Tab

    private Button btn_device, btn_msg, btn_mine;
    private TextView tv_shebei, tv_wode, tv_xiaoxi;
    private MyViewPager viewPager_vp;

    /**
     * Filled by init in page order: index 0 is DeviceFragment, 1 MsgFragment, 2 MineFragment.
     */
    private List<Fragment> list_fragment = new ArrayList<>();

    private MsgFragment msgFragment;
    private DeviceFragment deviceFragment;
    private MineFragment mineFragment;
    /**
     * Handler what values; the literal codes 999 and 666 sent by getCameraFromServer and
     * getDeviceFromServer are handled next to these in _handleMessage.
     */
    private final static int MESSAGE_CAMERA_STATUS = 1;
    private final static int MESSAGE_QUERY_EVENT = 2;
    private final static int MESSAGE_PAIR_DEVICE = 3;
    private final static int MESSAGE_HIDE_PAIR_SUCCESS = 4;
    private final static int MESSAGE_P2P_ONALARM = 5;
    private final static int MESSAGE_PAIR_FAIL = 6;
    private final static int MESSAGE_START_CAMERA = 7;
    private final static int MSG_SEARCH_TIMEOUT = 101;
    private CameraApplication app;                           //Application

    private CameraList cameraList;

    /**
     * Readable without an instance; false while the 10-second timer from initTimer runs, true once
     * it finishes or onPause cancels it.
     */
    public static boolean bCountyDownOver = false;
    private CountDownTimer mTimer;              //定时器


    private Intent mCameraStartServiceIntent;
    /**
     * Null until onServiceConnected runs; both uses check for null first.
     */
    private CameraStartService.CameraStartBinder mCameraStartBinder;
    /**
     * Built once in onCreate, then registered on every resume and unregistered on every pause.
     */
    private IntentFilter netIntentFilter;
    private NetworkChangeReceiver networkChangeReceiver;
    private CameraPrefs mCameraPrefs;
    /**
     * True while onResume's server search for a paired device is active; cleared by
     * MSG_SEARCH_TIMEOUT, by a found device (999) and by onPause, and checked before each re-poll.
     */
    private boolean bSearchFromServer;
    private StringRequest postRequest;
    /**
     * Kept in a field so the 666 handler can queue the same request again for another poll.
     */
    private StringRequest searchDeviceRequest;
    /**
     * Set by Post while the login sync is in flight; while true, MESSAGE_START_CAMERA is dropped,
     * so cameras start only after the server list has been merged.
     */
    private boolean requestRunning = false;

    /**
     * Created on the main thread while the activity is constructed, so the no-argument Handler
     * binds to the main looper and every message, including ones sent from worker threads or
     * EventBus, is handled on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            _handleMessage(msg);
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // set status bar style
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarDarkTheme(this, false);
        // setStatusBarDarkTheme is called first with false, then with true; the second call's
        // result picks the colour, white when dark text is supported and the translucent overlay
        // otherwise.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }

        netIntentFilter = new IntentFilter();
        netIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only fires between onResume and onPause, while the receiver is registered.
        networkChangeReceiver = new NetworkChangeReceiver(new NetWorkStatusListener() {
            @Override
            public void connectByWifi(String extraInfo) {
                // A Wi-Fi network whose extra info contains "JHCamera" stops the camera list
                // instead of starting it; Stop runs on a worker thread and the fragment refresh is
                // posted back to the UI thread after it. Any other Wi-Fi requests a start through
                // the handler.
                if (extraInfo.contains("JHCamera")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (cameraList != null)
                                cameraList.Stop();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (deviceFragment != null)
                                        deviceFragment.Refresh();
                                }
                            });
                        }
                    }).start();
                } else
                    handler.sendEmptyMessage(MESSAGE_START_CAMERA);
            }

            @Override
            public void connectByMobile(String networkByMobile) {
                // Mobile data also requests a camera start; the handler drops it while a login
                // sync is running.
                handler.sendEmptyMessage(MESSAGE_START_CAMERA);
            }

            @Override
            public void noNetWork() {
            }
        });
        mCameraPrefs = CameraPrefs.getInstance(this);
        CameraApplication.isSoundOn = mCameraPrefs.isSoundOn();
        app = (CameraApplication) getApplication();

        // P2P is initialised before the views and the service binding, and released last in
        // onDestroy by DeinitP2P.
        app.InitP2P();

        init();


        // Paired with JH_HiSi.CancelNoiseDestroy in onDestroy.
        JH_HiSi.CancelNoiseInit(640, 8000, -25);

        mCameraStartServiceIntent = new Intent(this, CameraStartService.class);
        // The binder arrives later in cameraStartServiceConnection; until then start requests do
        // nothing.
        bindService(mCameraStartServiceIntent, cameraStartServiceConnection, BIND_AUTO_CREATE);
        //动态权限设置
        if (!AndPermission.hasPermissions(this, LOCATION, STORAGE))
            requestPermissionGroup(this, null, REQUEST_LOCATION_PERMISSION, LOCATION, STORAGE);
        //如果是邮箱登陆模式，则登录服务器同步设备列表
        if (mCameraPrefs.getLoginType() == 1) {
            String user = mCameraPrefs.getUserName();
            String pwd = mCameraPrefs.getPassword();
            if (!TextUtils.isEmpty(user)
                    && !TextUtils.isEmpty(pwd)
                    ) {

                // Starts the sync that sets requestRunning; when either credential is empty
                // nothing is posted, so requestRunning stays false and start requests from the
                // network receiver go through at once.
                Post(CameraApplication.host, "login", user, pwd);
            }
        }
    }

    /**
     * 初始化定时器
     */
    private void initTimer() {
        if (mTimer == null) {
            // Runs once for 10 000 ms with 1 000 ms ticks that do nothing. The null check stops a
            // repeated onResume from starting a second timer while one is alive, and onPause nulls
            // the field so the next resume starts a fresh countdown.
            mTimer = new CountDownTimer(10 * 1000, 1 * 1000) {
                @Override
                public void onFinish() {
                    // Set before Refresh so any read of the flag during the refresh already sees
                    // true.
                    bCountyDownOver = true;
                    if (deviceFragment != null) {
                        deviceFragment.Refresh();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {

                }
            };
            // Reset to false only when a new timer is created and started.
            bCountyDownOver = false;
            mTimer.start();
        }
    }


    /**
     * Receives events only between onStart and onStop. The event is repackaged as a
     * MESSAGE_CAMERA_STATUS message (type in arg1, id under "did") so the refresh runs on the UI
     * thread whatever thread posted the event.
     */
    @Subscribe
    public void getIRespondListenerMessage(CameraStatusEvent event) {
        Message msg = new Message();
        Bundle data = new Bundle();
        msg.what = MESSAGE_CAMERA_STATUS;
        msg.arg1 = event.cameraMessageType;
        data.putString("did", event.cameraID);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private void _handleMessage(Message msg) {
        switch (msg.what) {
            // Every camera status event leads to a full device list refresh.
            case MESSAGE_CAMERA_STATUS:
                int cameraMessageType = msg.arg1;
                Bundle data1 = msg.getData();
                final String did1 = data1.getString("did");
                deviceFragment.Refresh();
                break;
            case MESSAGE_P2P_ONALARM:
                Bundle data = msg.getData();
                String did = data.getString("did");
                cameraList.getCamera(did);
                int type = data.getInt("event_type");
                int index = data.getInt("event_index");
                int time = data.getInt("event_time");
                int value = data.getInt("event_value");
                // Record begin and end events are ignored; any other alarm type is only logged.
                switch (type) {
                    case EVCamera.EVENT_BEGIN_RECORD:
                    case EVCamera.EVENT_END_RECORD:
                        break;
                    default:

                        Log.i("alarm", "_handleMessage: =======  移动侦测报警====== " + type);
                        break;
                }
                break;
            case MESSAGE_START_CAMERA:
                Log.d("ConnectTest", "_handleMessage: " + requestRunning);
                // Dropped while Post's login sync is in flight; every completion path of that sync
                // except the bad-credentials dialog sends this message again.
                if (requestRunning) return;
                // startCameraList runs off the UI thread; while the binder is still null the
                // request is a no-op.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCameraStartBinder != null) {
                            mCameraStartBinder.startCameraList(cameraList);
                        }
                    }
                }).start();
                break;
            // Sent 30 000 ms after onResume starts a search; ends the 666 polling loop.
            case MSG_SEARCH_TIMEOUT:
                bSearchFromServer = false;
                break;
            // Carries one device found by getCameraFromServer. The user passed on is the id_code
            // followed by the security code, e.g. id_code "K1" and security_code "S9" give "K1S9".
            // Clearing bSearchFromServer stops further polls.
            case 999:
                bSearchFromServer = false;
                Bundle bundle = msg.getData();
                String _did = bundle.getString("did");
                String name = bundle.getString("name");
                String user = bundle.getString("user");
                String pwd = bundle.getString("pwd");
                user += bundle.getString("safecode");
                // Sets the shared property to 0, the same share value "0" that addDevice2Server
                // sends.
                mCameraPrefs.setDeviceSharedProperty(_did, 0);
                // Login type 0 stores the device only locally and starts cameras at once; any
                // other type first registers it on the server, and addDevice2Server stores it
                // locally only on a success reply.
                if (mCameraPrefs.getLoginType() == 0) {
                    addDevice2Local(name, _did, user, pwd);
                    if (deviceFragment != null) {
                        // Re-initialises the device fragment's list and reruns its onResume so the
                        // new device shows at once.
                        deviceFragment.initCameraList();
                        deviceFragment.onResume();
                    }
                    if (msgFragment != null) {
                        msgFragment.refreshCameraList();
                    }
                    handler.sendEmptyMessage(MESSAGE_START_CAMERA);
                } else {
                    Log.i("getdevice", " add to server ");
                    addDevice2Server(name, _did, user, pwd);
                }
                break;
            // Sent when a search reply is shorter than 5 characters; the same request is queued
            // again with no delay, but only while the search is active, so polling runs until a
            // device is found, the 30 s timeout fires or onPause clears the flag.
            case 666:
                if (bSearchFromServer)
                    CameraApplication.getHttpQueues().add(searchDeviceRequest);
                break;
        }
    }



    /**
     * 初始化控件
     */
    private void init() {
        //菜单
        layout_my = (RelativeLayout) findViewById(R.id.layout_my);
        layout_device = (RelativeLayout) findViewById(R.id.layout_device);
        layout_message = (RelativeLayout) findViewById(R.id.layout_message);
        //菜单的监听
        layout_my.setOnClickListener(this);
        layout_device.setOnClickListener(this);
        layout_message.setOnClickListener(this);

        btn_device = (Button) findViewById(R.id.btn_shebei);
        btn_msg = (Button) findViewById(R.id.btn_xiaoxi);
        btn_mine = (Button) findViewById(R.id.btn_wode);

        // Non-clickable buttons don't consume the tap, so it reaches the enclosing tab layout
        // whose onClick switches the tab.
        btn_device.setClickable(false);
        btn_msg.setClickable(false);
        btn_mine.setClickable(false);

        tv_shebei = (TextView) findViewById(R.id.tv_shebei);
        tv_wode = (TextView) findViewById(R.id.tv_wode);
        tv_xiaoxi = (TextView) findViewById(R.id.tv_xiaoxi);

        // Starting colours mark the device tab as selected, matching setCurrentItem(0) below.
        tv_wode.setTextColor(getResources().getColor(R.color.fragment_item_unchecked));
        tv_shebei.setTextColor(getResources().getColor(R.color.fragment_item_checked));
        tv_xiaoxi.setTextColor(getResources().getColor(R.color.fragment_item_unchecked));

        //Fragment
        deviceFragment = new DeviceFragment();
        msgFragment = new MsgFragment();
        mineFragment = new MineFragment();
        list_fragment.add(deviceFragment);
        list_fragment.add(msgFragment);
        list_fragment.add(mineFragment);
        //给ViewPager设置适配器
        viewPager_vp = (MyViewPager) findViewById(R.id.viewPager);
        viewPager_vp.setScanScroll(false);
        viewPager_vp.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), list_fragment));
        viewPager_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    SetButtonBG(btn_device.getId());
                } else if (position == 1) {
                    SetButtonBG(btn_msg.getId());
                } else if (position == 3) {
                    SetButtonBG(btn_mine.getId());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager_vp.setCurrentItem(0);
        // With three pages, a limit of 4 keeps every page's fragment from being torn down when
        // switching tabs.
        viewPager_vp.setOffscreenPageLimit(4); //设置缓存fragment的数量

    }

    //设置菜单栏的按钮样式
    @Override
    public void onClick(View v) {
        // Each tab layout maps to its button id; SetButtonBG does both the styling and the page
        // switch.
        switch (v.getId()) {
            case R.id.layout_device:
                SetButtonBG(btn_device.getId());
                break;
            case R.id.layout_message:
                SetButtonBG(btn_msg.getId());
                break;
            case R.id.layout_my:
                SetButtonBG(btn_mine.getId());
        }
    }

    /**
     * Gives one icon and label the selected style and the other two the unselected style, then
     * switches the page without animation. An id matching none of the three buttons changes
     * nothing.
     */
    public void SetButtonBG(int buttonId) {

        switch (buttonId) {
            case (R.id.btn_shebei):
                btn_device.setBackgroundResource(R.mipmap.equipment_selected2x);
                btn_msg.setBackgroundResource(R.mipmap.news2x);
                btn_mine.setBackgroundResource(R.mipmap.me2x);

                tv_wode.setTextColor(getResources().getColor(R.color.fragment_item_unchecked));
                tv_shebei.setTextColor(getResources().getColor(R.color.fragment_item_checked));
                tv_xiaoxi.setTextColor(getResources().getColor(R.color.fragment_item_unchecked));

                viewPager_vp.setCurrentItem(0, false);
                break;
            case R.id.btn_xiaoxi: //消息
                btn_device.setBackgroundResource(R.mipmap.equipment2x);
                btn_msg.setBackgroundResource(R.mipmap.news_selected2x);
                btn_mine.setBackgroundResource(R.mipmap.me2x);

                tv_wode.setTextColor(getResources().getColor(R.color.fragment_item_unchecked));
                tv_shebei.setTextColor(getResources().getColor(R.color.fragment_item_unchecked));
                tv_xiaoxi.setTextColor(getResources().getColor(R.color.fragment_item_checked));

                viewPager_vp.setCurrentItem(1, false);
                break;
            case R.id.btn_wode: //我的
                btn_device.setBackgroundResource(R.mipmap.equipment2x);
                btn_msg.setBackgroundResource(R.mipmap.news2x);
                btn_mine.setBackgroundResource(R.mipmap.me_selected2x);

                tv_wode.setTextColor(getResources().getColor(R.color.fragment_item_checked));
                tv_shebei.setTextColor(getResources().getColor(R.color.fragment_item_unchecked));
                tv_xiaoxi.setTextColor(getResources().getColor(R.color.fragment_item_unchecked));

                viewPager_vp.setCurrentItem(3, false);
                break;
            default:
                break;
        }

    }

    //Fragment的适配器
    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * The activity's own list_fragment, so getItem returns the same fragment instances the
         * activity refreshes directly.
         */
        List<Fragment> list;

        public MyPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without this registration getIRespondListenerMessage receives no CameraStatusEvent;
        // onStop undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registerReceiver at the end of onResume; the two calls must stay paired
        // across pause and resume so the receiver is never unregistered twice.
        unregisterReceiver(networkChangeReceiver);
        EVCamera.setAlarmListener(null);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            // Marks the countdown as over and nulls the timer so initTimer builds a new one on
            // resume.
            bCountyDownOver = true;
        }
        // Stops the search polling even if the 30 s timeout message is still pending.
        bSearchFromServer = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the 10 s countdown after every pause.
        initTimer();
        // Binds again only when CameraStartService is not found among running services; the
        // binding made in onCreate is released once in onDestroy.
        if (!isServiceRunning()) {
            bindService(mCameraStartServiceIntent, cameraStartServiceConnection, BIND_AUTO_CREATE);
        }
        // Refreshed on every resume so the handler and network callbacks work with the
        // application's current list.
        cameraList = app.getCameraList();
        // On the first resume after onCreate the binding may not have connected yet, so this call
        // is skipped then.
        if (mCameraStartBinder != null)
            mCameraStartBinder.setStatusListener();
        // A stored search code means a pairing is pending: polling starts and MSG_SEARCH_TIMEOUT
        // is scheduled 30 000 ms later to end it. addDevice2Local clears the code once the device
        // is stored.
        String code = mCameraPrefs.getSearchCode();
        if (code != null) {
            bSearchFromServer = true;
            getDeviceFromServer(code);
            handler.sendEmptyMessageDelayed(MSG_SEARCH_TIMEOUT, 30 * 1000);
        }
        // Registered last, after cameraList is refreshed, so network callbacks see the current
        // list.
        registerReceiver(networkChangeReceiver, netIntentFilter);
    }


    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so Back does not run onDestroy's
        // teardown of cameras and P2P.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: timer, service binding, camera listeners, noise canceller, running
        // cameras, downloads, and DeinitP2P only after the cameras are stopped, mirroring InitP2P
        // coming first in onCreate.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        unbindService(cameraStartServiceConnection);
        CameraList cameraList = app.getCameraList();
        EVCamera.setAlarmListener(null);
        EVCamera.setVideoListener(null);
        JH_HiSi.CancelNoiseDestroy();
        // Stop is skipped when there is no list or it is empty.
        if (cameraList != null && cameraList.count() > 0) {
            cameraList.Stop();
        }
        MotionEventDownloadUtil.stopAll();
        app.DeinitP2P();
        super.onDestroy();
    }

    /**
     * Stores the binder used by MESSAGE_START_CAMERA and onResume.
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
     * Appends the search code to GET_NEWEST_DEVICE_HOST and queues a GET. A reply under 5
     * characters triggers a re-poll via message 666, a longer one is parsed by
     * getCameraFromServer, and on a network error no re-poll is queued, so the search ends with
     * the timeout.
     */
    private void getDeviceFromServer(String code) {
        StringBuilder builder = new StringBuilder(CameraApplication.GET_NEWEST_DEVICE_HOST);
        builder.append(code);
        String catCodeUrl = builder.toString();
        searchDeviceRequest = new StringRequest(catCodeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // For example an empty JSON array "[]" is 2 characters and counts as no device
                // yet.
                if (response.length() < 5) {
                    handler.sendEmptyMessage(666);
                } else {
                    getCameraFromServer(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        CameraApplication.getHttpQueues().add(searchDeviceRequest);
    }

    /**
     * Re-reads the search code instead of using the one the request was built with, so a code
     * cleared in the meantime stops processing.
     */
    private void getCameraFromServer(String result) {
        String bindUUID = mCameraPrefs.getSearchCode();
        if (bindUUID == null) return;
        // Keeps the text matched by the non-greedy pattern, from a '[' to the nearest ']'; an
        // empty result ends the method without a message.
        String returnValue = StringUtils.subString(result, "\\[.*?\\]");
        if (TextUtils.isEmpty(returnValue))
            return;
        try {
            JSONArray array = new JSONArray(returnValue);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String user = object.getString("id");
                String uuid = object.getString("udid");
                String code = object.getString("security_code");
                String keyNum = object.getString("id_code");
                String createTime = object.getString("time");
                if (createTime == null) {
                    createTime = "null";
                }
                Log.i("getdevice", user + "  " + uuid + "  " + code + "  " + keyNum + "  " + createTime);
                // An entry whose id_code differs from the stored search code ends the whole
                // method, so entries after it in the array are not examined.
                if (!bindUUID.equals(keyNum)) {
                    Log.i("conwifi", "搜索到了设备 但搜索校验码不对 不是本app正在配对的设备");
                    return;
                }
                // Each matching entry posts its own 999 message; the device id serves as both id
                // and display name, and the password is the fixed string "admin".
                Message msg = new Message();
                msg.what = 999;
                Bundle bd = new Bundle();
                bd.putString("did", uuid);
                bd.putString("name", uuid);
                bd.putString("user", keyNum);
                bd.putString("pwd", "admin");
                bd.putString("confirm_index", "pwd");
                bd.putString("safecode", code);
                msg.setData(bd);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Registers a found device under the stored account; only a success reply stores it locally
     * and restarts cameras.
     */
    private void addDevice2Server(final String name, final String did, final String keyNum, final String pwd) {
        StringRequest request = new StringRequest(Request.Method.POST, CameraApplication.host,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Success is a reply containing "1" but not "-1"; a reply containing "-3"
                        // reports a duplicate and any other reply a generic failure, and both
                        // leave the local list untouched.
                        if (response.contains("1") && !response.contains("-1")) {
                            addDevice2Local(name, did, keyNum, pwd);
                            if (deviceFragment != null) {
                                deviceFragment.initCameraList();
                                deviceFragment.onResume();
                            }
                            if (msgFragment != null) {
                                msgFragment.refreshCameraList();
                            }
                            handler.sendEmptyMessage(MESSAGE_START_CAMERA);

                        } else if (response.contains("-3")) {
                            Toast.makeText(MainActivity.this, "The device has been added！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, R.string.add_device_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Shown once Volley has used up its retries.
                        Toast.makeText(MainActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
                        Log.i("hisi", "onErrorResponse1: " + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                String userMail = mCameraPrefs.getUserName();
                String password = mCameraPrefs.getPassword();
                String MD5Password = MD5Utils.md5Password(password);
                Map<String, String> map = new HashMap<String, String>();
                map.put("function", "adddevice");
                map.put("email", userMail);         //用户邮箱地址
                map.put("password", MD5Password);//用户密码
                map.put("name", name);     //devname  设备的名称
                map.put("uuid", did);    //设备uuid
                map.put("keyNum", keyNum);        //设备keyNum
                map.put("devicepassword", pwd); //设备密码
                map.put("share", "0");              //默认值
                return map;
            }
        };

        // Each attempt starts with a 2500 ms timeout and up to 5 retries follow; with the default
        // backoff multiplier of 1 the timeout doubles on each retry: 2500, 5000, 10000 ms and so
        // on.
        request.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CameraApplication.getHttpQueues().add(request);
    }

    /**
     * Looks for CameraStartService by its fully qualified class name among the services
     * ActivityManager reports; a null or empty list counts as not running. The string must match
     * the service's real package if it moves.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null || runningServices.size() == 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo servicesInfo : runningServices) {
            if (servicesInfo.service.getClassName().equals("com.obrerix.hicamera.service.CameraStartService")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将正确的信息保存到Local
     */
    private void addDevice2Local(String name, String uuid, String keyNum, String pwd) {
        // Clearing the search code first ends the pending pairing, so the next onResume does not
        // poll again.
        mCameraPrefs.clearSearchCode();
        // An existing entry with the same uuid is removed from the database and the list before
        // re-adding, so each uuid appears once with the new name and credentials.
        ICamera cameraDes = cameraList.getCamera(uuid);
        if (cameraDes != null) {
            DBHelper.deleteCamera(this, uuid);
            cameraList.Remove(uuid);
        }
        DBHelper.addCamera(this, name, uuid, keyNum, pwd);
        cameraList.Add(name, uuid, keyNum, pwd);
        app.updateCameraList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                if (!AndPermission.hasPermissions(this, LOCATION, STORAGE))
                    requestPermissionGroup(this, null, REQUEST_LOCATION_PERMISSION, LOCATION, STORAGE);
        }
    }

    /**
     * Called from the grant callback only after hasPermissions confirms every requested group.
     */
    public void onPermissionGranted(Context context, View v, String[]... groupName) {

    }

    /**
     * All groups in the varargs are checked and requested together; the call returns at once when
     * all are held. On denial it waits 200 ms on the main looper, re-checks and, if still missing,
     * shows a dialog: confirm opens the app's permission settings with requestType as request
     * code, cancel calls onPermissionDenied.
     */
    public void requestPermissionGroup(final Context context, final View v, final int requestType, final String[]... permissionGroup) {
        if (AndPermission.hasPermissions(context, permissionGroup)) return;
        AndPermission.with(context)
                .runtime()
                .permission(permissionGroup)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // The grant callback re-checks every group before calling the hook.
                        if (AndPermission.hasPermissions(context, permissionGroup)) {
                            onPermissionGranted(context, v, permissionGroup);
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AndPermission.hasPermissions(context, permissionGroup)) {
                                    return;
                                }
                                SweetAlertDialog mDialog = new SweetAlertDialog(context);
                                mDialog.setTitleText(context.getResources().getString(R.string.setting_tips))
                                        .setCancelText(context.getResources().getString(R.string.cancel))
                                        .setConfirmText(context.getResources().getString(R.string.confirm))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                                AndPermission.with(context)
                                                        .runtime()
                                                        .setting()
                                                        .start(requestType);
                                            }
                                        })
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                                onPermissionDenied();
                                            }
                                        }).show();
                            }
                        }, 200);
                    }
                })
                .start();
    }

    /**
     * Declining the settings dialog closes the main screen.
     */
    public void onPermissionDenied() {

        finish();
    }

    /**
     * Sends a login with function name, email and hashed password, and routes the reply by
     * substring tests in order: a reply containing "name" goes to updateCameraList, then one
     * containing "0" passes every local camera to deleteInvalidCamera, then "-1" or "-2" shows the
     * bad-credentials dialog, and anything else just starts the cameras.
     */
    private void Post(String url, final String function, final String email, final String pwd) {
        // Set before queuing so start requests wait for the sync; each branch below clears it
        // directly, through updateCameraList, or through deleteInvalidCamera's finished callback.
        requestRunning = true;
        postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        //response 是服务器返回的结果
                        if (response.contains("name")) {
                            updateCameraList(response);
                        } else if (response.contains("0")) {
                            // Gathers every camera by index into a separate list, so removals made
                            // during deletion don't change the list being passed.
                            ArrayList<ICamera> cameraArrayList = new ArrayList<>();
                            int count = cameraList.count();
                            for (int i = 0; i < count; i++) {
                                cameraArrayList.add(cameraList.getCamera(i));
                            }
                            Log.d("ConnectTest", "onResponse: " + cameraArrayList.size());
                            deleteInvalidCamera(cameraArrayList);
                        } else if (response.contains("-1") || response.contains("-2")) {
                            // requestRunning is cleared but no start message is sent; the dialog
                            // cannot be cancelled, and its confirm replaces this screen with
                            // LoginActivity without a transition.
                            requestRunning = false;
                            SweetAlertDialog dialog = new SweetAlertDialog(MainActivity.this);
                            dialog.setCancelable(false);
                            dialog.setTitleText(getResources().getString(R.string.account_pwd_error));
                            dialog.setConfirmText(getResources().getString(R.string.confirm));
                            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            });
                            dialog.show();
                        } else {
                            requestRunning = false;
                            handler.sendEmptyMessage(MESSAGE_START_CAMERA);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure after all retries falls back to starting cameras from
                        // the local list.
                        requestRunning = false;
                        handler.sendEmptyMessage(MESSAGE_START_CAMERA);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Hashed at send time from the pwd captured by the enclosing call.
                String MD5Password = MD5Utils.md5Password(pwd);
                Map<String, String> map = new HashMap<String, String>();
                map.put("function", function);
                map.put("email", email);       //用户邮箱地址
                map.put("password", MD5Password);//用户密码
                return map;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CameraApplication.getHttpQueues().add(postRequest);
    }

    /**
     * Merges the server's device list into the local database and cameraList: new uuids are added,
     * and a known uuid whose name, keyNum, device password or share differs is deleted and
     * re-added. Known uuids the server did not report stay in uuidList and go to
     * deleteInvalidCamera, which then ends the sync; otherwise the sync ends here with a refresh
     * if anything changed, then a camera start.
     */
    private void updateCameraList(String response) {
        String returnValue = StringUtils.subString(response, "\\[.*?\\]");
        if (TextUtils.isEmpty(returnValue))
            return;
        try {
            ArrayList<String> uuidList = cameraList.getAllDID();
            JSONArray array = new JSONArray(returnValue);
            boolean hasUpdated = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String uuid = object.getString("uuid");
                String name = object.getString("name");
                String password = object.getString("devicepassword");
                String userName = object.getString("keyNum");
                String share = object.getString("share");
                ICamera camera = cameraList.getCamera(uuid);
                if (camera == null) {
                    DBHelper.addCamera(this, name, uuid, userName, password);
                    cameraList.Add(name, uuid, userName, password);
                    // Integer.parseInt throws on a non-numeric share; the catch below then ends
                    // the sync and starts cameras, keeping the entries handled so far.
                    mCameraPrefs.setDeviceSharedProperty(uuid, Integer.parseInt(share));
                    if (!hasUpdated) {
                        hasUpdated = true;
                    }
                } else {
                    // Example: with local A, B and C and a reply listing A and B, only C is left
                    // in uuidList after the loop and is deleted.
                    uuidList.remove(uuid);
                    // The stored shared property is turned into text for the comparison, e.g. a
                    // stored 1 matches a share of "1".
                    if (!(TextUtils.equals(uuid, camera.getID())
                            && TextUtils.equals(name, camera.getName())
                            && TextUtils.equals(userName, camera.getUser())
                            && TextUtils.equals(password, camera.getPwd())
                            && TextUtils.equals(share, String.valueOf(mCameraPrefs.getDeviceSharedProperty(camera.getID()))))) {
                        DBHelper.deleteCamera(this, uuid);
                        cameraList.Remove(uuid);
                        DBHelper.addCamera(this, name, uuid, userName, password);
                        cameraList.Add(name, uuid, userName, password);
                        mCameraPrefs.setDeviceSharedProperty(uuid, Integer.parseInt(share));
                        if (!hasUpdated) {
                            hasUpdated = true;
                        }
                    }
                }
            }
            if (uuidList.size() != 0) {
                ArrayList<ICamera> deList = new ArrayList<>();
                for (String uuid : uuidList) {
                    deList.add(cameraList.getCamera(uuid));
                }
                deleteInvalidCamera(deList);
            } else {
                requestRunning = false;
                if (hasUpdated) {
                    app.updateCameraList();
                    // The getView checks skip fragments whose views are not created yet.
                    if (deviceFragment != null && deviceFragment.getView() != null) {
                        deviceFragment.initCameraList();
                        deviceFragment.onResume();
                    }
                    if (msgFragment != null && msgFragment.getView() != null) {
                        msgFragment.refreshCameraList();
                    }
                }
                handler.sendEmptyMessage(MESSAGE_START_CAMERA);
            }
        } catch (Exception e) {
            // A parse error ends the sync like a normal finish, without the fragment refresh.
            e.printStackTrace();
            requestRunning = false;
            handler.sendEmptyMessage(MESSAGE_START_CAMERA);
        }
    }

    /**
     * Deletion itself is done by DeleteDeviceUtil; each success also removes the camera from
     * cameraList, and the finished callback ends the sync, refreshes both fragments and requests a
     * camera start.
     */
    private void deleteInvalidCamera(ArrayList<ICamera> list) {
        DeleteDeviceUtil.getInstance(this).deleteCameras(list, new DeleteDeviceUtil.DeleteDeviceStateListener() {
            @Override
            public void onDeviceDeleteSuccess(String DeviceDeleteid) {
                cameraList.Remove(DeviceDeleteid);
                app.updateCameraList();
            }

            @Override
            public void onDeviceDeleteFinished() {
                requestRunning = false;
                // runOnUiThread puts the fragment calls and the handler message on the UI thread
                // whichever thread reports completion.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        app.updateCameraList();
                        if (deviceFragment != null && deviceFragment.getView() != null) {
                            deviceFragment.initCameraList();
                            deviceFragment.onResume();
                        }
                        if (msgFragment != null && msgFragment.getView() != null) {
                            msgFragment.refreshCameraList();
                        }
                        handler.sendEmptyMessage(MESSAGE_START_CAMERA);
                    }
                });

            }
        });

    }

}
