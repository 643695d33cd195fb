/*
 * Shows a launch screen for two seconds, then opens the login screen when the stored login type is
 * -1 and the main screen otherwise. Meanwhile P2P setup runs on its own thread and the activity
 * binds to CameraStartService. Once the service is bound, and only for a stored login, the
 * application's camera list is handed to the binder on a worker thread. The binding is released in
 * onDestroy.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.obrerix.hicamera.MainActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStartService;

public class SplashActivity extends Activity {

    private CameraPrefs mCameraPrefs;
    private CameraApplication cameraApplication;

    /**
     * Read once in onCreate from CameraPrefs. A value of -1 selects LoginActivity and skips
     * starting cameras, and any other value selects MainActivity.
     */
    private int loginType;
    private ServiceConnection serviceConnection;
    private CameraStartService.CameraStartBinder cameraStartBinder;
    private CameraList mCameraList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraApplication = (CameraApplication) getApplication();
        // P2P setup runs off the main thread and nothing waits for it, so the splash delay starts
        // at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cameraApplication.InitP2P();
            }
        }).start();

        mCameraPrefs = CameraPrefs.getInstance(SplashActivity.this);
        loginType = mCameraPrefs.getLoginType();

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cameraStartBinder = (CameraStartService.CameraStartBinder) service;

                // With no stored login (-1) the binder is kept but no cameras are started.
                if (loginType != -1) {
                    //引开摄像机链表
                    mCameraList = cameraApplication.getCameraList();
                    // startCameraList runs on a worker thread so the binding callback returns at
                    // once.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cameraStartBinder.startCameraList(mCameraList);
                        }
                    }).start();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        Intent intent = new Intent(this, CameraStartService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // This Handler posts to the thread running onCreate, the main thread, so navigation
        // happens after 2000 ms whether or not the service has connected.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loginType == -1){
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                }

                // Finishing removes the splash from the back stack, and the zero animations make
                // the switch instant.
                finish();
                overridePendingTransition(0, 0);
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }

}
