/*
 * Lets a signed-in user change their account password. It shows the stored nickname and reads the
 * old, new and confirmation fields. When the save button is pressed it checks them locally, then
 * posts a form request through the application's shared Volley queue. The response listener turns
 * the server's numeric codes into toast messages. On success it rewrites the stored credentials,
 * waits two seconds, opens the login screen and closes itself. The request is kept in a field so
 * that the success path and onStop can cancel it.
 */
package com.obrerix.hicamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obrerix.hicamera.activity.LoginActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.MD5Utils;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;

import java.util.HashMap;
import java.util.Map;

public class UserSettingActivity extends Activity {

    private ImageView btn_back;
    private TextView tv_userName;
    private EditText et_newPassword;
    private EditText et_newConfirmPassword;
    private EditText et_oldPassword;
    private Button btn_save;
    /**
     * Holds the most recent request. Each save press replaces it, and both the success listener
     * and onStop cancel it through this field.
     */
    private StringRequest postRequest;
    /**
     * These hold the text as it was when save was pressed. getParams and onResponse read them
     * later, when the request actually runs.
     */
    private String oldPwd;
    private String newPwd;
    private String confirmPwd;
    private CameraPrefs mCameraPrefs;
    private CameraApplication mCameraApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);

        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        //设置状态栏使用深色文字图标风格

        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格, 设置一个半透明的状态栏颜色,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }else{
            // When the dark icon style is accepted, the status bar is made opaque white so the
            // dark icons sit on a plain background.
            StatusBarUtil.setStatusBarColor(this,0xffffffff);
        }


        mCameraApplication = (CameraApplication) getApplication();
        mCameraPrefs = CameraPrefs.getInstance(this);
        tv_userName = (TextView) findViewById(R.id.user_name);
        // The header shows the nickname from the preferences, not the login name.
        tv_userName.setText(mCameraPrefs.getUserNickName());
        et_oldPassword = (EditText) findViewById(R.id.et);
        et_newPassword = (EditText) findViewById(R.id.et1);
        et_newConfirmPassword = (EditText) findViewById(R.id.et2);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPwd();
            }
        });

    }

    /**
     * Each field is trimmed and every "+" becomes "%2B" before any check, so the equality test
     * compares the escaped forms. For example, "a+b" typed in both new fields becomes "a%2Bb" and
     * matches. An empty field returns without any message; only a mismatch shows password_err.
     */
    private void setPwd() {
        oldPwd = et_oldPassword.getText().toString().trim();
        newPwd = et_newPassword.getText().toString().trim();
        confirmPwd = et_newConfirmPassword.getText().toString().trim();
        oldPwd = oldPwd.replace("+", "%2B");
        newPwd = newPwd.replace("+", "%2B");
        confirmPwd = confirmPwd.replace("+", "%2B");
        if (TextUtils.isEmpty(oldPwd)) {
            return;
        } else if (TextUtils.isEmpty(newPwd)) {
            return;
        } else if (TextUtils.isEmpty(confirmPwd)) {
            return;
        } else if (!TextUtils.equals(newPwd, confirmPwd)) {
            Toast.makeText(this, R.string.password_err, Toast.LENGTH_SHORT).show();
            return;
        }
        // The name and password passed here come from the stored preferences, not from the form.
        // The form values reach the request through the fields that getParams reads.
        Post(CameraApplication.host, "changedpassword", mCameraPrefs.getUserName(), mCameraPrefs.getPassword());
    }

    /**
     * Volley calls getParams to build the form body when it sends the request. With
     * DefaultRetryPolicy(2500, 5, 1.0f), the timeout doubles on each retry: 2.5 s, 5 s, 10 s and
     * so on, for up to six attempts in all.
     */
    private void Post(String url, final String function, final String name, final String pwd) {
        postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A response counts as success if it contains "1" and does not contain
                        // "-1". So "1" succeeds, while "-1" falls through to the next branch. A
                        // response that matches no branch keeps its raw text for the toast.
                        if (response.contains("1") && !response.contains("-1")) {
                            postRequest.cancel();
                            response = getResources().getString(R.string.reset_pwd_success);
                            // On success the username and nickname are both set to the name that
                            // was sent, and the password to the new text in its escaped form.
                            mCameraPrefs.setUserName(name);
                            mCameraPrefs.setPassword(newPwd);
                            mCameraPrefs.setUserNickName(name);
                            mCameraPrefs.setLoginThroughThirdParty(true);
                            mCameraPrefs.setLoginType(1);
                            // The two-second delay lets the success toast below appear before the
                            // login screen replaces this activity.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Toast.makeText(UserSettingActivity.this, R.string.login_again, Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(UserSettingActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                    // Passing 0, 0 turns off the transition animation between the
                                    // two screens.
                                    overridePendingTransition(0, 0);
                                }
                            }, 2000);
                        } else if (response.contains("-1")) {
                            response = getResources().getString(R.string.unknow_err);
                        } else if (response.contains("-2")) {
                            response = getResources().getString(R.string.account_pwd_error);
                        } else if (response.contains("-9")) {
                            response = getResources().getString(R.string.unknow_err);
                        }
                        Toast.makeText(UserSettingActivity.this, response, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error that remains after all retries shows the timeout
                        // message.
                        Toast.makeText(UserSettingActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The request sends three MD5 hashes: the stored password, the old password and
                // the new password. The confirmation value is never sent.
                String pwd_md5 = MD5Utils.md5Password(pwd);
                String oldPwd_md5 = MD5Utils.md5Password(oldPwd);
                String newPwd_md5 = MD5Utils.md5Password(newPwd);
                Map<String, String> params = new HashMap<>();
                params.put("function", function);
                params.put("email", name);
                params.put("password", pwd_md5);
                params.put("oldpassword", oldPwd_md5);
                params.put("newpassword", newPwd_md5);
                return params;
            }
        };
        // 设置超时时间(2.5s)，超时后重连次数（5次）
        postRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 5, 1.0f));
        CameraApplication.getHttpQueues().add(postRequest);
    }

    /**
     * 停止请求
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling the unfinished request keeps its listeners from running once this screen is
        // no longer visible.
        if (postRequest != null && !postRequest.isCanceled()) {
            postRequest.cancel();
        }
    }

}
