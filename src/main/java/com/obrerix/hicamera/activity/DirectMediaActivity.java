/*
 * Lists the MP4 videos or JPG photos saved for one device in a local folder, shows them in a grid
 * with thumbnails, and lets the user open, share or delete them. The "device_did" intent extra and
 * the video/photo switch pick the folder; initList scans it, fills the path list and the adapter,
 * then sends message 1 so the handler updates the empty label and redraws the grid. Edit mode
 * turns grid taps from opening a file into selecting it, and slides in a bottom bar with
 * select-all, invert and delete. Storage permission must be granted before any scan, either at
 * startup, after the runtime request, or on return from the settings screen with request code 100.
 */
package com.obrerix.hicamera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.PictureViewActivity;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.adapter.DirectMediaFileAdapter;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.AnimationUtil;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.obrerix.hicamera.view.MySwitchView;
import com.obrerix.hicamera.view.WaitView;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import gdut.bsx.share2.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectMediaActivity extends Activity implements AdapterView.OnItemClickListener , View.OnClickListener {
    private DBHelper helper;
    /**
     * Absolute paths from the last scan, added in the same loop and order as the adapter's
     * entries, so a grid position also indexes this list.
     */
    private List<String> listFileName;
    private GridView mListView;
    private RelativeLayout layoutDelete;
    private DirectMediaFileAdapter videoAdapter;
    private TextView no_file;

    private WaitView waitView;
    /**
     * True while the bottom bar is shown; decides whether a grid tap selects an item or opens it.
     */
    private boolean isEditing = false;

    private CameraPrefs mCameraPrefs;
    private MySwitchView mySwitch;
    /**
     * 0 lists .MP4 videos and 1 lists .JPG photos; set by the segment switch and also picks the
     * MIME type used for sharing.
     */
    private int MEDIA_TYPE = 0;
    /**
     * "DirectMode" and "Download" select fixed folders; any other value names a per-device
     * subfolder in initList.
     */
    private String deviceID;
    private ImageView btn_back;

    private TextView tv_edit;
    private ImageView btn_share;

    private Button btnSelectAll;
    private Button btnSelectReverse;
    private ImageView btnDel;

    /**
     * Message 1 is sent at the end of every initList: it shows the empty label when the scan found
     * nothing, hides the wait view and redraws the grid.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (listFileName.size() > 0)
                    no_file.setVisibility(View.GONE);
                else
                    no_file.setVisibility(View.VISIBLE);
                waitView.setVisibility(View.GONE);
                videoAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Set as soon as one selected path goes through deletion and never reset, so the result on
     * leaving stays RESULT_OK from then on.
     */
    private boolean deletedFiles = false;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_media);
        StatusBarUtil.setRootViewFitsSystemWindows(this,true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this,0x55000000);
        }else{
            // Dark status-bar text is supported here, so a plain white bar keeps it readable.
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Without an intent deviceID stays null.
            deviceID = intent.getStringExtra("device_did");
        }
        mCameraPrefs = CameraPrefs.getInstance(DirectMediaActivity.this);
        helper = DBHelper.getInstance(this);
        listFileName = new ArrayList<String>();
        findView();
        // The adapter must exist before the permission check below, because initList clears it
        // first.
        videoAdapter = new DirectMediaFileAdapter(this);
        mListView.setAdapter(videoAdapter);
        mListView.setOnItemClickListener(this);

        // With storage access already granted the folder is scanned now; otherwise the scan waits
        // for the grant callback or for the return from settings in onActivityResult.
        if (AndPermission.hasPermissions(this, Permission.Group.STORAGE)){
            initList();
        }else{
            requestPermissionGroup(this,null, Permission.Group.STORAGE,100);
        }

    }

    private void findView() {
        waitView = (WaitView) findViewById(R.id.waitView);
        no_file = (TextView) findViewById(R.id.no_file);
        mySwitch = (MySwitchView) findViewById(R.id.mySwitch);

        // Segment 0 is video and segment 1 is photo, matching the MEDIA_TYPE values set below.
        mySwitch.setSegmentText(getResources().getText(R.string.video),0);
        mySwitch.setSegmentText(getResources().getText(R.string.photo),1);


        mySwitch.setOnSegmentViewClickListener(new MySwitchView.onSegmentViewClickListener() {
            @Override
            public void onSegmentViewClick(View v, int position) {
                // Every tap rescans the folder, even a tap on the segment already shown.
                if(position==0){
                    MEDIA_TYPE=0;
                    initList();
                }else if(position==1){
                    MEDIA_TYPE=1;
                    initList();
                }
            }
        });


        tv_edit = (TextView)findViewById(R.id.tv_edit);
        tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing listed the toggle does nothing, so edit mode cannot be entered on
                // an empty grid.
                if(listFileName.size()<=0) return;
                if (isEditing) {
                    onCancelClick();
                } else {
                    onEditClick();
                }
            }
        });


        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller learns through the result code whether anything was deleted.
                setResult(deletedFiles ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                finish();
            }
        });



        btn_share = (ImageView) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A second tap within 500 ms is ignored, so one share chooser opens per tap.
                if (DoubleClickUtil.isFastDoubleClick(view, 500)) {
                    return;
                }
                ArrayList<String> sarray = getSelFilePath();
                if(sarray.size() < 1) return;
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                // Each selected path becomes a Uri from FileUtil, with the MIME type taken from
                // MEDIA_TYPE.
                for (int i=0;i<sarray.size();i++){
                    Uri wUri;
                    if(MEDIA_TYPE==0){
                        wUri = FileUtil.getFileUri(DirectMediaActivity.this, "video/*", new File(sarray.get(i)));
                    }
                    else{
                        wUri = FileUtil.getFileUri(DirectMediaActivity.this, "image/*", new File(sarray.get(i)));
                    }
                    imageUris.add(wUri);
                }
                //借用系统的分享功能
                Intent share_intent ;
                if(sarray.size() == 1){
                    share_intent = new Intent(Intent.ACTION_SEND);
                    share_intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                }else{
                    share_intent =new Intent(Intent.ACTION_SEND_MULTIPLE);
                    share_intent.putExtra(Intent.EXTRA_STREAM, imageUris);
                }
                if(MEDIA_TYPE==0)
                    share_intent.setType("video/*");//此处可发送多种文件
                else
                    share_intent.setType("image/*");//此处可发送多种文件
                startActivity(Intent.createChooser(share_intent, ""));
            }
        });



        // The grid is looked up here, and onCreate calls setAdapter only after findView returns.
        mListView = (GridView) findViewById(R.id.grid_video);
        layoutDelete = (RelativeLayout) findViewById(R.id.bottomBar);

        btnSelectAll = (Button)findViewById(R.id.button_all);
        btnSelectReverse = (Button)findViewById(R.id.button_reverse);
        btnDel = (ImageView) findViewById(R.id.button_delete);

        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll();
            }
        });

        btnSelectReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectReverse();
            }
        });


        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DoubleClickUtil.isFastDoubleClick(view, 500)) {
                    return;
                }
                ArrayList<String> sarray = getSelFilePath();
                // With nothing selected no dialog appears; deletion happens only from the dialog's
                // confirm button.
                if(sarray.size() < 1) return;
                new SweetAlertDialog(DirectMediaActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(DirectMediaActivity.this.getResources().getString(R.string.del_files))
                        .setContentText("         ")
                        .setConfirmText(DirectMediaActivity.this.getResources().getString(R.string.delete))
                        .setCancelText(DirectMediaActivity.this.getResources().getString(R.string.cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                selectDelete();
                            }
                        })
                        .show();
            }
        });

    }


    /**
     * Rebuilds both lists from scratch; the directory listing and every thumbnail decode run on
     * the calling thread before the handler message is sent.
     */
    private void initList() {
        String dir;
        listFileName.clear();
        videoAdapter.clearAll();
        // For example, with deviceID "ABC" videos are read from the save path plus "/Records/ABC"
        // and photos from "/Photos/ABC"; "Download" uses one folder for both types, and the
        // extension filter below separates them.
        if(MEDIA_TYPE==0)
            dir = deviceID.equals("DirectMode")?CommonUtils.getSavePath(DirectMediaActivity.this)+"/Direct/VIDEO":deviceID.equals("Download")?CommonUtils.getSavePath(DirectMediaActivity.this)+"/Download":CommonUtils.getSavePath(DirectMediaActivity.this)+"/Records/" + deviceID;
        else
            dir = deviceID.equals("DirectMode")?CommonUtils.getSavePath(DirectMediaActivity.this)+"/Direct/PHOTO":deviceID.equals("Download")?CommonUtils.getSavePath(DirectMediaActivity.this)+"/Download":CommonUtils.getSavePath(DirectMediaActivity.this)+"/Photos/" + deviceID;
        File wFile = new File(dir);
        // listFiles gives null when the folder is missing or is not a directory; the list then
        // stays empty and the handler shows the empty label.
        File[] files = wFile.listFiles();
        if(files!=null) {
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getAbsolutePath();
                // The extension is compared in upper case, so "clip.mp4" and "CLIP.MP4" both
                // match.
                String tmpS = fileName.toUpperCase();
                if (MEDIA_TYPE == 0) {
                    if (tmpS.endsWith(".MP4")) {
                        listFileName.add(fileName);
                        // The last adapter argument is 1 for a video entry and 0 for a photo
                        // entry.
                        Bitmap bitmap = getVideoThumbnail(fileName);
                        String time = getVideoDurationTime(fileName);
                        // A missing duration is shown as an empty label.
                        if (time == null) {
                            time = "";
                        }
                        videoAdapter.add(fileName, bitmap, time, 1);
                    }
                }else if (MEDIA_TYPE==1) {
                    if (tmpS.endsWith(".JPG")) {
                        listFileName.add(fileName);
                        Bitmap bitmap = getPhoto(fileName);
                        videoAdapter.add(fileName, bitmap, "", 0);
                    }
                }
            }
        }
        mHandler.sendEmptyMessage(1);
    }

    @SuppressLint("NewApi")
    private Bitmap getVideoThumbnail(String path) {
        Bitmap bitmap;
        String videoName = getFileName(path);
        String savePath = getCacheDir() + "/" + videoName + ".v_thb.png";
        bitmap = BitmapFactory.decodeFile(savePath);
        if (bitmap != null) return bitmap;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // getFrameAtTime takes microseconds, so this asks for the frame nearest the very
            // start; when no frame comes back the placeholder image is used instead.
            bitmap = retriever.getFrameAtTime(1L);

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.empty, null);
            }

            // extractThumbnail scales and crops the centre to exactly 200x200.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever is freed even after a failed read.
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Writing the cache lets the next scan return early from decodeFile above.
        F_SaveBitmap(bitmap,savePath);
        return bitmap;
    }

    /**
     * Returns the text after the last slash, extension included, only when the path has both a
     * slash and a dot; otherwise null. For example, "/a/b/clip.mp4" gives "clip.mp4".
     */
    private String getFileName(String path) {
        int start = path.lastIndexOf("/");
        int end = path.lastIndexOf(".");
        if (start != -1 && end != -1) {
            return path.substring(start + 1);
        }
        return null;
    }

    /**
     * Replaces any existing file at that path with the bitmap encoded as PNG; PNG is lossless, so
     * the quality value of 90 has no effect.
     */
    private void F_SaveBitmap(Bitmap bmp, String strFileName) {
        if(bmp==null)
            return;
        File file = new File(strFileName);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the duration as "mm:ss", or "hh:mm:ss" from one hour on, reading it from CameraPrefs
     * by path when present and otherwise from the file's metadata, then stores the result there.
     */
    private String getVideoDurationTime(String path) {
        String time = null;
        String videoTime = mCameraPrefs.getFileDuration(path);
        if (videoTime != null) return videoTime;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        double duration = 0;
        // An empty or missing value leaves duration at 0, giving "00:00", which is stored as well.
        if (!TextUtils.isEmpty(time)) {
            duration = Long.parseLong(time);
        }
        double seconds = duration / 1000.0;
        // The cast drops fractional seconds: 65999 ms gives 65 s, shown as "01:05".
        int totalSeconds = (int) seconds;
        // For example, 3725000 ms is 3725 s: hh = 1, mm = 2, ss = 5, giving "01:02:05"; hours of
        // 10 or more are printed without a leading zero.
        int hh = totalSeconds / 3600;
        int mm = totalSeconds % 3600 / 60;
        int ss = totalSeconds % 3600 % 60;
        String timeStr = (hh > 0 ? (hh < 10 ? "0" + hh + ":" : "" + hh + ":") : "")
                + (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
        mCameraPrefs.setFileDuration(path, timeStr);
        return timeStr;
    }


    /**
     * Selection state lives in the adapter; each change is followed by a redraw.
     */
    private void selectAll(){
        videoAdapter.selectAll();
        videoAdapter.notifyDataSetChanged();
    }

    private void selectReverse(){
        videoAdapter.reverseSelectAll();
        videoAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes every selected file, and also a file whose path is the same with ".mp4" replaced by
     * ".jpg", such as a picture stored beside a video. The replacement is case-sensitive and
     * changes nothing in a ".jpg" path.
     */
    private void selectDelete() {
        ArrayList<String> selectedFilesPath = videoAdapter.getSelectedFilesPath();
        for (String filePath : selectedFilesPath) {
            File file = new File(filePath);

            if (file.exists()) {
                file.delete();
            }
            filePath = filePath.replace(".mp4",".jpg");
            file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            // Set for each selected path, whether or not a file was actually removed.
            deletedFiles = true;
        }
        // The rescan rebuilds both lists before onCancelClick clears the selection and hides the
        // bottom bar.
        initList();
        onCancelClick();
    }

    private ArrayList<String> getSelFilePath(){
        return videoAdapter.getSelectedFilesPath();
    }


    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // In edit mode a tap passes its position to the adapter's selectItem; otherwise the file
        // opens according to its lower-case extension.
        if (isEditing) {
            videoAdapter.selectItem(i);
        } else {
            if (DoubleClickUtil.isFastDoubleClick(view, 500)) {
                return;
            }

            String fileName = videoAdapter.getPath(i);
            if (fileName.endsWith(".jpg")) {
                ArrayList<Map<String,Object>> mylist = new ArrayList<Map<String, Object>>();
                // The viewer gets every listed path, each with status 0, plus the tapped position;
                // that position points at the right file only because both lists were filled in
                // the same order.
                for (int t = 0; t < listFileName.size(); t++) {
                    Map<String,Object> item = new HashMap<String, Object>();
                    item.put("path", listFileName.get(t));
                    item.put("status", 0);
                    mylist.add(item);
                }
                Intent intent = new Intent(DirectMediaActivity.this, PictureViewActivity.class);
                intent.putExtra("device_did", "");
                intent.putExtra("list", mylist);
                intent.putExtra("date", "");
                intent.putExtra("position", i);
                intent.putExtra("device_name", "");
                startActivity(intent);
            }else if (fileName.endsWith(".mp4")) {
                Intent intent = new Intent(this, VideoPlayActivity.class);
                intent.putExtra("filePath", fileName);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through the back button so both ways out set the same result code.
        btn_back.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the list and the adapter and closes the database helper obtained in onCreate.
        listFileName.clear();
        listFileName = null;
        videoAdapter = null;
        helper.close();
    }



    private void onEditClick() {
        // Edit mode shows the cancel label, makes adapter items selectable and slides in the
        // bottom bar.
        isEditing = true;
        showEditButton(false);
        videoAdapter.setEditable(true);
        videoAdapter.notifyDataSetChanged();
        displayDeleteZone(true);
    }

    private void onCancelClick() {
        // Selection is cleared first, so leaving edit mode never keeps selected items for a later
        // share or delete.
        videoAdapter.deselectAll();
        isEditing = false;
        showEditButton(true);
        videoAdapter.setEditable(false);
        videoAdapter.notifyDataSetChanged();
        displayDeleteZone(false);
    }

    /**
     * 切换编辑按钮
     *
     * @param canEdit false: cancel true: edit
     */
    private void showEditButton(boolean canEdit) {
        if (canEdit) {
            tv_edit.setText(R.string.edit);
        } else {
            tv_edit.setText(R.string.cancel);
        }
    }

    /**
     * Slides the bottom bar in or out with AnimationUtil's translate animation and sets visibility
     * to match; GONE also frees its layout space.
     */
    private void displayDeleteZone(boolean display) {
        TranslateAnimation tAnimation;
        if (display) {
            tAnimation = AnimationUtil.moveToViewLocation();
        } else {
            tAnimation = AnimationUtil.moveToViewBottom();
        }
        layoutDelete.setAnimation(tAnimation);
        int visibility = display ? View.VISIBLE : View.GONE;
        layoutDelete.setVisibility(visibility);
    }


    /**
     * Decodes the full image, falls back to the placeholder when decoding fails, and centre-crops
     * the result to 200x200.
     */
    private Bitmap getPhoto(String path) {
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.empty, null);
        }
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
        return bitmap;
    }





    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==100){
            if (AndPermission.hasPermissions(this, Permission.Group.STORAGE)){
                initList();
            }else{
                requestPermissionGroup(this,null, Permission.Group.STORAGE,100);
            }
        }
    }


    /**
     * Asks for the permission group unless it is already granted. A grant scans the folder; a
     * permanent denial offers a dialog whose confirm button opens the app settings with
     * requestType, while a denial that is not permanent shows nothing.
     */
    private void requestPermissionGroup(final Context context, final View parent,String[] permissionGroup,final int requestType){
        if (AndPermission.hasPermissions(context, permissionGroup)) {
            return;
        }
        AndPermission.with(context).runtime().permission(permissionGroup).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                // 有权限回调
                if (AndPermission.hasPermissions(context,permissionGroup)) {
                    onPermissionGroupGranted(context,parent,permissionGroup);
                }
            }
        })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(final List<String> permissions) {
                // 权限被拒绝
                // Waits 200 ms and checks again, so a grant that lands in the meantime does not
                // show the dialog.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AndPermission.hasPermissions(context, permissionGroup)) {
                            return;
                        }
                        // The dialog appears only for permissions the user has blocked from being
                        // asked again.
                        if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                            new SweetAlertDialog(context)
                                    .setTitleText(context.getResources().getString(R.string.setting_tips))
                                    .setCancelText(context.getResources().getString(R.string.cancel))
                                    .setConfirmText(context.getResources().getString(R.string.confirm))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            // The result of the settings screen comes back through
                                            // onActivityResult with this request code.
                                            AndPermission.with(context).runtime().setting().start(requestType);
                                        }
                                    })
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            // Cancelling leaves the grid unscanned, since
                                            // onPermissionDenied has an empty body.
                                            DirectMediaActivity.this.onPermissionDenied();
                                        }
                                    })
                                    .show();
                        }
                    }
                }, 200);
            }
        }).start();
    }

    /**
     * The arguments are ignored; a grant simply triggers the folder scan.
     */
    private void onPermissionGroupGranted(Context context, View parent,String[] permissionGroup){
        initList();
    }

    private void onPermissionDenied(){

    }

}
