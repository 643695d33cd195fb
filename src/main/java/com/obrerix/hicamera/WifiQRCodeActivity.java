/*
 * Pairs a camera with Wi-Fi: the user enters a network name and password, which are played as
 * sound through SinVoice together with a search code, while a server is polled for a device that
 * has registered with that code. Pressing btn_go builds voiceMsg, starts the sound and starts
 * polling. onSinVoiceSendFinish resends the sound every 1.5 s, and each poll result posts message
 * 666, which queues the poll again, both only while bSearch is true. A matching server entry
 * becomes a MESSAGE_PAIR_DEVICE message, and handleMsg stores the camera locally or sends it to
 * the server first, depending on login type. The visibility of rl marks pairing in progress, which
 * onPause and onResume use to stop and restart the sound and polling.
 */
package com.obrerix.hicamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendavex.dbutils.DBHelper;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.MD5Utils;
import com.obrerix.hicamera.utils.SsidUtils;
import com.obrerix.hicamera.utils.StringUtils;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.obrerix.hicamera.view.MyAnimation;
import com.libra.sinvoice.SinVoice;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiQRCodeActivity extends Activity implements View.OnClickListener, SinVoice.Listener {


    private ImageView btn_back,btn_back1;
    private TextView tv_info;
    private LinearLayout rl,btn_gowifi,rlTop;

    /**
     * The handler's what code for a bundle holding a found device; the other code handled, 666,
     * re-queues the polling request.
     */
    private static final int MESSAGE_PAIR_DEVICE = 3;

    private EditText tv_wifiN, et_wifiP;
    private Button btn_go, btn_baocun;
    /**
     * Boxed Boolean toggled with !, so it must stay non-null; false means the password starts
     * hidden.
     */
    private Boolean bPwdShow = false;
    private ImageView iv_displayPwd;
    private boolean bSearching = false;
    CameraPrefs mCameraPrefs;
    /**
     * Mirrored to preferences on every toggle; onDestroy uses it to decide whether the password
     * for SSID is stored or deleted.
     */
    private boolean bSavePassword;
    private String SSID;
    /**
     * Gates both loops, the sound resend in onSinVoiceSendFinish and the poll re-queue in
     * handleMsg; setting it false ends both after their current step.
     */
    boolean bSearch=false;

    private SinVoice mSinVoice;
    private ImageView iv;
    private MyAnimation.FramesSequenceAnimation loadingAnimation;
    /**
     * Kept with voiceMsg so onResume can restart the same broadcast and poll that btn_go began.
     */
    private String localSearchCode;
    private String voiceMsg;

    private CameraApplication app;
    private CameraList cameraList;
    /**
     * Holds only connectTimeoutRunnable; getCameraFromServer clears every callback on it when a
     * device matches.
     */
    private Handler sHandler = new Handler();



    /**
     * The same request object is re-added to the queue on each 666 message, so cancel() acts on
     * the poll in flight.
     */
    StringRequest searchDeviceRequest;




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  //输入法弹出时调整布局
        setContentView(R.layout.activity_wifi_rc_code);

        //状态栏
        StatusBarUtil.setRootViewFitsSystemWindows(this,true);
        StatusBarUtil.setTranslucentStatus(this);
        // When setStatusBarDarkTheme returns false, the bar gets translucent black 0x55000000;
        // otherwise it gets opaque white 0xffffffff.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this,0x55000000);
        }
        else
        {
            StatusBarUtil.setStatusBarColor(this,0xffffffff);
        }


        // Preferences must exist before init(), which reads isSavePassword and writes it back
        // through Set_baocunBG.
        mCameraPrefs = CameraPrefs.getInstance(this);
        app = (CameraApplication) getApplication();
        cameraList = app.getCameraList();
        init();
        // The activity is passed as the listener, so SinVoice's send start and finish callbacks
        // drive the loading animation and the resend loop.
        mSinVoice  = new SinVoice(this,this);
        mSinVoice.setEffect(1);

    }



    private void init() {

        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_back1= (ImageView) findViewById(R.id.btn_back1);
        btn_back1.setOnClickListener(this);

        //下一步
        btn_go = (Button) findViewById(R.id.btn_go);
        btn_go.setOnClickListener(this);

        //前往设置wifi
        btn_gowifi = (LinearLayout) findViewById(R.id.btn_gowifi);
        btn_gowifi.setOnClickListener(this);

        //保存密码
        btn_baocun = (Button) findViewById(R.id.btn_baocun);
        btn_baocun.setOnClickListener(this);

        //wifi名称,密码
        tv_wifiN = (EditText) findViewById(R.id.tv_wifiN);
        et_wifiP = (EditText) findViewById(R.id.et_wifiP);

        //第三层
        rl = (LinearLayout) findViewById(R.id.rl);
        View remember_pwd = findViewById(R.id.remember_pwd);
        remember_pwd.setOnClickListener(this);


        //显示密码
        iv_displayPwd = (ImageView) findViewById(R.id.display_pwd);
        iv_displayPwd.setOnClickListener(this);


        //loading
        iv = (ImageView) findViewById(R.id.iv);
        loadingAnimation = MyAnimation.getInstance(this, R.array.loading_anim, 13).createProgressDialogAnim(iv);

        rlTop= (LinearLayout) findViewById(R.id.rlTop);
        tv_info= (TextView) findViewById(R.id.tv_info);


        // Restores the remembered choice; Set_baocunBG then sets the matching icon and writes the
        // same value back.
        bSavePassword = mCameraPrefs.isSavePassword();
        Set_baocunBG();





        // Returning true consumes every keyboard action on the name field, so Done or Next does
        // nothing there.
        tv_wifiN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return true;
            }
        });
        // setFilters replaces any filters set earlier on this field. The filter drops input only
        // when the inserted text is exactly one space; pasting "my wifi" keeps its space because
        // the source is not equal to " ".
        tv_wifiN.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" ")) { // 空格
                    return "";
                }
                return null;
            }
        }});




    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            // Returns to the input panel and ends the sound and polling loops.
            case R.id.btn_back1:
                //返回到第一层
                searchDeviceRequest.cancel();
                mSinVoice.stopSend();
                bSearch=false;

                rl.setVisibility(View.GONE);
                rlTop.setVisibility(View.VISIBLE);

                break;

            case R.id.btn_go:
                // An empty or whitespace-only network name does nothing and leaves the panels
                // unchanged.
                if (TextUtils.isEmpty(tv_wifiN.getText().toString().trim())) {
                    return;
                }

                //广播
                rlTop.setVisibility(View.GONE);
                rl.setVisibility(View.VISIBLE);




                // The same code goes into the sound message and the polling URL;
                // getCameraFromServer accepts only entries whose id_code equals it.
                localSearchCode = mCameraPrefs.getSearchCodeWithDefault();
                SSID = tv_wifiN.getText().toString().trim();

               // The SSID is trimmed but the password is not; SSID "Home", password "abc" and code
               // "1234" give "S:Home;P:abc;C:1234;".
               voiceMsg="S:"+SSID+";P:"+et_wifiP.getText().toString()+";C:"+localSearchCode+";";
                mSinVoice.send(voiceMsg);
                bSearch=true;

                getDeviceFromServer(localSearchCode);
                tv_info.setText(R.string.device_connecting);

                // After 60 s only the status text changes to a timeout; the sound and polling keep
                // running.
                sHandler.postDelayed(connectTimeoutRunnable, 60 * 1000);

                break;




            case R.id.btn_gowifi:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;

            case R.id.display_pwd:

                bPwdShow = !bPwdShow;

                if (bPwdShow) {

                    iv_displayPwd.setImageResource(R.mipmap.pwd_show);
                    et_wifiP.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {

                    iv_displayPwd.setImageResource(R.mipmap.pwd_hide);
                    et_wifiP.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // Moves the cursor back to the end of the text after the transformation changes.
                et_wifiP.setSelection(et_wifiP.getText().toString().length());
                break;

            // Both this button and remember_pwd flip the same flag.
            case R.id.btn_baocun:
                bSavePassword = !bSavePassword;
                Set_baocunBG();
                break;

            case R.id.remember_pwd:
                bSavePassword = !bSavePassword;
                Set_baocunBG();
                break;



        }
    }

    /**
     * Writes the flag to preferences immediately, so the choice persists even if onDestroy never
     * runs.
     */
    private void Set_baocunBG() {
        if (bSavePassword) {
            btn_baocun.setBackgroundResource(R.mipmap.save);

        } else {
            btn_baocun.setBackgroundResource(R.mipmap.nosave);
        }
        mCameraPrefs.setSavePassword(bSavePassword);
    }





    @Override
    protected void onDestroy() {
        super.onDestroy();

        // SSID comes from onResume (the current connection) or from btn_go (the field), and the
        // password is stored or removed under that name.
        if (!TextUtils.isEmpty(SSID)) {
            if (bSavePassword) {
                mCameraPrefs.setWifiPassword(SSID, et_wifiP.getText().toString());
            } else {
                mCameraPrefs.deleteSavedPassword(SSID);
            }
        }

        if (mSinVoice != null) {
            mSinVoice.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();



        // Visible rl means pairing is in progress; everything is stopped so no sound or polling
        // runs while paused.
        if (rl.getVisibility()==View.VISIBLE){  //正在配网
            mSinVoice.stopSend();
            bSearch=false;
            sHandler.removeCallbacks(connectTimeoutRunnable);
            this.searchDeviceRequest.cancel();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();



        //正在配网
        if (rl.getVisibility()==View.VISIBLE){

            // Restarts with the voiceMsg and localSearchCode set by btn_go, so the search code
            // stays the same across pause and resume.
            bSearch=true;
            getDeviceFromServer(localSearchCode);
            tv_info.setText(R.string.device_connecting);
            mSinVoice.send(voiceMsg);
            sHandler.postDelayed(connectTimeoutRunnable, 60 * 1000);
        }
        else {
            // Outside pairing, the name field is refreshed from the current connection each time
            // the activity resumes.
            SSID = SsidUtils.getSSID(this);
            if (TextUtils.isEmpty(SSID)) {
                tv_wifiN.setText("");

                //显示WiFi
                rl.setVisibility(View.GONE);
                return;
            }
            //设备wifi
            if(SSID.contains("JHCamera"))
            {
                // A network name containing "JHCamera" leaves the field and the rl visibility as
                // they were.
                return;
            }

            tv_wifiN.setText(SSID);
            tv_wifiN.setSelection(this.SSID.length());
            if (bSavePassword) {
                // The saved password is filled in only when remembering is on; otherwise the field
                // keeps what it held.
                et_wifiP.setText(mCameraPrefs.getWifiPassword(SSID));  //wifi 密码
            }
            rl.setVisibility(View.GONE);
        }



    }




    @Override
    public void onBackPressed() {

        // During pairing, Back stops the sound and the resend loop and returns to the input panel
        // instead of closing the activity.
        if (rl.getVisibility()==View.VISIBLE){  //广播
            mSinVoice.stopSend();
            bSearch=false;
            rl.setVisibility(View.GONE);
            rlTop.setVisibility(View.VISIBLE);

        }
        else {
            super.onBackPressed();
            finish();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return super.onTouchEvent(event);
        }

        // On any touch down that reaches the activity, the soft keyboard of the focused view is
        // hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
                //隐藏系统键盘
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }



    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MESSAGE_PAIR_DEVICE:
                Bundle b = msg.getData();
                final String did = b.getString("did");
                final String name = b.getString("name");
                final String user = b.getString("user");
                final String pwd = b.getString("pwd");
                final String safecode = b.getString("safecode");
                // The key is the id code followed by the security code, e.g. "1234" + "5678" gives
                // "12345678".
                final String keyNum = user + safecode;

                mCameraPrefs.setDeviceSharedProperty(did, 0);
                // Login type 0 stores the camera only on the device; any other type posts it to
                // the server, which stores it locally only after success.
                if (mCameraPrefs.getLoginType() == 0) {
                    addDevice2Local(name, did, keyNum, pwd);
                    AddDeviceActivity.flag = 1;

                    bSearch=false;
                    mSinVoice.stopSend();

                    finish();
                } else {
                    addDevice2Server(name, did, keyNum, pwd);
                }
                break;

            // Each poll's response or error posts this code, so while bSearch holds, polls repeat
            // back to back with no delay beyond the network.
            case 666:

                if(bSearch)
                {
                    CameraApplication.getHttpQueues().add(searchDeviceRequest);
                }

                break;
        }
    }


    /**
     * Registers the device under the logged-in account. A response containing "1" but not "-1"
     * counts as success, one containing "-3" means the device already exists, and anything else is
     * a failure.
     */
    private void addDevice2Server(final String name, final String did, final String user, final String pwd) {
        StringRequest request = new StringRequest(Request.Method.POST, CameraApplication.host,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.contains("1") && !response.contains("-1")) {
                            //保存设备到本地
                            addDevice2Local(name, did, user, pwd);
                            AddDeviceActivity.flag = 1;

                            bSearch=false;
                            mSinVoice.stopSend();

                            finish();
                        } else if (response.contains("-3")) {
                            Toast.makeText(WifiQRCodeActivity.this, R.string.device_existed, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(WifiQRCodeActivity.this, R.string.add_device_failed, Toast.LENGTH_SHORT).show();

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(WifiQRCodeActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
                Log.i("hisi", "onErrorResponse1: " + error.getMessage());

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The account password kept in preferences is hashed with MD5Utils.md5Password
                // before it is sent.
                String unMd5Pwd = mCameraPrefs.getPassword();
                String password = MD5Utils.md5Password(unMd5Pwd);
                Map<String, String> params = new HashMap<>();
                params.put("function", "adddevice");
                params.put("email", mCameraPrefs.getUserName());
                params.put("password", password);
                params.put("name", name);
                params.put("uuid", did);
                params.put("keyNum", user);
                params.put("devicepassword", pwd);
                params.put("share", "0");
                return params;
            }
        };

        // Volley uses a 2500 ms first timeout and up to 5 retries; with multiplier 1.0, each retry
        // adds the current timeout to itself (2500, 5000, 10000 ms…).
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 5, 1.0f));
        CameraApplication.getHttpQueues().add(request);
    }

    /**
     * Clears the search code so it is not kept after a successful pairing. Any camera with the
     * same did is removed from the database and the list first, so the device appears only once.
     */
    private void addDevice2Local(String name, String did, String user, String pwd) {
        //清掉searchCode
        mCameraPrefs.clearSearchCode();

        //先把旧数据删除
        if (cameraList.getCamera(did) != null) {
            DBHelper.deleteCamera(this, did);
            cameraList.Remove(did);
        }
        DBHelper.addCamera(this, name, did, user, pwd);
        cameraList.Add(name, did, user, pwd);
        app.updateCameraList();
    }




    /**
     * Created while the activity is built on the main thread, so Volley callbacks and parsing
     * results reach handleMsg on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }
    };



    private void getDeviceFromServer(String code) {

        // The search code is appended directly to the host URL.
        String url =CameraApplication.GET_NEWEST_DEVICE_HOST+code;
        searchDeviceRequest = new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("getdevice",response);

                response=response.trim();
                // A trimmed response under 5 characters, e.g. "[]" or "0", counts as no device yet
                // and triggers another poll.
                if(response.length()<5)
                {
                    handler.sendEmptyMessage(666);
                }
                else {
                    getCameraFromServer(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(666);

            }
        });
        CameraApplication.getHttpQueues().add(searchDeviceRequest);
    }




    @Override
    public void onSinVoiceStartListen() {

    }

    @Override
    public void onSinVoiceStopListen() {

    }

    @Override
    public void onSinVoiceReceiveSuccess(String result) {

    }

    @Override
    public void onSinVoiceReceiveFailed() {

    }

    @Override
    public void onSinVoiceReceiveStart() {

    }

    @Override
    public void onSinVoiceSendStart() {
        // The loading animation starts with the first send; nothing in this activity stops it.
        loadingAnimation.start();
    }

    @Override
    public void onSinVoiceSendFinish() {
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // Chains the loop: each finished send schedules the same message again after 1500
                // ms unless bSearch was cleared.
                if(bSearch)
                {
                   mSinVoice.send(voiceMsg);
                }
            }
        }, 1500);
    }

    /**
     * Posted on sHandler for 60 s after each start of pairing; it only replaces the status text.
     */
    Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_info.setText(R.string.connect_timeout);
                }
            });
        }
    };


    private void getCameraFromServer(String response) {


        // Takes the first bracketed part through a non-greedy match, e.g. 'ok[{"id":1}]' yields
        // '[{"id":1}]'.
        String cams = StringUtils.subString(response, "\\[.*?\\]"); //获取[]
        if (TextUtils.isEmpty(cams)) {
            return;
        }



        try {
            JSONArray array = new JSONArray(cams);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                // Reads id and time without using them; getString throws JSONException if either
                // key is missing, which sends parsing to the catch.
                object.getString("id");
                String udid = object.getString("udid");

                String securityCode = object.getString("security_code");

                String idCode = object.getString("id_code");
                object.getString("time");


                // The first entry whose id_code differs from this session's code ends the scan and
                // triggers another poll.
                if(!localSearchCode.equals(idCode)){
                    bSearching = false;
                    handler.sendEmptyMessage(666);
                    return ;
                }

                //停止计时
                sHandler.removeCallbacksAndMessages(null);
                bSearching = false;
                Message msg = new Message();
                msg.what = MESSAGE_PAIR_DEVICE;
                Bundle b = new Bundle();
                b.putString("did", udid);
                // The udid serves as both device id and display name, and the device password is
                // fixed as "admin".
                b.putString("name", udid);
                b.putString("user", idCode);
                b.putString("pwd", "admin");
                b.putString("safecode", securityCode);
                msg.setData(b);
                handler.sendMessage(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
