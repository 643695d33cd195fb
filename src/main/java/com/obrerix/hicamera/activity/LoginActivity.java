/*
 * Runs the login screen: password login or registration against the server in
 * CameraApplication.host, a guest entry, and sign-in through ShareSDK third-party platforms. A
 * click on btn_login goes through Post, a Volley form POST whose response is matched by substring;
 * on a successful login the account is saved to CameraPrefs, cameras in the reply are added by
 * getCameraFromServer, and MainActivity starts. Third-party sign-in runs doGetUserInfo, then
 * ShareSDK callbacks become messages for handleMessage, then a per-platform extractor finds an
 * account id, then thirdLogin, which registers the account if login reports it unknown. The field
 * bReturn stops a second Post while one is pending, and postRequest is shared by every request
 * built here. onCreate also replays the remembered login type, so a returning guest or password
 * user may pass straight through.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendavex.dbutils.DBHelper;
import com.obrerix.hicamera.MainActivity;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStartService;
import com.obrerix.hicamera.sharesdk.PlatformAuthorizeUserInfoManager;
import com.obrerix.hicamera.utils.CommomDialog;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.MD5Utils;
import com.obrerix.hicamera.utils.StringUtils;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.mob.MobSDK;
import com.mob.tools.utils.UIHandler;
import com.noober.background.BackgroundLibrary;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for all of its buttons and icons itself, and also receives the third-party
 * sign-in messages sent through UIHandler, as a Handler.Callback.
 */
public class LoginActivity extends Activity implements Handler.Callback, View.OnClickListener {

    private Button btn_login;
    private CameraApplication app;
    private CameraPrefs mCameraPrefs;
    /**
     * Whether each password field shows plain text; the eye icons flip these values and swap the
     * field's transformation method to match.
     */
    private Boolean bPwdShow = false, bPwdShow1 = false;
    private EditText et_password, et_name, et_password1;
    private TextView tv_login, tv_enter;
    private String Sregister, Slogin;
    private ImageView img_pwd, img_pwd1;
    private TextView loginR;
    /**
     * True when no Post request is pending; it is cleared just before each Post and set back in
     * both Volley listeners.
     */
    private boolean bReturn = true;
    private String user, pwd;
    private SweetAlertDialog pDialog;
    private StringRequest postRequest;
    private RelativeLayout chinaLoginChannel, otherCountryLoginChannel;
    private LinearLayout otherLoginChannelZone;
    private ImageView loginWechat, loginFacebook, loginQQ, loginWeibo, loginWechat2, loginTwitter;

    /**
     * The "what" codes used between the ShareSDK callbacks, the per-platform id extractors and
     * handleMessage; 103 means an account id is ready for thirdLogin.
     */
    private static final int MSG_GET_USER_INFO_COMPLETE = 100;
    private static final int MSG_GET_USER_INFO_ERROR = 101;
    private static final int MSG_GET_USER_INFO_CANCEL = 102;
    private static final int MSG_GET_ACCOUNT_SUCCESS = 103;

    private CameraList cameraList;
    private PlatformAuthorizeUserInfoManager platAuth;
    /**
     * The platform picked by the last third-party click; handleMessage passes this field on, not
     * the platform that came with the callback.
     */
    private Platform platform;

    private CameraStartService.CameraStartBinder mCameraStartBinder;
    private boolean bBound; // set in onResume, which a remembered guest's onCreate never reaches (it finishes)

