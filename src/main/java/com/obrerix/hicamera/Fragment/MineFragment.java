/*
 * Backs the "mine" tab with three actions: a sound switch, a media list and an account settings
 * screen. The sound switch saves its state in CameraPrefs and in the static
 * CameraApplication.isSoundOn. The media list opens only once storage permission is held; a grant,
 * or a return from the system settings, repeats the click. The account screen is opened for a
 * result, and RESULT_OK wipes every local camera, then starts LoginActivity and finishes the host
 * activity.
 */
package com.obrerix.hicamera.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.activity.AppSettingActivity;
import com.obrerix.hicamera.activity.LoginActivity;
import com.obrerix.hicamera.activity.MediaListActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

public class MineFragment extends Fragment {


    private RelativeLayout myAcount;
    private RelativeLayout myMedia;
    private CameraList cameraList;
    private ImageView img_sound_switch;
    private CameraPrefs mCameraPrefs;
    private TextView currentUser;
    /**
     * The value in CameraPrefs replaces this default in init, before the image is set.
     */
    private Boolean bSoundOn = true;
    /**
     * These request codes tell apart, in onActivityResult, a return from the permission settings
     * and a return from the account settings.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 0x68;
    private static final int REQUEST_NEED_FINISH_SELF = 0x69;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine_2, null);
        init(view);
        return view;

    }


    private void init(View view){
        mCameraPrefs= CameraPrefs.getInstance(getActivity());
        cameraList =((CameraApplication)getActivity().getApplication()).getCameraList();
        img_sound_switch = view.findViewById(R.id.img_sound_switch);
        img_sound_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click sound plays before the flag flips. The new state is then stored in the
                // static field, in preferences and in the icon, so all three stay in step.
                CameraApplication.playBtnSound();
                bSoundOn = !bSoundOn;
                CameraApplication.isSoundOn = bSoundOn;
                mCameraPrefs.setSoundOn(bSoundOn);
                img_sound_switch.setImageResource(bSoundOn?R.mipmap.on: R.mipmap.off);
            }
        });
        // Read after the listener is attached; that is harmless, because clicks can only come once
        // the view is shown.
        bSoundOn=mCameraPrefs.isSoundOn();
        img_sound_switch.setImageResource(bSoundOn?R.mipmap.on: R.mipmap.off);
        myMedia = (RelativeLayout) view.findViewById(R.id.ll_item5);
        myMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DoubleClickUtil.isFastDoubleClick(view, 500) ) {
                    return;
                }
                // 申请权限
                if (!AndPermission.hasPermissions(getActivity(), Permission.Group.STORAGE)) {
                    requestPermissionGroup(getActivity(), myMedia, Permission.Group.STORAGE, REQUEST_STORAGE_PERMISSION);
                    return;
                }

                Intent intent = new Intent(getActivity(), MediaListActivity.class);
                startActivity(intent);
            }
        });
        myAcount = (RelativeLayout) view.findViewById(R.id.ll_item1);
        myAcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DoubleClickUtil.isFastDoubleClick(view, 500) ) {
                    return;
                }
                Intent intent = new Intent(getActivity(), AppSettingActivity.class);
                // Started for a result so that onActivityResult can wipe the devices when the
                // settings screen returns RESULT_OK.
                startActivityForResult(intent, REQUEST_NEED_FINISH_SELF);
            }
        });
        currentUser = (TextView) view.findViewById(R.id.currentUser);
        currentUser.setText(mCameraPrefs.getUserNickName());
        TextView txt_version = view.findViewById(R.id.version);
        txt_version.setText(getLocalVersionName(getActivity()));
    }


    /**
     * Removes every camera from this install. Connected cameras are stopped first, with video and
     * audio ended when video is running. Then the database row, the saved name and the shared
     * properties are deleted. The list is cleared only after the loop, because the loop indexes it
     * by count.
     */
    private void deleLocalDevices(){
        int count =cameraList.count();
        for (int i=0;i<count;i++){
            ICamera camera = cameraList.getCamera(i);
            if (camera.isConnected()) {
                if(camera.isStartVideo())
                {
                    camera.StopVideo();
                    camera.StopAudio();
                }
                camera.Stop();
            }
            DBHelper.deleteCamera(getActivity(),camera.getID());
            // The saved name is deleted by camera name, while the database row and shared
            // properties are deleted by ID.
            mCameraPrefs.deleteCameraName(camera.getName());
            mCameraPrefs.deleteDeviceSharedProperty(camera.getID());
        }
        cameraList.Clear();

    }



    /**
     * Returns the versionName from the package info, or an empty string if the package lookup
     * throws NameNotFoundException.
     */
    private String getLocalVersionName(Context ctx) {
        String localVersion = "";
        try {
            PackageInfo packageInfo = ctx.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            localVersion = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION: {
                // Reached when the user returns from the system settings opened by the denial
                // dialog; the permission is checked again, and the click repeats only if storage
                // was granted.
                if (AndPermission.hasPermissions(getActivity(), Permission.Group.STORAGE)) {
                    myMedia.performClick();
                }
                break;
            }
            case REQUEST_NEED_FINISH_SELF: {
                // Any result other than RESULT_OK, including a back press, leaves the devices and
                // the login state alone.
                if(resultCode == Activity.RESULT_OK){
                    deleLocalDevices();
                    startActivity(new Intent(getActivity(),LoginActivity.class));
                    getActivity().finish();
                }
                break;
            }
        }
    }

    /**
     * Requests a permission group at runtime through AndPermission. Nothing happens if the group
     * is already granted. A grant leads to onPermissionGroupGranted. A denial shows a dialog that
     * can open the app's permission settings, with requestType as the request code, so the return
     * reaches onActivityResult.
     */
    private void requestPermissionGroup(final Context context, final View view, final String[] permissionGroup, final int requestType) {
        if (AndPermission.hasPermissions(context, permissionGroup)) {
            return;
        }
        AndPermission.with(context)
                .runtime()
                .permission(permissionGroup)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        if (AndPermission.hasPermissions(context, permissionGroup)) {
                            onPermissionGroupGranted(context, view, permissionGroup);
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // The dialog waits 200 ms on the main thread and is skipped if the
                        // permission is held by then.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AndPermission.hasPermissions(context, permissionGroup)) {
                                    return;
                                }
                                new SweetAlertDialog(context).setTitleText(context.getResources().getString(R.string.setting_tips))
                                        .setCancelText(context.getResources().getString(R.string.cancel))
                                        .setConfirmText(context.getResources().getString(R.string.confirm))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismiss();
                                                // Starting from the fragment routes the settings
                                                // result to this fragment's onActivityResult under
                                                // requestType.
                                                AndPermission.with(MineFragment.this)
                                                        .runtime()
                                                        .setting()
                                                        .start(requestType);
                                            }
                                        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        onPermissionDenied();
                                    }
                                }).show();
                            }
                        }, 200);
                    }
                })
                .start();
    }

    private void onPermissionGroupGranted(Context context, View view, String[] permissionGroup) {
        // Both checks compare references, so only the myMedia view together with the STORAGE array
        // constant itself repeats the click.
        if (view != null && view == myMedia && permissionGroup == Permission.Group.STORAGE) {
            view.performClick();
        }
    }

    private void onPermissionDenied() {

    }
}
