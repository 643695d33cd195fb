/*
 * Scan screen built on the barcode library's capture activity: initializeContent supplies the
 * layout and the scanner view the base class drives. A button lets the user pick a stored picture
 * instead. The picture comes back to onActivityResult and is read by BitmapFactory twice, first
 * for its size and then for downscaled pixels. The QR reader then scans those pixels, and any text
 * it finds ends the screen with RESULT_OK.
 */
package com.obrerix.hicamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.RGBLuminanceSource;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * The capture screen IntentIntegrator starts: the camera's scan comes back through the base
 * class; a QR code read from a picture comes back in the "result" extra.
 */
public class ScanActivity extends CaptureActivity implements View.OnClickListener {
    private static final int REQUEST_PICTURE = 1;

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_scan);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }
        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_picture)).setOnClickListener(this);
        // The base class runs the live scan on the returned view, so the layout must hold
        // R.id.zxing_barcode_scanner.
        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    public void onClick(View v) {
        if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_picture:
                // Asks any app that can pick content for an image; the chosen item comes back
                // under REQUEST_PICTURE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICTURE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests, a cancelled pick, or a reply without a Uri are ignored, and
        // the scanner keeps running.
        if (requestCode != REQUEST_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String result = decodePicture(data.getData());
        if (result == null) {
            Toast.makeText(this, R.string.no_qr_found, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("result", result));
        finish();
    }

    /** The text of the QR code in the picture, or null. Large pictures are read at most 1024 pixels wide. */
    private String decodePicture(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size into options; no pixels are loaded.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // The divisor comes from the longer side: 4000x3000 gives 4000/1024 = 3. Anything
            // under 2048 pixels gives 1, or 0 raised to 1, so it is read at full size.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1024);
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // HybridBinarizer turns the bitmap's luminance into black and white, and TRY_HARDER
            // asks the reader to favour accuracy over speed.
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap)));
            return new QRCodeReader().decode(binaryBitmap, hints).getText();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
