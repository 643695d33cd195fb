/*
 * Shows a camera's sharing page: onCreate looks the camera up by the "device_did" extra and draws
 * its QR code at once. It then asks the camera for its user list, and the reply fills the adapter
 * on the UI thread. The adapter is also given the camera. The only button closes the screen.
 */
package com.obrerix.hicamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.fendavex.bean.UserBean;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IRespondListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrerix.hicamera.adapter.SharedUserAdapter;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;

/**
 * Shares a camera: its QR code for AddDeviceActivity.decodeCamera on the other phone, and the
 * users it is shared with, each of which can be revoked.
 */
public class ShareDeviceActivity extends Activity implements View.OnClickListener {

    private ImageView btn_back, iv_qr;
    private ICamera camera;
    private SharedUserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }

        CameraApplication cameraApplication = (CameraApplication) getApplication();
        Intent intent = getIntent();
        camera = cameraApplication.getCameraList().getCamera(intent.getStringExtra("device_did"));

        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        iv_qr = (ImageView) findViewById(R.id.iv_qr);
        adapter = new SharedUserAdapter(this, camera);
        ((ListView) findViewById(R.id.lv_users)).setAdapter(adapter);

        showQRCode();
        // The list arrives through a callback; a reply that is not a UserBean, including null,
        // shows an error instead.
        camera.getUserList(new IRespondListener() {
            @Override
            public void OnResult(String did, int state, final Object data) {
                // Views are only updated on the UI thread, so the reply is handed over there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data instanceof UserBean) {
                            adapter.setUserName((UserBean) data);
                        } else {
                            Toast.makeText(ShareDeviceActivity.this, R.string.error_get_state, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * did;name;search code;device password;security code;unix seconds. The camera's user is the
     * owner's search code (5 characters) + the camera's security code (15): the other phone logs
     * in as its own search code + that security code.
     */
    private void showQRCode() {
        String user = camera.getUser();
        // With a 20-character user the split is 5 + 15 characters. A user shorter than 5 becomes
        // the whole search code with an empty security code, so substring never goes out of range.
        int k = Math.min(5, user.length());
        String text = camera.getID() + ";" + camera.getName() + ";" + user.substring(0, k) + ";"
                + camera.getPwd() + ";" + user.substring(k) + ";" + System.currentTimeMillis() / 1000;
        try {
            // The writer may return a matrix larger than 480x480 when the code needs it, so the
            // real width and height are read back below.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
            int width = matrix.getWidth(), height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // Each module becomes one pixel, stored row by row at index y * width + x: set modules
            // black, others white.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride is width, matching the row-by-row array filled above.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            iv_qr.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails the image view stays empty, and the user list still loads.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
            return;
        }
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