    /**
     * Only stores the binder when the service connects; a disconnect leaves the old binder in
     * mCameraStartBinder.
     */
    private ServiceConnection cameraStartServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCameraStartBinder = (CameraStartService.CameraStartBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Set by the per-platform extractors before MSG_GET_ACCOUNT_SUCCESS is sent, then read by
     * handleMessage and thirdLogin.
     */
    private String thirdLoginNickName;
    private String thirdLoginAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the background library can hook view inflation before
        // setContentView inflates the layout.
        BackgroundLibrary.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this, 0x55000000);

        } else {
            //如果支持设置深色风格, 则去掉系统深色的状态栏颜色, 防止状态栏变为深色阴影
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }
        app = (CameraApplication) getApplication();
        cameraList = app.getCameraList();

        Slogin = getResources().getString(R.string.login);
        Sregister = getResources().getString(R.string.register);
        // A single progress dialog, shared by password and third-party sign-in; it cannot be
        // cancelled, so each path must dismiss it on success or error.
        pDialog = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(R.color.success_stroke_color);
        pDialog.setTitleText("");
        pDialog.setCancelable(false);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setText(Slogin);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_enter = (TextView) findViewById(R.id.tv_enter);

        btn_login.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_enter.setOnClickListener(this);
        img_pwd = (ImageView) findViewById(R.id.image_pwd);
        img_pwd1 = (ImageView) findViewById(R.id.image_pwd1);
        img_pwd1.setVisibility(View.GONE);
        img_pwd.setOnClickListener(this);
        img_pwd1.setOnClickListener(this);


        et_name = (EditText) findViewById(R.id.et_name);
        et_password = (EditText) findViewById(R.id.et_password);
        // Drops an insert only when it is exactly one space: typing a space gives source " " and
        // returns "", which removes it. A paste of "a b" is kept in full, and returning null
        // accepts the input unchanged.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" ")) return "";
                return null;
            }
        };
        et_password.setFilters(new InputFilter[]{filter});


        et_password1 = (EditText) findViewById(R.id.et_password1);
        et_password1.setVisibility(View.GONE);
        et_password1.setFilters(new InputFilter[]{filter});

        // Opens password recovery; register mode hides this link.
        loginR = (TextView) findViewById(R.id.Login_Remember);
        loginR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(LoginActivity.this, RetrievePwdActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });

        // Must run before the saved prefs are read, since the login-channel views it finds are
        // needed when the mode toggles later.
        initOtherLoginChannelModule();
        //读取已保存的账号信息
        mCameraPrefs = CameraPrefs.getInstance(this);
        user = mCameraPrefs.getUserName();
        pwd = mCameraPrefs.getPassword();
        // A name saved by third-party sign-in is an id from that platform, so it is not put into
        // the email field.
        if (!TextUtils.isEmpty(user) && !mCameraPrefs.loginThroughThirdParty()) {
            et_name.setText(user);
        }


        //记忆登录
        switch (mCameraPrefs.getLoginType()) {
            // Remembered login type: 0 (guest) skips the screen and goes straight to MainActivity;
            // 1 logs in again with the saved name and password; any other value leaves the form up
            // for manual input.
            case 0:
                //游客
                mCameraPrefs.setUserNickName(getResources().getString(R.string.youke));
                mCameraPrefs.setLoginType(0);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
                overridePendingTransition(0, 0);
                break;
            case 1:
                // Unlike a manual login, no progress dialog is shown here. The saved password is
                // the raw text, and getParams hashes it again at send time.
                if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd) && bReturn) {
                    bReturn = false;
                    Post(CameraApplication.host, "login", user, pwd);
                }
                break;
            default:
                break;
        }
        // Reports privacy consent as granted to MobSDK before any ShareSDK platform call from
        // onClick.
        MobSDK.submitPolicyGrantResult(true, null);
    }

    /**
     * 初始化三方登录模块
     */
    private void initOtherLoginChannelModule() {
        // Finds and wires the two sets of platform icons; which set is visible depends on the
        // device language, chosen in displayOptionLoginChannel.
        otherLoginChannelZone = (LinearLayout) findViewById(R.id.other_login_channel_zone);
        chinaLoginChannel = (RelativeLayout) findViewById(R.id.china_login_channel);
        otherCountryLoginChannel = (RelativeLayout) findViewById(R.id.other_country_login_channel);
        //中国模块
        loginWechat = (ImageView) findViewById(R.id.login_wechat);
        loginQQ = (ImageView) findViewById(R.id.login_qq);
        loginWeibo = (ImageView) findViewById(R.id.login_weibo);
        //海外其他模块
        loginWechat2 = (ImageView) findViewById(R.id.login_wechat2);
        loginFacebook = (ImageView) findViewById(R.id.login_facebook);
        loginTwitter = (ImageView) findViewById(R.id.login_twitter);

        loginWechat.setOnClickListener(this);
        loginQQ.setOnClickListener(this);
        loginWeibo.setOnClickListener(this);

        loginWechat2.setOnClickListener(this);
        loginFacebook.setOnClickListener(this);
        loginTwitter.setOnClickListener(this);

        displayOptionLoginChannel(true);
    }

    /**
     * 显示三方登录
     */
    private void displayOptionLoginChannel(boolean visibility) {
        // Shows or hides the whole third-party zone; register mode hides it, login mode shows it.
        if (visibility)
            otherLoginChannelZone.setVisibility(View.VISIBLE);
        else
            otherLoginChannelZone.setVisibility(View.GONE);

        Locale locale;
        // API 24 added a list of locales, so the first, preferred one is used there; older
        // versions only have the single locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = LoginActivity.this.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = LoginActivity.this.getResources().getConfiguration().locale;
        }
        String language = locale.getLanguage();
        // A "zh" language shows the Wechat, QQ and Weibo icons; any other language, for example
        // "en", shows Wechat, Facebook and Twitter.
        if ("zh".equals(language)) {
            chinaLoginChannel.setVisibility(View.VISIBLE);
            otherCountryLoginChannel.setVisibility(View.GONE);
        } else {
            chinaLoginChannel.setVisibility(View.GONE);
            otherCountryLoginChannel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks that the helper judges too quick (500 ms window passed in) are ignored, so one
        // tap cannot start two sign-ins.
        if (DoubleClickUtil.isFastDoubleClick(v, 500)) return;
        switch (v.getId()) {
            case R.id.login_wechat:
            case R.id.login_wechat2:
                // Each platform case follows the same steps: enable the auth tag, fetch the
                // platform, store it in the field for handleMessage, then start doGetUserInfo.
                ShareSDK.setEnableAuthTag(true);
                platform = ShareSDK.getPlatform(Wechat.NAME);
                doGetUserInfo(platform);
                break;
            case R.id.login_qq:
                ShareSDK.setEnableAuthTag(true);
                platform = ShareSDK.getPlatform(QQ.NAME);
                doGetUserInfo(platform);
                break;
            case R.id.login_weibo:
                ShareSDK.setEnableAuthTag(true);
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                doGetUserInfo(platform);
                break;
            case R.id.login_facebook:
                ShareSDK.setEnableAuthTag(true);
                platform = ShareSDK.getPlatform(Facebook.NAME);
                doGetUserInfo(platform);
                break;
            case R.id.login_twitter:
                ShareSDK.setEnableAuthTag(true);
                platform = ShareSDK.getPlatform(Twitter.NAME);
                doGetUserInfo(platform);
                break;
            case R.id.btn_login:
                //button的点击事件
                String username = et_name.getText().toString().trim();
                String password = et_password.getText().toString().trim();
                String password1 = et_password1.getText().toString().trim();

                //首先判断两个输入，如果有空的情况，则提醒用户
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    Toast.makeText(LoginActivity.this, R.string.user_pwd_null, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The mode comes from the button's current text: Sregister means register, and
                // only then must the two passwords match; Slogin means login. If the text were
                // neither, function would stay "".
                String function = "";
                if (btn_login.getText().equals(Sregister)) {
                    if (!TextUtils.equals(password, password1)) {
                        Toast.makeText(LoginActivity.this, R.string.password_err, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    function = "register";
                } else if (btn_login.getText().equals(Slogin)) {
                    function = "login";
                }

                // A click while a request is pending does nothing; the dialog appears only when a
                // request is actually sent.
                if (bReturn) {
                    bReturn = false;
                    //使用Volley框架，Post发送请求
                    Post(CameraApplication.host, function, username, password);
                    pDialog.show();
                }
                break;
            case R.id.image_pwd:
                bPwdShow = !bPwdShow;

                if (bPwdShow) {
                    img_pwd.setImageResource(R.mipmap.pwd_show);
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    img_pwd.setImageResource(R.mipmap.pwd_hide);
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the trimmed text.
                et_password.setSelection(et_password.getText().toString().trim().length());
                break;

            case R.id.image_pwd1:
                bPwdShow1 = !bPwdShow1;

                if (bPwdShow1) {
                    img_pwd1.setImageResource(R.mipmap.pwd_show);
                    et_password1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    img_pwd1.setImageResource(R.mipmap.pwd_hide);
                    et_password1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                et_password1.setSelection(et_password1.getText().toString().trim().length());
                break;

            case R.id.tv_login:
                //注册点击事件
                if (tv_login.getText().equals(Sregister)) {
                    //注册，更改控件，显示出注册需要的控件
                    tv_login.setText(Slogin);
                    // Entering register mode clears all three fields and hides recovery and
                    // third-party sign-in, so no saved name carries into a new account.
                    btn_login.setText(Sregister);
                    et_password1.setVisibility(View.VISIBLE);
                    img_pwd1.setVisibility(View.VISIBLE);
                    loginR.setVisibility(View.GONE);//隐藏
                    et_name.setText("");
                    et_password.setText("");
                    et_password1.setText("");
                    displayOptionLoginChannel(false);
                } else if (tv_login.getText().equals(Slogin)) {
                    //登录，更改控件
                    tv_login.setText(Sregister);
                    btn_login.setText(Slogin);
                    loginR.setVisibility(View.VISIBLE);//显示
                    // Coming back to login mode restores the saved email under the same rule as
                    // onCreate and puts the cursor after it; the password is always cleared.
                    if (!TextUtils.isEmpty(user) && !mCameraPrefs.loginThroughThirdParty()) {
                        et_name.setText(user);
                    }
                    et_name.setSelection(et_name.getText().length());
                    et_password.setText("");
                    et_password1.setVisibility(View.GONE);
                    img_pwd1.setVisibility(View.GONE);
                    displayOptionLoginChannel(true);
                }
                break;
            //游客登陆
            case R.id.tv_enter:
                //游客
                mCameraPrefs.setUserNickName(getResources().getString(R.string.youke));
                // The third-party flag is cleared here so that a later return to the form will
                // show the saved name again.
                mCameraPrefs.setLoginThroughThirdParty(false);
                mCameraPrefs.setLoginType(0);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                LoginActivity.this.finish();
                break;
            default:
                break;
        }
    }
    /**
     * Sends one form POST with the function, the email and an MD5 of the password, tagged with
     * function. The response listener uses the tag to tell login from register, so it reads the
     * tag from the shared postRequest field and depends on that field still holding this request.
     */
    private void Post(String strUrl, String function, final String name, final String pwd) {
        //实例化StringRequest，重载了getParams()方法，通过map传递数据到服务器
        postRequest = new StringRequest(Request.Method.POST, strUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The guard is released at once; the register branch below sets it again because
                // it starts another Post.
                bReturn = true;

                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        //更新UI，使之线程安全
                        pDialog.dismiss();
                    }
                });

                String result = response;
                // Codes are matched by substring in a fixed order. A login reply holding any "0"
                // counts as success even if "-2" also appears; "-2" alone means bad account or
                // password, and "-1" or "-9" means unknown error.
                if (postRequest.getTag().equals("login")) {
                    //登录结果判断
                    if (response.contains("0")) {
                        // The saved nickname is the email; prefs mark a password login (type 1),
                        // and that is what onCreate replays on the next start.
                        result = getResources().getString(R.string.login_success);
                        //保存登录信息
                        mCameraPrefs.setUserName(name);
                        mCameraPrefs.setPassword(pwd);
                        mCameraPrefs.setUserNickName(name);
                        mCameraPrefs.setLoginThroughThirdParty(false);
                        mCameraPrefs.setLoginType(1);
                        // Runs before finish() so the cameras from the reply are in the database
                        // and CameraList before MainActivity starts.
                        getCameraFromServer(response);
                        postRequest.cancel();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    } else if (response.contains("-1")) {
                        result = getResources().getString(R.string.unknow_err);
                    } else if (response.contains("-2")) {
                        result = getResources().getString(R.string.account_pwd_error);
                    } else if (response.contains("-9")) {
                        result = getResources().getString(R.string.unknow_err);
                    }
                } else if (postRequest.getTag().equals("register")) {
                    //注册结果判断
                    if (response.contains("1") && !response.contains("-1")) {
                        // For register, success needs a "1" without "-1", so "-1" alone goes to
                        // the next branch. On success the form goes back to login mode and the
                        // same name and password are used to log in straight away.
                        result = getResources().getString(R.string.register_success);
                        tv_login.setText(Sregister);
                        btn_login.setText(Slogin);
                        loginR.setVisibility(View.VISIBLE);
                        et_password1.setVisibility(View.GONE);
                        img_pwd1.setVisibility(View.GONE);
                        Toast.makeText(LoginActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();
                        // Set again because the chained Post below is a new pending request.
                        bReturn = false;
                        Post(CameraApplication.host, "login", name, pwd);//自动提交登录服务器
                        pDialog.show();
                    } else if (response.contains("-1")) {
                        result = getResources().getString(R.string.unknow_err);
                    } else if (response.contains("-2")) {
                        result = getResources().getString(R.string.account_exit);
                    } else if (response.contains("-9")) {
                        result = getResources().getString(R.string.unknow_err);
                    }
                } else {
                    result = "";
                }

                // Success messages are not toasted here (register success was toasted above). If
                // no code matched, result is still the raw reply, and that is shown as the toast.
                if (!TextUtils.equals(result, getResources().getString(R.string.login_success))
                        && !TextUtils.equals(result, getResources().getString(R.string.register_success))) {
                    Toast.makeText(LoginActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            //如果访问超时方法
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout or any other Volley error releases the guard and the dialog, so the
                // user can try again.
                bReturn = true;
                pDialog.dismiss();
                Toast.makeText(LoginActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The hash is made each time the request builds its body, from the raw password
                // captured in the closure.
                String passwordMD5 = MD5Utils.md5Password(pwd);
                Map<String, String> map = new HashMap<>();
                map.put("function", function);
                map.put("email", name);
                map.put("password", passwordMD5);
                return map;
            }
        };

        postRequest.setTag(function);
        // Volley retry policy: 2500 ms first timeout, 5 retries, multiplier 1.0, so each retry
        // doubles the timeout: 2500, 5000, 10000, 20000, 40000, 80000 ms, up to six attempts in
        // all.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 5, 1.0f));
        //将Request添加到队列中
        CameraApplication.getHttpQueues().add(postRequest);
    }


    /**
     * Takes the bracketed JSON array from a login reply and adds each camera to the database, to
     * the in-memory CameraList, and its share flag to prefs.
     */
    private void getCameraFromServer(String response) {
        //从服务器返回结果中提取摄像头，添加到数据库和CameraList中
        String res = StringUtils.subString(response, "\\[.*?\\]");

        // The pattern is reluctant, so it matches from a '[' to the nearest ']'. A reply with no
        // array gives an empty match, and no camera is added.
        if (TextUtils.isEmpty(res))
            return;

        try {
            JSONArray array = new JSONArray(res);

            // Each entry needs uuid, name, devicepassword, keyNum and share, and share must parse
            // as an int. A missing key throws, which ends the loop, but cameras added before it
            // stay added.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String uuid = object.getString("uuid");
                String name = object.getString("name");
                String devicePassword = object.getString("devicepassword");
                String keyNum = object.getString("keyNum");
                String share = object.getString("share");

                // The same camera is added to the database and to CameraList with the same four
                // values, keeping the two in step.
                DBHelper.addCamera(this, name, uuid, keyNum, devicePassword);
                cameraList.Add(name, uuid, keyNum, devicePassword);
                //保存设备的分享属性
                mCameraPrefs.setDeviceSharedProperty(uuid, Integer.parseInt(share));
                // Called once per camera, so the application list is refreshed after each
                // addition.
                app.updateCameraList();
            }
        } catch (Exception e) {
            // Parse errors are only printed; the login that called this still goes on to
            // MainActivity.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent cameraStartBindIntent = new Intent(this, CameraStartService.class);
        // Binds on every resume and records whether the bind succeeded, so onDestroy unbinds only
        // after a successful bind.
        bBound = bindService(cameraStartBindIntent, cameraStartServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * 点击空白区域收回键盘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no input method service, the touch passes on unchanged.
        InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));
        if (manager == null) {
            return super.onTouchEvent(event);
        }
        // Only the first finger-down hides the keyboard, and only if a focused view has a window;
        // this method receives only touches that no child view has consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding without a bind would throw, which is why the stored bBound result is checked.
        if (bBound) {
            unbindService(cameraStartServiceConnection);
        }
    }

    /**
     * Starts a third-party sign-in: shows the dialog, sets a listener that turns each ShareSDK
     * result into a message for handleMessage, then asks the manager to fetch user info for plat.
     */
    private void doGetUserInfo(Platform plat) {

        // Checked first because the dialog may already be showing from another flow.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
        // The listener only builds messages and hands them to handleMessage via UIHandler; the
        // result is handled there, not in these callbacks.
        plat.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform platform, int i, HashMap<String, Object> res) {
                Message msg = new Message();
                msg.what = MSG_GET_USER_INFO_COMPLETE;
                msg.arg2 = i;
                msg.obj = res;
                // The platform's stored "userTags" value is added to the result map before it is
                // passed on.
                res.put("userTags", plat.getDb().get("userTags"));
                UIHandler.sendMessage(msg, LoginActivity.this);
            }

            public void onError(Platform platform, int i, Throwable t) {
                Message msg = new Message();
                msg.what = MSG_GET_USER_INFO_ERROR;
                msg.arg2 = i;
                msg.obj = t;
                UIHandler.sendMessage(msg, LoginActivity.this);
            }

            public void onCancel(Platform platform, int i) {
                Message msg = new Message();
                msg.what = MSG_GET_USER_INFO_CANCEL;
                msg.arg2 = i;
                msg.obj = plat;
                UIHandler.sendMessage(msg, LoginActivity.this);
            }
        });

        // One manager is created lazily and then used for every later platform.
        if (platAuth == null) {
            platAuth = new PlatformAuthorizeUserInfoManager(this);
        }
        platAuth.doUserInfo(plat, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each message is handled through the platform field set in onClick, and arg2 carries the
        // action code from the callback.
        switch (msg.what) {
            case MSG_GET_USER_INFO_COMPLETE:
                onComplete(platform, msg.arg2, (HashMap<String, Object>) msg.obj);
                break;
            case MSG_GET_USER_INFO_ERROR:
                onError(platform, msg.arg2, (Throwable) msg.obj);
                break;
            case MSG_GET_USER_INFO_CANCEL:
                onCancel(platform, msg.arg2);
                break;
            // The account id found by an extractor is logged in with a fixed password string, so
            // every account signed in through a platform shares that password on the server.
            case MSG_GET_ACCOUNT_SUCCESS:
                thirdLogin(CameraApplication.host, "login",
                        thirdLoginAccount, "YOUR_THIRD_PARTY_LOGIN_PASSWORD");
                break;
            default:
                break;
        }
        // Returning false reports the message as not fully handled by this callback.
        return false;
    }

    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        Log.d("LoginTest", "onComplete: " + StringUtils.format("", hashMap));
        // The platform name selects the extractor; each one either sets thirdLoginAccount and
        // sends MSG_GET_ACCOUNT_SUCCESS or sends MSG_GET_USER_INFO_ERROR. A name that matches none
        // leaves the dialog showing.
        String username = platform.getName();
        if (TextUtils.isEmpty(username)) {
            return;
        }
        //微信平台
        if (TextUtils.equals(username, Wechat.NAME)) {
            getWechatUnionID(platform, i, hashMap);
            //QQ平台
        } else if (TextUtils.equals(username, QQ.NAME)) {
            getQQUnionID(platform, i, hashMap);
            //新浪平台
        } else if (TextUtils.equals(username, SinaWeibo.NAME)) {
            getSinaWeiboUnionID(platform, i, hashMap);
            //Facebook平台
        } else if (TextUtils.equals(username, Facebook.NAME)) {
            getFacebookUnionID(platform, i, hashMap);
            //Twitter平台
        } else if (TextUtils.equals(username, Twitter.NAME)) {
            getTwitterUnionID(platform, i, hashMap);
        }
    }

    /**
     * Error end point for all third-party paths: dismisses the progress dialog if it is up and
     * shows a generic error dialog; the throwable is not used.
     */
    public void onError(Platform platform, int i, Throwable throwable) {

        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        CommomDialog.dialog(LoginActivity.this, getResources().getString(R.string.error_occurred));
    }

    /**
     * A cancel only closes the progress dialog, without any message.
     */
    public void onCancel(Platform platform, int i) {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    private void getWechatUnionID(Platform platform, int i, HashMap<String, Object> hashMap) {
        // The account id comes from the "unionid" entry of the user-info map; an empty or missing
        // value is reported as an error and stops the sign-in.
        String unionId = "";
        try {
            unionId = (String) hashMap.get("unionid");
            if (TextUtils.isEmpty(unionId)) {
                UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, this);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            onError(platform, i, null);
        }

        // The nickname may be null if the map lacks it; thirdLogin then saves that null as the
        // user's nickname.
        thirdLoginAccount = unionId;
        thirdLoginNickName = (String) hashMap.get("nickname");
        UIHandler.sendEmptyMessage(MSG_GET_ACCOUNT_SUCCESS, this);
    }

    private void getQQUnionID(Platform platform, int i, HashMap<String, Object> hashMap) {
        try {
            // The QQ map gives only the nickname; the union id needs another HTTP request with the
            // platform's stored access token.
            thirdLoginNickName =  (String) hashMap.get("nickname");
        } catch (Exception e) {
            e.printStackTrace();
            UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, this);
        }

        // The host can be replaced by the "hicamera.qq" system property. unionid=1 asks the
        // endpoint to include the union id in its reply.
        String url = System.getProperty("hicamera.qq", "https://graph.qq.com") + "/oauth2.0/me?access_token="
                + platform.getDb().getToken() + "&unionid=1";

        postRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("LoginTest", "onResponse1: " + response);
                // The reply wraps a JSON object in other text; the greedy pattern keeps everything
                // from the first '{' to the last '}'. If nothing matches, the flow stops without a
                // message, so the dialog stays up.
                String res = StringUtils.subString(response, "\\{.*\\}");
                if (TextUtils.isEmpty(res)) {
                    return;
                }

                try {
                    JSONObject object = new JSONObject(res);
                    // A missing key throws and is reported as an error; an empty value sends
                    // nothing.
                    String unionId = object.getString("unionid");
                    if (!TextUtils.isEmpty(unionId)) {
                        thirdLoginAccount = unionId;
                        UIHandler.sendEmptyMessage(MSG_GET_ACCOUNT_SUCCESS, LoginActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, LoginActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, LoginActivity.this);
            }
        });

        CameraApplication.getHttpQueues().add(postRequest);
    }

    private void getSinaWeiboUnionID(Platform platform, int i, HashMap<String, Object> hashMap) {
        try {
            // Weibo uses the string form of the user id ("idstr") as the account and screen_name
            // as the nickname.
            String idstr = (String) hashMap.get("idstr");
            if (TextUtils.isEmpty(idstr)) {
                UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, this);
                return;
            }

            Log.d("LoginTest", "getSinaWeiboUnionID: " + idstr);

            thirdLoginAccount = idstr;
            thirdLoginNickName = (String) hashMap.get("screen_name");
            UIHandler.sendEmptyMessage(MSG_GET_ACCOUNT_SUCCESS, this);
        } catch (Exception e) {
            e.printStackTrace();
            UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, this);
        }
    }

    private void getFacebookUnionID(Platform platform, int i, HashMap<String, Object> hashMap) {
        try {
            // Facebook uses the "id" entry as the account and "name" as the nickname.
            String id = (String) hashMap.get("id");
            if (TextUtils.isEmpty(id)) {
                UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, this);
                return;
            }

            Log.d("LoginTest", "getFacebookUnionID: " + id);

            thirdLoginAccount = id;
            thirdLoginNickName = (String) hashMap.get("name");
            UIHandler.sendEmptyMessage(MSG_GET_ACCOUNT_SUCCESS, this);
        } catch (Exception e) {
            e.printStackTrace();
            UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, this);
        }
    }

    private void getTwitterUnionID(Platform platform, int i, HashMap<String, Object> hashMap) {

        try {
            // Twitter uses "id_str" as the account. An empty id calls onError directly rather than
            // sending a message.
            String idstr = (String) hashMap.get("id_str");
            if (TextUtils.isEmpty(idstr)) {
                onError(platform, i, null);
                return;
            }

            Log.d("LoginTest", "getTwitterUnionID: " + idstr);

            thirdLoginAccount = idstr;
            thirdLoginNickName = (String) hashMap.get("name");
            UIHandler.sendEmptyMessage(MSG_GET_ACCOUNT_SUCCESS, this);
        } catch (Exception e) {
            e.printStackTrace();
            UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, this);
        }
    }

    /**
     * Signs in a third-party account: logs in first, and if the server answers "-2" it sends a
     * register request with the same name and password. Both use the same substring checks as
     * Post, but store the platform nickname and mark the login as third-party.
     */
    private void thirdLogin(String strUrl, String function, final String name, final String pwd) {
        postRequest = new StringRequest(Request.Method.POST, strUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The tag is read from the shared postRequest field, so after the register request
                // below replaces that field, later replies are judged as register.
                if (postRequest.getTag().equals("login")) {
                    //登录结果判断
                    if (response.contains("0")) {
                        // Here the cameras are added before the prefs are saved, the reverse of
                        // Post; both happen before MainActivity starts.
                        getCameraFromServer(response);
                        //保存登录信息
                        mCameraPrefs.setUserName(name);
                        mCameraPrefs.setPassword(pwd);
                        mCameraPrefs.setUserNickName(thirdLoginNickName);
                        mCameraPrefs.setLoginThroughThirdParty(true);
                        mCameraPrefs.setLoginType(1);

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    } else if (response.contains("-2")) {
                        // The login request is cancelled, and the register request is started in a
                        // posted Runnable rather than inside this listener.
                        postRequest.cancel();
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thirdLogin(strUrl, "register", name, pwd);
                            }
                        });
                    } else {
                        UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, LoginActivity.this);
                    }
                } else if (postRequest.getTag().equals("register")){
                    //注册结果判断
                    if (response.contains("1") && !response.contains("-1")) {
                        //保存登录信息
                        mCameraPrefs.setUserName(name);
                        // A new third-party account has no cameras yet, so no camera parsing is
                        // done before MainActivity starts.
                        mCameraPrefs.setPassword(pwd);
                        mCameraPrefs.setUserNickName(thirdLoginNickName);
                        mCameraPrefs.setLoginThroughThirdParty(true);
                        mCameraPrefs.setLoginType(1);

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    } else {
                        UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, LoginActivity.this);
                    }
                }
            }
        }, new Response.ErrorListener() {
            //如果访问超时方法
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts take the same error path as a failed platform
                // callback, which closes the dialog.
                UIHandler.sendEmptyMessage(MSG_GET_USER_INFO_ERROR, LoginActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                String passwordMD5 = MD5Utils.md5Password(pwd);
                Map<String, String> map = new HashMap<>();
                map.put("function", function);
                map.put("email", name);
                map.put("password", passwordMD5);
                return map;
            }
        };

        // Uses the same tag scheme and retry policy as Post, but never changes bReturn, so a
        // password login can still be sent while this request is pending.
        postRequest.setTag(function);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 5, 1.0f));
        CameraApplication.getHttpQueues().add(postRequest);
    }
}
