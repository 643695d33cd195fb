/*
 * Builds a list of saved-media folders: one row for direct mode, one for downloads, and one for
 * each camera in the application's camera list. Each row has a 200x200 thumbnail and a count of
 * saved files. The list is filled in onCreate only when the storage permission group is held.
 * Otherwise a runtime request runs, and a grant, a return from the settings page, or an OK result
 * from the per-device media screen rebuilds it through initList. Tapping a row opens
 * DirectMediaActivity with that row's id as "device_did". Counts come from scanning folders under
 * CommonUtils.getSavePath for .mp4 and .jpg names.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.adapter.DeviceMediaListAdapter;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class MediaListActivity extends Activity {
    /**
     * Request code for DirectMediaActivity; onActivityResult rebuilds the list only when that
     * screen returns RESULT_OK.
     */
    private static final int REQUEST_RETURN_FORM_ACTIVITY = 106;
    private ListView mListView;
    private DeviceMediaListAdapter mAdapter;

    private ImageView btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_list);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了当状态栏这类似白色的颜色的时候，状态栏文字可以看得清楚，我们设置状态栏灰色
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            // Dark status text could be set, so a plain white bar keeps it readable.
            StatusBarUtil.setStatusBarColor(this, 0xFFFFFFFF);
        }
        initView();
        // Without the whole storage group nothing is listed yet; the request path calls initList
        // once the group is granted.
        if (AndPermission.hasPermissions(this, Permission.Group.STORAGE)) {
            initList();
        } else {
            requestPermissionGroup(this, null,
                    Permission.Group.STORAGE,
                    MediaListActivity.REQUEST_STORAGE_PERMISSION);
        }

    }


    private void initView() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mAdapter = new DeviceMediaListAdapter(this);
        mListView = (ListView) findViewById(R.id.device_listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips a tap that DoubleClickUtil reports as a fast repeat within 500 ms, so one
                // row does not open two screens.
                if (DoubleClickUtil.isFastDoubleClick(view, 500))
                    return;
                // The id is whatever fillList added for the row: "DirectMode", "Download" or a
                // camera id.
                String did = mAdapter.getDeviceID(position);

                Intent intent = new Intent(MediaListActivity.this, DirectMediaActivity.class);
                intent.putExtra("device_did", did);
                startActivityForResult(intent, REQUEST_RETURN_FORM_ACTIVITY);
            }
        });
    }

    /**
     * Passed to the app settings page so that its return lands in onActivityResult, which checks
     * the permission again.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 105;

    private void initList() {
        // Clearing first keeps rows from being duplicated, because this runs again after every
        // return and grant.
        mAdapter.clearAll();
        fillList();
    }



    /**
     * Rows are added in a fixed order: direct mode, then Download, then cameras in camera-list
     * order. The Download row reuses the direct-mode thumbnail. The returned camera ids are not
     * used by initList.
     */
    public List<String> fillList() {
        // The empty id is not "Download", so the direct-mode count is videos plus photos from the
        // two Direct folders.
        int filenum = getFileNum("", true);
        Bitmap mBitmap = directModegetPhoto();
        String directModeName = getResources().getString(R.string.direct_mode);
        mAdapter.add("DirectMode", directModeName, mBitmap, filenum);
        filenum = getFileNum("Download", false);
        mAdapter.add("Download", "Download", mBitmap, filenum);


        List<String> cameraIds = new ArrayList<>();
        CameraApplication app = (CameraApplication) getApplication();
        CameraList cameraList = app.getCameraList();
        for (int i = 0; i < cameraList.count(); i++) {
            cameraIds.add(cameraList.getCamera(i).getID());
            String did = cameraList.getCamera(i).getID();
            String name = cameraList.getCamera(i).getName();
            // Shows only characters 4 to 9, e.g. "JOY-ABC123XYZ" shows "ABC123". A shorter name
            // shows whole.
            if(name.startsWith("JOY") && name.length() >= 10) {
                name = name.substring(4, 10);
            }
            // Uses Snaps/<did>/device_photo.jpg, or the placeholder if that file is missing.
            Bitmap mbmPhoto = getPhoto(did);
            int filenum1 = getFileNum(did, false);
            mAdapter.add(did, name, mbmPhoto, filenum1);
        }
        // Notified once, after every row has been added.
        mAdapter.notifyDataSetChanged();
        return cameraIds;
    }

    /**
     * Chooses the folders by case. Direct mode scans Direct/VIDEO and Direct/PHOTO. "Download"
     * scans the single Download folder. Any other id scans Records/<did> for videos and
     * Photos/<did> for photos. The id must not be null, because equals is called on it.
     */
    private int getFileNum(String did, boolean isDirectMode) {
        String pathVideo, pathPhoto;
        if (isDirectMode) {
            pathVideo = CommonUtils.getSavePath(this) + "/Direct/VIDEO";
            pathPhoto = CommonUtils.getSavePath(this) + "/Direct/PHOTO";
        } else {
            if (did.equals("Download")) {
                pathVideo = CommonUtils.getSavePath(this) + "/Download";
                pathPhoto = CommonUtils.getSavePath(this) + "/Download";
            } else {
                pathVideo = CommonUtils.getSavePath(this) + "/Records/" + did;
                pathPhoto = CommonUtils.getSavePath(this) + "/Photos/" + did;
            }
        }
        File videoFile = new File(pathVideo);
        File photoFile = new File(pathPhoto);
        File[] videoFiles = videoFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File pathname, String name) {
                return name.toLowerCase().endsWith(".mp4");
            }
        });
        File[] photoFiles = photoFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File pathname, String name) {
                return name.toLowerCase().endsWith(".jpg");
            }
        });
        // For "Download" both paths name the same folder and only .mp4 files are counted there.
        // Otherwise the count is videos plus photos, e.g. 3 .mp4 and 5 .jpg give 8. A folder not
        // made yet counts 0.
        int videoNum = videoFiles == null ? 0 : videoFiles.length;
        int photoNum = photoFiles == null ? 0 : photoFiles.length;
        return did.equals("Download") ? videoNum : videoNum + photoNum;
    }

    /**
     * A file that is missing or can't be decoded falls back to R.mipmap.empty. extractThumbnail
     * then scales and crops the result to 200x200, so every row image has the same size.
     */
    private Bitmap getPhoto(String did) {
        String path = CommonUtils.getSavePath(this) + "/Snaps/" + did + "/device_photo.jpg";
        Bitmap bmPhoto = BitmapFactory.decodeFile(path);
        if (bmPhoto == null) {
            bmPhoto = BitmapFactory.decodeResource(this.getResources(), R.mipmap.empty, null);
        }

        bmPhoto = ThumbnailUtils.extractThumbnail(bmPhoto, 200, 200);
        return bmPhoto;
    }

    /**
     * Shows whichever entry listFiles returns first, and that order isn't fixed. With no file (or
     * no folder yet) the decode yields null and the placeholder is used.
     */
    private Bitmap directModegetPhoto() {
        String FilePath = CommonUtils.getSavePath(this) + "/Direct/PHOTO";
        File file = new File(FilePath);
        File[] files = file.listFiles();
        String filepath = "";
        if (files != null && files.length > 0) {
            filepath = files[0].getAbsolutePath();
        }
        Bitmap bmPhoto = BitmapFactory.decodeFile(filepath);

        if (bmPhoto == null) {
            bmPhoto = BitmapFactory.decodeResource(this.getResources(), R.mipmap.empty, null);
        }

        bmPhoto = ThumbnailUtils.extractThumbnail(bmPhoto, 200, 200);
        return bmPhoto;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is ignored.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION: {
                // After the settings page, a group that is still not held starts the request
                // again. The prompt therefore repeats until the group is granted or the dialog is
                // cancelled.
                if (AndPermission.hasPermissions(this, Permission.Group.STORAGE)) {
                    initList();
                } else {
                    requestPermissionGroup(this, null, Permission.Group.STORAGE, MediaListActivity.REQUEST_STORAGE_PERMISSION);
                }
                break;
            }
            case REQUEST_RETURN_FORM_ACTIVITY: {
                // Any other result keeps the counts already shown.
                if (resultCode == Activity.RESULT_OK) {
                    initList();
                }
                break;
            }
        }
    }

    /**
     * Returns at once if the whole group is already held. On denial the UI thread waits 200 ms,
     * checks again and then shows the dialog. Confirm opens the app settings page with
     * requestType, and the return arrives in onActivityResult.
     */
    private void requestPermissionGroup(final Context context, final View view, final String[] permissionGroup, final int requestType) {
        if (AndPermission.hasPermissions(context, permissionGroup)) {
            return;
        }
        AndPermission
                .with(context)
                .runtime()
                .permission(permissionGroup)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Acts only when every permission of the group is held, not just those in
                        // the granted list.
                        if (AndPermission.hasPermissions(context, permissionGroup)) {
                            onPermissionGroupGranted(context, view, permissionGroup);
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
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
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                                AndPermission.with(context).runtime().setting().start(requestType);
                                            }
                                        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        // Cancel leaves the list empty, since onPermissionDenied
                                        // does nothing.
                                        onPermissionDenied();
                                    }
                                }).show();
                            }
                        }, 200);
                    }
                }).start();
    }

    private void onPermissionDenied() {
    }

    /**
     * The arguments are not used; the list is simply rebuilt.
     */
    private void onPermissionGroupGranted(Context context, View view, String[] strings) {
        initList();
    }

}
