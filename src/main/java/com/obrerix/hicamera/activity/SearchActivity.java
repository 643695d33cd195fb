/*
 * Searches the local network for a device and hands the first one found to DirectDeviceActivity.
 * onCreate stops the camera list, arms a 60 s timeout on sHandler and starts a SearchBellUtils
 * search. Each round that returns no DID restarts the search while bSearch is true. A found device
 * becomes a message on handler that opens the device screen, and the timeout swaps the waiting
 * view for a retry view. An SDK callback reporting that another phone holds the device cancels the
 * timeout and shows a dialog whose confirm button closes the screen.
 */
package com.obrerix.hicamera.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.camera.EVCamera;
import com.fendavex.listener.searchStatusListener;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.SearchBellUtils;
import com.obrerix.hicamera.view.WaitView;

public class SearchActivity extends Activity  {

    /**
     * Message codes sent from SearchListener to handler: a device with a DID was found, or a
     * search round ended without one.
     */
    private static final int MESSAGE_PAIR_DEVICE = 3;
    private static final int MESSAGE_PAIR_FAIL = 6;
    /**
     * True while failed rounds should restart the search; cleared on back and on success so that a
     * late fail message cannot start a new search.
     */
    private boolean bSearch;

    private WaitView waitView;
    private RelativeLayout rl_null;
    private Button btn_connect;
    private ImageView btn_back;

    private CameraPrefs mCameraPrefs;
    private SearchBellUtils util;
    private CameraList cameraList;
    private ConnectivityManager connectivityManager;
    private SweetAlertDialog dialog;

    /**
     * Holds only the search timeout, so removeCallbacksAndMessages(null) on it cancels the timeout
     * without touching the pair messages on handler.
     */
    Handler sHandler = new Handler();
    Runnable searchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The timeout swaps the waiting animation for the empty view and its retry
                    // button; the running search itself is not stopped here.
                    waitView.setVisibility(View.GONE);
                    rl_null.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    /**
     * Created on the main thread together with the activity, so results posted here are handled on
     * the UI thread, where views and startActivity can be used.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Keeps the screen on for the search, which can last up to the 60 s timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCameraPrefs = CameraPrefs.getInstance(this);
        // The dialog is built once and cannot be cancelled, so its confirm button is the only way
        // out; it clears the timeout and finishes the screen.
        dialog = new SweetAlertDialog(SearchActivity.this, SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(getResources().getString(R.string.connect_by_other_device));
        dialog.setCancelable(false);
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sHandler.removeCallbacksAndMessages(null);
                SearchActivity.this.finish();
            }
        });
        cameraList = ((CameraApplication) getApplication()).getCameraList();
        cameraList.Stop();

        init();

        //Timeout 1 min
        sHandler.postDelayed(searchTimeoutRunnable, 60000);

        EVCamera.setSearchStatusListener(new searchStatusListener() {
            @Override
            public void deviceConnectedByOtherPhone() {
                // Called on the SDK's thread: the dialog is shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sHandler.removeCallbacksAndMessages(null);
                        if(!dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                });
            }
        });
        // bSearch must be true before start_pair so that a failed first round restarts the search.
        bSearch = true;
        start_pair();
    }

    void init() {

        waitView = (WaitView) findViewById(R.id.waitView);
        rl_null = (RelativeLayout) findViewById(R.id.rl_null);

        btn_connect = (Button) findViewById(R.id.btn_search);

        btn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_null.setVisibility(View.GONE);
                waitView.setVisibility(View.VISIBLE);
                // Retry starts a new search and re-arms the 60 s timeout.
                start_pair();

                //Timeout 60 sec
                sHandler.postDelayed(searchTimeoutRunnable, 60000);
            }
        });

        btn_back = (ImageView) findViewById(R.id.btn_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                          // Stops the current search, cancels the timeout and clears bSearch so
                          // that a queued fail message does not restart the search after
                          // finishing.
                          util.stopSearch();
                          sHandler.removeCallbacksAndMessages(null);
                          bSearch = false;
                          finish();
            }
        });
    }

    //开始广播配对
    private void start_pair()
    {
        Log.i("search","  start_pair: ");
        // The search code comes from preferences, with a default, and is passed with the value
        // 9640 to SearchBellUtils. Each call creates a new util and replaces the field that the
        // back button's stopSearch uses.
        String sc = mCameraPrefs.getSearchCodeWithDefault();
        util = new SearchBellUtils(SearchActivity.this, sc,9640);
        util.StartSearch(1, new SearchListener());
    }

    class SearchListener implements  SearchBellUtils.IAddBellListener{
        /**
         * Reports one search round. An empty or null did means nothing was found and sends
         * MESSAGE_PAIR_FAIL. Otherwise the timeout is cancelled and the device details go to
         * handler in a Bundle.
         */
        public void OnAdd(String did, String NickName,String mac ,String confirm_index,String sc, String rjson){
            if(TextUtils.isEmpty(did)){
                handler.sendEmptyMessage(MESSAGE_PAIR_FAIL);
            }
            else {
                sHandler.removeCallbacksAndMessages(null);
                Message msg = new Message();
                msg.what = MESSAGE_PAIR_DEVICE;
                Bundle bundle = new Bundle();
                bundle.putString("did", did);
                bundle.putString("name", NickName);

                String pwd = "admin";
                // The device MAC is stored as the user and the fixed text "admin" as the password;
                // handleMsg later appends the safe code to the user.
                bundle.putString("user", mac);
                bundle.putString("pwd", pwd);
                bundle.putString("confirm_index", confirm_index);
                bundle.putString("safecode", sc);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MESSAGE_PAIR_DEVICE:
                Bundle b = msg.getData();
                String did = b.getString("did");
                String nickname = b.getString("name");

                String user = b.getString("user");
                String pwd = b.getString("pwd");
                // The login user is the MAC followed by the safe code; for example, mac "AB" and
                // safecode "12" give "AB12".
                user = user + b.getString("safecode");

                // Cleared before leaving so that any fail message still queued does not restart
                // the search.
                bSearch = false;

                Intent i = new Intent(SearchActivity.this,DirectDeviceActivity.class);
                i.putExtra("did",did);
                i.putExtra("name",nickname);
                i.putExtra("user",user);
                i.putExtra("pwd",pwd);
                startActivity(i);
                finish();

                break;
            case MESSAGE_PAIR_FAIL:
                // Restarts at once while searching; after back or success bSearch is false and the
                // message is dropped.
                if(bSearch) {
                    start_pair();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the SDK listener set in onCreate so its callback no longer reaches this
        // activity.
        EVCamera.setSearchStatusListener(null);
    }

    /**
     * Requests a Wi-Fi network and, once one is available, binds the whole process to it so new
     * connections use that network. The callback then unregisters itself, so the binding happens
     * once per call. Below API 21 it does nothing.
     */
    public void setNetWork(){
        //Create ConnectivityManager
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            final NetworkRequest request = builder.build();
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i("test", "已根据功能和传输类型找到合适的网络");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // API 23 and above use bindProcessToNetwork; older versions fall back to
                        // the static setProcessDefaultNetwork.
                        connectivityManager.bindProcessToNetwork(network);
                    }else{
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    connectivityManager.unregisterNetworkCallback(this);
                }

            };
            connectivityManager.requestNetwork(request, networkCallback);
        }
    }
}
