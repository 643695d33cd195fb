/*
 * Lets the user edit a camera's name and saves it in a fixed order: the new name goes to the
 * camera through putDeviceName, and only when the camera's reply reports success is it written to
 * the in-memory camera and to the database. The camera is looked up by the "device_did" extra in
 * onCreate. A progress dialog stays up from the request until the reply arrives.
 */
package com.obrerix.hicamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;

/**
 * Renames a camera: on the camera first, then in the camera list and the database.
 */
public class ReNameActivity extends Activity implements View.OnClickListener {

    private ImageView btn_back;
    private TextView btn_save;
    private EditText et_name;
    private ICamera camera;
    private SweetAlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        // When the status bar can take dark icons it is painted white; otherwise it falls back to
        // a semi-transparent black.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }

        CameraApplication cameraApplication = (CameraApplication) getApplication();
        Intent intent = getIntent();
        camera = cameraApplication.getCameraList().getCamera(intent.getStringExtra("device_did"));

        dialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText("");

        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_save = (TextView) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        et_name = (EditText) findViewById(R.id.et_name);
        et_name.setText(camera.getName());
        // Puts the cursor after the last character of the current name.
        et_name.setSelection(et_name.getText().length());
    }

    @Override
    public void onClick(View v) {
        // Taps on the same view within 500 ms are dropped, so a quick second tap on save cannot
        // send a second rename.
        if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_save:
                // Surrounding spaces are cut, so "  Hall  " is sent as "Hall", and a name made
                // only of spaces is refused as empty.
                final String name = et_name.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.show();
                camera.putDeviceName(name, new IRespondListener() {
                    @Override
                    public void OnResult(String did, int state, final Object data) {
                        // The dialog and toasts are handled on the UI thread, so the reply is
                        // handed over there whatever thread it arrives on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // Only an Integer 0 counts as success; null, another type or any
                                // other number shows the error and keeps the screen open, leaving
                                // the list and database with the old name.
                                if (!(data instanceof Integer) || (Integer) data != 0) {
                                    Toast.makeText(ReNameActivity.this, R.string.error_set_state, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                camera.setName(name);
                                DBHelper.changeCameraName(ReNameActivity.this, camera.getID(), name);
                                finish();
                            }
                        });
                    }
                });
                break;
        }
    }
}
