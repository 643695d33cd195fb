/*
 * Lists the video files stored in one directory of a camera's TF card and lets the user play,
 * download, share or delete them. onCreate looks up the camera from the application's camera list
 * using the intent extras and builds a RemoteFilesListAdapter. It then asks the camera for the
 * directory listing and fills the adapter from the semicolon-separated reply. Edit mode, switched
 * by tv_mode, lets several rows be picked: checkedList keeps their names and selectList their
 * positions, the first feeding bulk deletion and the second bulk download. Deletion runs in
 * DeleteFilesAsyncTask one file at a time, and a touch-aware Handler throttles list refreshes.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.AbnormalVideoPlayBackActivity;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.VideoPlayBackActivity;
import com.obrerix.hicamera.adapter.RemoteFilesListAdapter;
import com.obrerix.hicamera.bean.VideoFileBean;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.utils.AnimationUtil;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.Pub;
import com.obrerix.hicamera.utils.StringUtils;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.obrerix.hicamera.view.ProgressDialog;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TFDirectoryVideoListActivity extends Activity implements RemoteFilesListAdapter.OnListViewItemClickListener {

    private TextView tv_name;
    private ImageView btn_exit;
    /**
     * Card directory being shown; it is passed as both path arguments of getTFVideos and to the
     * adapter, and is also the header text.
     */
    private String Path;
    private CameraList cameraList;
    private String deviceDid;
    private ICamera camera;

    private TextView tv_mode;
    private TextView tv_delete;
    private TextView tv_download;
    private ListView listview;
    private RemoteFilesListAdapter adapter;
    private RelativeLayout l_delete;

    /**
     * Set on every touch-down and cleared 500 ms later; while it is set, a refresh message is
     * dropped rather than postponed, so rows do not move under the user's finger.
     */
    private boolean disableRefresh;
    private static final int MESSAGE_ENABLE_REFRESH = 1;
    /**
     * Built without an explicit Looper, so it runs on the thread that creates the activity. It is
     * handed to the adapter in onCreate; message 666 is never sent from this class itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 666:
                    if (!disableRefresh)
                        adapter.notifyDataSetChanged();
                    break;
                case MESSAGE_ENABLE_REFRESH:
                    disableRefresh=false;
                    break;
            }
        }
    };

    /**
     * Names of the checked rows, kept in step with selectList: every check or uncheck adds or
     * removes in both lists, and every reset clears both.
     */
    private List<String> checkedList = new ArrayList<>();
    /**
     * Positions of the checked rows in the adapter's list; download reads beans by these indices,
     * so they must still match the adapter's current order.
     */
    private List<Integer> selectList = new ArrayList<>();
    private boolean bCheckedAll = false;
    private TextView tv_select_all;
    /**
     * Absolute paths of files already in the local video folder, given to the adapter; it is null
     * when that folder cannot be listed.
     */
    private List<String> localFileList= new ArrayList<>();

    /**
     * Sets up the window, finds the camera, and starts the asynchronous listing that fills the
     * adapter.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tfdirectory_video_list);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        // When a dark status-bar theme cannot be applied, a semi-transparent dark bar is used
        // instead of a white one, so light status icons stay readable.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }
        // Read before the adapter exists and passed to it right after construction.
        localFileList=getFilesAllName(Pub.getVideoPath(this));
        initView();

        CameraApplication application  = (CameraApplication)getApplication();
        // Direct mode keeps its cameras in a separate list, so the camera lookup must use the list
        // matching the current mode.
        if (CameraApplication.isDirectMode){
            cameraList =  application.getDirectModeCameraList();
        }else {
            cameraList  = application.getCameraList();
        }
        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("device_did");
            camera = cameraList.getCamera(deviceDid);
            Path=intent.getStringExtra("path");
            tv_name.setText(Path);
        }
        // With no camera for the given ID there is nothing to list, and the adapter that the click
        // handlers, onPause, onResume and onBackPressed use stays null, so the screen closes.
        if(camera!=null)
        {
            // The activity is passed as the row click listener, so taps on row widgets arrive in
            // onItemClick.
            adapter=new RemoteFilesListAdapter(this,camera,handler,Path,this);
            listview.setAdapter(adapter);
            adapter.setLocalFileList(localFileList);
            // The reply code chooses the branch: below zero shows an error toast, zero empties the
            // list, and any positive value means o holds a semicolon-separated list of file names.
            // Each branch moves its view work onto the UI thread with runOnUiThread.
            camera.getTFVideos(camera.getID(),Path,Path, new IRespondListener() {
                @Override
                public void OnResult(String s, int i, Object o) {
                    if(i<0){
                        TFDirectoryVideoListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TFDirectoryVideoListActivity.this,R.string.failed_get_files,Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                    else if(i==0){
                        TFDirectoryVideoListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.clearAll();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else {
                        // Splitting happens on the callback thread; for example "a.avi;b.avi"
                        // gives two entries and two beans, each added unchecked.
                        final String [] result=((String) o).split(";");
                        TFDirectoryVideoListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for(int j=0;j<result.length;j++){
                                    VideoFileBean videoFileBean=new VideoFileBean(result[j]);
                                    videoFileBean.setChecked(false);
                                    adapter.addVideoFileBean(videoFileBean);
                                }
                                // The download list is refreshed against the new beans before
                                // redrawing, and only then are pending downloads started.
                                adapter.refushDownloadlist();
                                adapter.notifyDataSetChanged();
                                adapter.StartDownload();
                            }
                        });

                    }
                }
            });

        }else {
            Log.i("ddd","onCreate: camera = null");
            finish();
        }

    }



    /**
     * Wires every control; the listeners read adapter and camera only when clicked, which is after
     * onCreate has assigned them.
     */
    void initView() {
        tv_name = (TextView)findViewById(R.id.tv_name);
        l_delete = (RelativeLayout) findViewById(R.id.l_delete);
        tv_select_all = (TextView)findViewById(R.id.tv_select_all);
        tv_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One button toggles between selecting and clearing every row, and its label
                // follows the new state.
                bCheckedAll = !bCheckedAll;
                if (bCheckedAll) {
                    adapter.selectAll(true);
                    checkedList.clear();
                    selectList.clear();
                    // Rebuilds both selection lists from scratch so that index i in selectList
                    // matches row i of the adapter, with no duplicates left from earlier single
                    // checks.
                    for (int i=0;i<adapter.getAllVideoBeanList().size();i++) {
                        checkedList.add(adapter.getAllVideoBeanList().get(i).getName());
                        selectList.add(i);
                    }
                } else {
                    adapter.selectAll(false);
                    checkedList.clear();
                    selectList.clear();
                }
                tv_select_all.setText(bCheckedAll?R.string.deselect_all:R.string.select_all);

            }
        });

        tv_download =  findViewById(R.id.tv_download);
        tv_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Ignores a second tap within 500 ms so the confirmation dialog is not opened
                // twice.
                if(DoubleClickUtil.isFastDoubleClick(v, 500))return;
                // An offline camera blocks the action only outside direct mode; in direct mode the
                // connection flag is not consulted.
                if( !camera.isConnected()  && !CameraApplication.isDirectMode) {
                    Toast.makeText(TFDirectoryVideoListActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With nothing checked no dialog is shown.
                if(checkedList.size()<1)return;
                final SweetAlertDialog delDialog = new SweetAlertDialog(TFDirectoryVideoListActivity.this, SweetAlertDialog.NORMAL_TYPE);
                delDialog.setContentText("");
                delDialog.setTitleText(getString(R.string.download_files));
                delDialog.setConfirmText(getString(R.string.confirm));
                delDialog.setCancelText(getString(R.string.cancel));
                delDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Each checked position is turned back into its bean and queued, and
                        // downloading starts once the whole batch is queued.
                        for(int i=0;i<selectList.size();i++){
                            adapter.addDownloadFile(adapter.getVideoFileBean(selectList.get(i)));
                        }
                        selectList.clear();
                        checkedList.clear();
                        adapter.StartDownload();
                        // changeMode toggles the adapter state; here it takes the list out of edit
                        // mode, matching the "edit" label and the hidden action bar set next.
                        adapter.changeMode();
                        tv_mode.setText(R.string.edit);
                        displayDeleteZone(false);
                        delDialog.dismiss();
                    }
                });
                delDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        delDialog.dismiss();
                    }
                });
                delDialog.show();
            }
        });

        tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if( !camera.isConnected()  && !CameraApplication.isDirectMode) {
                    Toast.makeText(TFDirectoryVideoListActivity.this, getText(R.string.device_off_line), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(checkedList.size()<1)return;

                final SweetAlertDialog delDialog = new SweetAlertDialog(TFDirectoryVideoListActivity.this, SweetAlertDialog.NORMAL_TYPE);
                delDialog.setContentText("");
                delDialog.setTitleText(getString(R.string.del_files));
                delDialog.setConfirmText(getString(R.string.delete));
                delDialog.setCancelText(getString(R.string.cancel));
                delDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                       // The confirmation dialog closes first because the delete task opens its
                       // own progress dialog.
                       delDialog.dismiss();
                        deleteSelectedFiles();
                    }
                });
                delDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        delDialog.dismiss();
                    }
                });
                delDialog.show();
            }
        });

        btn_exit = (ImageView)findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_mode = (TextView) findViewById(R.id.tv_mode);
        tv_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty list cannot enter edit mode.
                if (adapter.getAllVideoBeanList().size() < 1) return;
                // changeMode flips the state, so isEditMode is read afterwards to learn which way
                // it went; leaving edit mode also drops every selection.
                adapter.changeMode();
                if (!adapter.isEditMode()) {
                    checkedList.clear();
                    selectList.clear();
                    tv_mode.setText(R.string.edit);
                    displayDeleteZone(false);
                    tv_select_all.setText(R.string.select_all);
                    bCheckedAll = false;
                } else {
                    displayDeleteZone(true);
                    tv_mode.setText(R.string.cancel);
                }
            }
        });

        listview = (ListView) findViewById(R.id.listview);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Long press opens a menu whose entries depend on the file's state.
                final VideoFileBean videoFileBean=adapter.getVideoFileBean(position);

                String[] items;
                // Downloaded files offer delete and cancel; files queued for download offer
                // delete, cancel download and cancel; other files offer delete, download and
                // cancel. Item 0 is always delete, and the meaning of item 1 is decided by
                // menu_mode.
                int mode=3;//1.downloaded 2.downloading 3.video
                if(videoFileBean.isDownloaded()){
                    mode=1;
                    items = new String[]{
                            getString(R.string.delete),getString(R.string.cancel)
                    };
                }else {
                    if(videoFileBean.bInDownloadList()){
                        mode=2;
                        items=new String[]{getString(R.string.delete),getString(R.string.cancel_download),getString(R.string.cancel)};
                    }else {
                        mode=3;
                        items=new String[]{getString(R.string.delete),getString(R.string.download),getString(R.string.cancel)};
                    }
                }
                final int menu_mode=mode;
                AlertDialog.Builder builder = new AlertDialog.Builder(TFDirectoryVideoListActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        if(which==0){
                            if( !camera.isConnected()  && !CameraApplication.isDirectMode) {
                                Toast.makeText(TFDirectoryVideoListActivity.this, getText(R.string.device_off_line), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The row is removed only when the reply object is the Integer 0; any
                            // other reply leaves the list unchanged.
                            camera.deleteTFFile(camera.getID(), 0, 0, videoFileBean.getName(), new IRespondListener() {
                                @Override
                                public void OnResult(String s, int i, Object o) {
                                    if(o instanceof Integer) {
                                        if((Integer) o==0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.remove(videoFileBean.getName());
                                                }
                                            });
                                        }
                                    }

                                }
                            });
                        }else if(which==1){
                            // In mode 1, item 1 is the plain cancel entry, so neither branch runs
                            // and the dialog just closes.
                            if(menu_mode==2){
                                adapter.cancelDownload(position);
                            }
                            if(menu_mode==3){
                                adapter.addDownloadFile(videoFileBean);
                                adapter.StartDownload();
                            }
                        }
                    }
                });
                builder.create().show();
                return true;
            }
        });


    }

    /**
     * Copies the checked names into an array and wraps it in a one-element String[][], so the
     * task's varargs receive exactly one batch.
     */
    private void deleteSelectedFiles(){
        String[] mCheckedList=new String[checkedList.size()];
        for(int i=0;i<checkedList.size();i++){
            mCheckedList[i]=checkedList.get(i);
        }
        new DeleteFilesAsyncTask().execute(new String[][]{mCheckedList});
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch-down posts a fresh enable message without removing earlier ones; after two
        // touches 400 ms apart, refresh is re-enabled 500 ms after the first.
        if(ev.getAction()==MotionEvent.ACTION_DOWN){
            // pause list refreshes while the user is touching the screen
            disableRefresh=true;
            handler.sendEmptyMessageDelayed(MESSAGE_ENABLE_REFRESH,500);

        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns absolute paths of every entry in the folder; File.listFiles gives null when the path
     * is not a readable directory, and null is then returned instead of an empty list.
     */
    public   List<String> getFilesAllName(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) {
            Log.e("error", "空目录");
            return null;
        }
        List<String> s = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            s.add(files[i].getAbsolutePath());
        }
        return s;
    }

    /**
     * For each entry whose path does not end in "avi", adds two items: the full path, then the
     * piece StringUtils.subString takes between "_" and ".". The result therefore holds two
     * strings per kept file, and null when the folder cannot be listed.
     */
    public   List<String> getAllFilesNameExcludeTempFile(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) {
            Log.e("error", "空目录");
            return null;
        }
        List<String> s = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String filename=files[i].getAbsolutePath();
            if(!filename.endsWith("avi")){
                s.add(filename);
                s.add(StringUtils.subString(files[i].getAbsolutePath(), "_", "."));
            }

        }
        return s;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Downloads stop and the queue is saved whenever the screen leaves the foreground;
        // onResume restarts them, which also happens right after onCreate.
        adapter.stopDownloading();
        adapter.saveDownloadList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.StartDownload();
    }

    @Override
    protected void onDestroy() {
        // Closes the shared DBHelper instance when this screen is destroyed.
        DBHelper.getInstance(this).close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode and clears every selection instead of closing the
        // screen.
        if(adapter.isEditMode()){
            adapter.changeMode();
            checkedList.clear();
            selectList.clear();
            tv_mode.setText(getText(R.string.edit));
            displayDeleteZone(false);
            tv_select_all.setText(R.string.select_all);
            bCheckedAll = false;
        }else{
            super.onBackPressed();
        }

    }

    @Override
    public void onItemClick(View v, final VideoFileBean videoBean, final int position) {

        // Taps within 500 ms of the previous one on the same view are ignored.
        if(DoubleClickUtil.isFastDoubleClick(v, 500))return;

        switch (v.getId()) {

            case R.id.img_check:
                // Checking works only in edit mode; outside it the tap just redraws the list.
                if(adapter.isEditMode()){
                    videoBean.setChecked(!videoBean.getChecked());
                    adapter.notifyDataSetChanged();
                    if (videoBean.getChecked()) {
                        selectList.add(position);
                        checkedList.add(videoBean.getName());
                    } else {
                        checkedList.remove(videoBean.getName());
                        // The Integer cast makes List.remove(Object) drop the stored position
                        // value rather than the element at that index.
                        selectList.remove((Integer)position);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.img_download:
                adapter.addDownloadFile(videoBean);
                adapter.StartDownload();
                adapter.notifyDataSetChanged();
                break;
            case R.id.rl_thumbnail:
                // Playback needs the camera online unless running in direct mode.
                if(!camera.isConnected()  && !CameraApplication.isDirectMode)
                {
                    Toast.makeText(TFDirectoryVideoListActivity.this,R.string.device_off_line,Toast.LENGTH_SHORT).show();
                    return;
                }
                if(videoBean.isDownloaded())
                {
                    // Local file name: the video folder, characters 4 to 9 of the camera ID, "_",
                    // then the card name up to its first dot with "/" replaced by "_", plus
                    // ".mp4"; for example a card name "d/x.avi" becomes "..._d_x.mp4". The camera
                    // ID must be at least 10 characters long.
                    String filepath = Pub.getVideoPath(this) + "/" + camera.getID().substring(4,10) + "_" +
                            videoBean.getName().substring(0, videoBean.getName().indexOf(".")).replace("/","_") + ".mp4";
                    Intent intent = new Intent(this,VideoPlayActivity.class);
                    intent.putExtra("filePath",filepath);
                    startActivity(intent);
                }
                else
                {
                    Intent intent;
                    // Files whose end time is after their start time open in
                    // VideoPlayBackActivity, and all others in AbnormalVideoPlayBackActivity, both
                    // streaming from the card.
                    if(isNormalFile(videoBean.getName()))
                        intent = new Intent(this,VideoPlayBackActivity.class);
                    else
                        intent = new Intent(this,AbnormalVideoPlayBackActivity.class);
                    intent.putExtra("device_did",camera.getID());
                    intent.putExtra("index",videoBean.getName());
                    intent.putExtra("during",videoBean.getDuring());

                    startActivity(intent);
                }
                break;
            // Share is handled only for downloaded files; other files fall out of the switch
            // without action.
            case R.id.img_share:if(videoBean.isDownloaded()){shareDownloadedFile(videoBean);break;}
        }
    }

    /**
     * Expects names of the form "dir/file": the first 8 characters of dir are read as yyyyMMdd,
     * and the first 15 characters of file are split on "_", taking the second and third parts as
     * HHmmss start and end times. For example, with start 101500 and end 103000 the times become
     * 10:15:00 and 10:30:00, 900000 ms apart, so the result is true. Equal or reversed times give
     * false, as does a ParseException; no other exception is caught.
     */
    private boolean isNormalFile(String filename)
    {
        String[] st=filename.split("/");
        StringBuffer sDate=new StringBuffer(st[0].substring(0,8));
        sDate.insert(4,"-");
        sDate.insert(7,"-");
        String [] st_temp=st[1].substring(0,15).split("_");

        StringBuffer sStartTime=new StringBuffer(st_temp[1]);
        sStartTime.insert(2,":");
        sStartTime.insert(5,":");

        StringBuffer sEndTime=new StringBuffer(st_temp[2]);
        sEndTime.insert(2,":");
        sEndTime.insert(5,":");

        SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date startDate=format.parse(sDate+" "+sStartTime);
            Date endDate=format.parse(sDate+" "+sEndTime);
            long during = endDate.getTime()-startDate.getTime();
            if(during>0) return true;
            else return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Builds the same local .mp4 path as playback and hands it to the system share sheet through a
     * content URI from FileUtil.
     */
    private void shareDownloadedFile(VideoFileBean videoFileBean) {
        if(!videoFileBean.isDownloaded()) return;
        String path = Pub.getVideoPath(this) + "/" + camera.getID().substring(4,10) + "_" +
                videoFileBean.getName().substring(0, videoFileBean.getName().indexOf(".")).replace("/","_") + ".mp4";
        Share2.Builder builder  = new Share2.Builder(this);
        builder.setContentType("video/*");
        Uri uri = FileUtil.getFileUri(this,"video/*",new File(path));
        builder.setShareFileUri(uri);
        builder.setTitle(getResources().getString(R.string.share));

        Share2 share2  = builder.build();
        share2.shareBySystem();
    }

    /**
     * Slides the bottom action bar in or out, then sets its visibility to match.
     */
    private void displayDeleteZone(boolean display){
        TranslateAnimation ta =  display?AnimationUtil.moveToViewLocation():AnimationUtil. moveToViewBottom();
        l_delete.setAnimation(ta);
        l_delete.setVisibility(display? View.VISIBLE:View.GONE);
    }


   /**
    * Deletes the given card files one after another, reporting each reply code and name as
    * progress so rows vanish as they succeed.
    */
   class  DeleteFilesAsyncTask extends AsyncTask<String[],String,Void>{

        private ProgressDialog deleteProgressDialog;
        private int totalFileNumber;
        private int successFileNumber;
        private int failedFileNumber;
        private ArrayList<String> filePathList;
        private boolean isDeleting;

       @Override
       protected void onPreExecute() {
            // Runs on the UI thread before the work starts and shows a progress dialog at 0 that
            // the user cannot dismiss.
            filePathList = new ArrayList<>();
            isDeleting = false;
           if(deleteProgressDialog!=null&&deleteProgressDialog.isVisible()){
               deleteProgressDialog.dismiss();
               deleteProgressDialog=null;
           }
           deleteProgressDialog=new ProgressDialog();

           deleteProgressDialog.setCancelable(false);
           Bundle bundle = new Bundle();
           bundle.putString("dialog_title", "正在删除");
           bundle.putInt("dialog_progress",0);
           deleteProgressDialog.setArguments(bundle);
           deleteProgressDialog.show(getFragmentManager(), "Delete");
       }

       @Override
       protected Void doInBackground(String[]... strings) {
           // Flattens all passed arrays into one list; the caller passes a single batch.
           for (String[] filesListItem : strings) {
               filePathList.addAll(Arrays.asList(filesListItem));
           }
           totalFileNumber = filePathList.size();
           failedFileNumber = 0;
           successFileNumber = 0;
           final Iterator<String> filePathListIterator = filePathList.iterator();
           while (filePathListIterator.hasNext()) {
               // isDeleting is raised before each request and lowered by its callback, and the 200
               // ms polling below holds the loop until then, so only one delete is outstanding at
               // a time and the iterator is advanced only after the previous entry was removed.
               isDeleting = true;
                final String finalCurrentDeleteFile = filePathListIterator.next();
                camera.deleteTFFile(camera.getID(), 0, 0, finalCurrentDeleteFile, new IRespondListener() {
                    @Override
                    public void OnResult(String s, int i, Object o) {
                        int deleteResult = (int) o;
                        filePathListIterator.remove();
                        if (deleteResult == 0){
                            successFileNumber++;
                        }else{
                            failedFileNumber++;
                        }
                        // Passes the reply code as a string and the file name, so onProgressUpdate
                        // knows which row to remove.
                        publishProgress(String.valueOf(deleteResult),finalCurrentDeleteFile);

                        isDeleting = false;
                    }
                });

                // wait for the camera to answer before deleting the next file
                while (isDeleting) {
                    SystemClock.sleep(200);
                }
            }
           return null;
       }

       @Override
       protected void onProgressUpdate(String... values) {
           // Percentage of finished files in either outcome, truncated; for example 3 finished of
           // 8 gives 37. totalFileNumber is above zero because deletion starts only with at least
           // one checked name.
           int progress = (int) (((float)(successFileNumber+failedFileNumber)) * 100/totalFileNumber);
           deleteProgressDialog.setCurrentProgress(progress);
           // Only successful deletions remove the row; failed files stay listed.
           if (Integer.valueOf(values[0]) == 0){
               adapter.remove(values[1]);
           }
           Log.d("OnEVCommand", "onProgressUpdate: "+totalFileNumber+"  "+failedFileNumber+"  "+successFileNumber
                   +"  progress "+progress);
       }

       @Override
       protected void onPostExecute(Void aVoid) {
           Log.d("OnEVCommand", "onPostExecute: "+totalFileNumber+"  "+failedFileNumber+"  "+successFileNumber);
           StringBuilder sb=new StringBuilder();
           // The summary adds the failure count only when something failed, for example
           // "<completed text>2 <failed text>".
           sb.append(getString(R.string.deletion_completed));
           if (failedFileNumber !=0){
               sb.append(failedFileNumber);
               sb.append(" ");
               sb.append(getString(R.string.result_failed));
           }
           deleteProgressDialog.setProgressTitle(sb.toString());
           // The summary stays visible for one second, then the dialog closes and the screen
           // leaves edit mode with both selection lists cleared.
           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   deleteProgressDialog.dismiss();
                   checkedList.clear();
                   selectList.clear();
                   adapter.changeMode();
                   tv_mode.setText(R.string.edit);
                   displayDeleteZone(false);
               }
           }, 1000);
       }
   }

}
