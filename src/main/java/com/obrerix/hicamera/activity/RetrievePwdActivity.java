/*
 * Asks the server to send a password reset for an entered email address. The send button checks
 * the input, then getPwd posts function=forgetpassword with the email to CameraApplication.host
 * through the app's shared Volley queue. A reply judged successful shows a dialog whose confirm
 * button closes the screen. Any other reply shows a failure dialog that leaves the screen open for
 * another try, and a network error shows a timeout toast.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;

import java.util.HashMap;
import java.util.Map;

public class RetrievePwdActivity extends Activity {

    private ImageView btn_back;
    private Button btn_send;
    private EditText et_email;

    /**
     * Built and queued only in getPwd; each accepted tap replaces it with a new request.
     */
    private StringRequest postRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_pwd);

        StatusBarUtil.setRootViewFitsSystemWindows(this,true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this,0x55000000);
        }else{
            StatusBarUtil.setStatusBarColor(this,0xffffffff);
        }

        et_email = (EditText) findViewById(R.id.get_password);
        // The hint gets a 12 dp text size through a span covering the whole string, so only the
        // hint shrinks and typed text keeps the EditText's own size.
        SpannableString ss = new SpannableString(getResources().getString(R.string.input_email));
        //设置大小，True 表示按照dp为单位。false表示以像素为单位
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12,true);
        ss.setSpan(ass,0,ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //用ss 对 hint 进行赋值
        et_email.setHint(new SpannedString(ss));

        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps within 500 ms of the previous one are ignored, so one press cannot queue
                // two requests.
                if (DoubleClickUtil.isFastDoubleClick(v,500)){
                    return;
                }
                String email = et_email.getText().toString().trim();
                // Blank input, after trimming, is ignored without a message. The only format check
                // is the presence of "@", so a value such as "a@" passes.
                if(TextUtils.isEmpty(email)){
                    return;
                }

                if (!email.contains("@")) {
                    Toast.makeText(RetrievePwdActivity.this, R.string.mail_format_incorrect, Toast.LENGTH_SHORT).show();
                    return;
                }

                getPwd(email);
            }
        });

        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void getPwd(final String email) {
        postRequest = new StringRequest(
                Request.Method.POST,
                CameraApplication.host,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final SweetAlertDialog pDialog = new SweetAlertDialog(RetrievePwdActivity.this,
                                SweetAlertDialog.NORMAL_TYPE);

                        // Success is decided by substring tests alone. For example, "1" counts as
                        // success, while "-1", "0" or any text without a 1 counts as failure.
                        if (response.contains("1") && !response.contains("-1")) {
                            pDialog.setTitleText(getResources().getString(R.string.retrieve_pwd_success));
                            pDialog.setConfirmText(getResources().getString(R.string.confirm));
                            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // Only the success dialog finishes the activity; the failure
                                    // dialog below just dismisses itself.
                                    pDialog.dismiss();
                                    finish();
                                }
                            });
                        } else {
                            pDialog.setTitleText(getResources().getString(R.string.failed));
                            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    pDialog.dismiss();
                                }
                            });
                        }
                        pDialog.show();
                    }
                },
                new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError error){
            // Any Volley error, including a refused connection, is reported to the user as a
            // timeout.
            Log.i("eee","onResponse:===>"+error.toString());
            Toast.makeText(RetrievePwdActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
        }
        }

        )

        {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
            Map<String, String> params =new HashMap<>();
            params.put("function","forgetpassword");
            params.put("email",email);
            return params;
        }
        }

        ;
        // The tag lets the queue cancel this request with cancelAll("forgetpassword").
        postRequest.setTag("forgetpassword");
        // Starts with a 2500 ms timeout and allows up to 5 retries. With a backoff multiplier of
        // 1.0, Volley doubles the timeout on each retry (2500, 5000, 10000 ms and so on), so an
        // unreachable server delays the error toast well beyond 15 s.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 5, (float) 1.0));
        // The shared queue runs the request off the UI thread and delivers both listeners on the
        // main thread, where dialogs and toasts can be shown.
        CameraApplication.getHttpQueues().add(postRequest);
    }

}
