/*
 * Shows the app settings screen with a back button, an account switch and a password change entry.
 * Confirming the switch dialog sets the stored login type to -1, returns RESULT_OK and closes the
 * screen, while cancelling only closes the dialog. The password row opens UserSettingActivity, and
 * at the end of onCreate it is disabled and its title greyed when the stored login type is 0 or
 * the login went through a third party.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obrerix.hicamera.R;
import com.obrerix.hicamera.UserSettingActivity;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;

public class AppSettingActivity extends Activity {
    private ImageView btn_back;
    private RelativeLayout switchUser;
    private RelativeLayout changePwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarDarkTheme(this, false);
        //一般的手机的状态栏文字和图标都是白色的, 可如果你的应用也是纯白色的, 或导致状态栏文字看不清
        //所以如果你是这种情况,请使用以下代码, 设置状态使用深色文字图标风格, 否则你可以选择性注释掉这个if内容
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);

        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        switchUser = (RelativeLayout) findViewById(R.id.rl_switchUser);
        switchUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap; both listeners close it through the captured
                // dialog variable rather than their parameter.
                SweetAlertDialog dialog = new SweetAlertDialog(AppSettingActivity.this, SweetAlertDialog.NORMAL_TYPE);
                dialog.setTitleText(getResources().getString(R.string.switch_account));
                dialog.setContentText(getResources().getString(R.string.remove));
                dialog.showCancelButton(true);
                dialog.setConfirmText(getResources().getString(R.string.ok));
                dialog.setCancelText(getResources().getString(R.string.cancel));
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dialog.dismiss();
                        // RESULT_OK is set only on this confirm path; the back button finishes
                        // without a result, so the caller can tell a switch from a plain exit.
                        CameraPrefs.getInstance(AppSettingActivity.this).setLoginType(-1);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        changePwd = (RelativeLayout) findViewById(R.id.rl_pwd);
        changePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early when DoubleClickUtil reports a repeat tap on this view within 500
                // ms, so a double tap does not open two password screens.
                if(DoubleClickUtil.isFastDoubleClick(view, 500L))
                    return;
                Intent intent = new Intent(AppSettingActivity.this, UserSettingActivity.class);
                startActivity(intent);
            }
        });

        // password change is unavailable for login type 0 and third-party logins
        if(CameraPrefs.getInstance(this).getLoginType() == 0
                || CameraPrefs.getInstance(this).loginThroughThirdParty()) {
            // setClickable(false) must come after setOnClickListener, which makes the view
            // clickable again; the grey title shows the row is off.
            changePwd.setClickable(false);
            ((TextView) findViewById(R.id.title_change_pwd)).setTextColor(Color.GRAY);
        }
    }
}
