/*
 * Lists the directories on a camera's SD card in a grid and opens a tapped one in
 * TFDirectoryVideoListActivity. In edit mode it lets the user check directories and delete them on
 * the device. The camera is found by the "device_did" extra in the direct-mode or normal camera
 * list, chosen by CameraApplication.isDirectMode. The adapter holds the items and the edit flag,
 * while checkedList holds the checked paths and bCheckedAll the select-all toggle; the Edit,
 * select-all, item-tap, Back and delete handlers update them together. DeleteFilesAsyncTask
 * deletes one file at a time and then returns the screen to normal mode.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.adapter.TFDirectoryGridAdapter;
import com.obrerix.hicamera.bean.DirectoryBean;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.obrerix.hicamera.view.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TFDirectoryListActivity extends Activity {

    private TextView tv_devicename;
    private GridView gridview;
    /**
     * Paths of checked directories, kept in step with the adapter's checked flags. It feeds
     * deleteSelectedFiles and is cleared whenever edit mode ends.
     */
    private List<String> checkedList = new ArrayList<>();
    /**
     * The select-all toggle decides the tv_select_all label and whether the next click checks or
     * unchecks every item.
     */
    private boolean bCheckedAll = false;
    private RelativeLayout l_delete;
    private TextView tv_edit, tv_select_all, tv_delete;
    private CameraList cameraList;
    private ICamera camera;
    private String deviceDid;
    private ImageView btn_back;
    private TFDirectoryGridAdapter gridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tfdirectory_list);

        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        // If dark status bar text can't be set, a translucent dark bar (0x55000000) is used
        // instead of white.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }

        initView();

        CameraApplication cameraApplication = (CameraApplication) getApplication();
        // The static isDirectMode flag decides which list the device id is looked up in.
        if (CameraApplication.isDirectMode) {
            cameraList = cameraApplication.getDirectModeCameraList();
        } else {
            cameraList = cameraApplication.getCameraList();
        }

        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("device_did");
            // A missing extra or an unknown id leaves camera null, and the screen then closes
            // below.
            camera = cameraList.getCamera(deviceDid);
        }

        // The grid and the directory request are set up only when the device id is found in the
        // selected camera list. Without them (Back and Edit use the grid) the screen closes.
        if (camera != null) {
            // This must run before getVideoDirectory, because its callback writes into
            // gridAdapter.
            initGridView();

            // Names starting with "JOY" show only characters 4 to 9. For example, "JOY_123456abcd"
            // shows "123456". A shorter name shows whole.
            if (camera.getName().startsWith("JOY") && camera.getName().length() >= 10) {
                tv_devicename.setText(camera.getName().substring(4, 10));
            }else {
                tv_devicename.setText(camera.getName());
            }

            // This result may arrive several times. A negative type is an error, 0 clears the
            // grid, and a positive type carries a ";"-separated directory list that is appended.
            // The grid's data changes on the UI thread, with its notifyDataSetChanged.
            camera.getVideoDirectory(camera.getID(), new IRespondListener() {
                @Override
                public void OnResult(String nDid, int nEventType, Object Param) {
                    if (nEventType < 0){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TFDirectoryListActivity.this, "获取SD卡文件失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (nEventType == 0){
                                gridAdapter.clearAll();
                            }else {
                                // For example, Param "0101;0102" adds two unchecked items. split
                                // drops trailing empty parts, so "0101;" adds only one.
                                String[] directoryList = ((String)Param).split(";");
                                for (String directory : directoryList){
                                    DirectoryBean directoryBean = new DirectoryBean(directory, false);
                                    gridAdapter.add(directoryBean);
                                }
                            }
                            gridAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        } else {
            finish();
        }
    }

    private void initView() {
        tv_devicename = (TextView) findViewById(R.id.tv_devicename);
        l_delete = (RelativeLayout) findViewById(R.id.l_delete);
        // The delete bar is shown only while the adapter is in edit mode.
        l_delete.setVisibility(View.GONE);

        // 编辑按钮事件
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode can't be entered while the grid is empty.
                if (gridAdapter.getDirectoryBeanList().size() < 1){
                    return;
                }

                // changeMode toggles the adapter's edit flag, so the branch below reads the new
                // state. Leaving edit mode resets checkedList, the labels and the select-all
                // toggle.
                gridAdapter.changeMode();

                if (!gridAdapter.isEditMode()) {
                    checkedList.clear();
                    tv_edit.setText(R.string.edit);
                    l_delete.setVisibility(View.GONE);
                    tv_select_all.setText(R.string.select_all);
                    bCheckedAll = false;
                } else {
                    l_delete.setVisibility(View.VISIBLE);
                    tv_edit.setText(R.string.cancel);
                }
            }
        });

        tv_select_all = (TextView) findViewById(R.id.tv_select_all);
        tv_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all rebuilds checkedList from every adapter item instead of adding to it,
                // so paths already checked by hand are not listed twice.
                bCheckedAll = !bCheckedAll;
                if (bCheckedAll) {
                    gridAdapter.selectAll(true);
                    checkedList.clear();
                    for (int i = 0; i < gridAdapter.getDirectoryBeanList().size(); i++) {
                        checkedList.add(gridAdapter.getDirectoryBeanList().get(i).getPath());
                    }
                } else {
                    gridAdapter.selectAll(false);
                    checkedList.clear();
                }
                tv_select_all.setText(bCheckedAll ? R.string.deselect_all : R.string.select_all);
            }
        });

        // 删除按钮事件
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion needs a connected camera unless direct mode is on, which skips this
                // check.
                if (!camera.isConnected() && !CameraApplication.isDirectMode){
                    Toast.makeText(TFDirectoryListActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }

                // With nothing checked, no confirmation dialog is shown.
                if (checkedList.size() < 1) {
                    return;
                }

                SweetAlertDialog delDialog = new SweetAlertDialog(TFDirectoryListActivity.this, SweetAlertDialog.NORMAL_TYPE);
                delDialog.setContentText("");
                delDialog.setTitleText(getString(R.string.del_files));
                delDialog.setConfirmText(getString(R.string.delete));
                delDialog.setCancelText(getString(R.string.cancel));
                delDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // The confirmation closes before the task shows its own progress dialog.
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

        // 返回事件
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initGridView() {
        gridview = (GridView) findViewById(R.id.gridview);

        gridAdapter = new TFDirectoryGridAdapter(this, camera);
        gridview.setAdapter(gridAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String picPath = gridAdapter.getDirectory(position).getPath();
                if (gridAdapter.isEditMode()) {
                    // In edit mode a tap flips the item's checked flag and then adds or removes
                    // its path, so checkedList stays matched to the flags.
                    gridAdapter.getDirectory(position).setChecked(!gridAdapter.getDirectory(position).isChecked());
                    gridAdapter.notifyDataSetChanged();
                    if (gridAdapter.getDirectory(position).isChecked()) {
                        checkedList.add(gridAdapter.getDirectory(position).getPath());
                    }else {
                        checkedList.remove(gridAdapter.getDirectory(position).getPath());
                    }
                }else {
                    // A tap that DoubleClickUtil reports as a fast double click, with 500 passed,
                    // opens nothing.
                    if (DoubleClickUtil.isFastDoubleClick(view, 500) ) {
                        return;
                    }

                    if (!camera.isConnected() && !CameraApplication.isDirectMode){
                        Toast.makeText(TFDirectoryListActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The next screen gets the device id and the tapped directory's path.
                    Intent intent = new Intent(TFDirectoryListActivity.this, TFDirectoryVideoListActivity.class);
                    intent.putExtra("device_did", camera.getID());
                    intent.putExtra("path", picPath);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back only leaves edit mode, resetting the same state as the Edit button.
        // Otherwise the activity closes.
        if (gridAdapter.isEditMode()) {
            gridAdapter.changeMode();
            checkedList.clear();
            tv_edit.setText(getText(R.string.edit));
            l_delete.setVisibility(View.GONE);
            tv_select_all.setText(getResources().getString(R.string.select_all));

            bCheckedAll = false;

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        DBHelper.getInstance(this).close();
        super.onDestroy();
    }

    /**
     * 删除选中文件
     * */
    private void deleteSelectedFiles() {

        // The list is copied into an array, the task's parameter type. checkedList itself is
        // cleared only after the task finishes.
        String[] deleteStrings = new String[checkedList.size()];
        for (int i = 0; i < checkedList.size(); i++) {
            deleteStrings[i] = checkedList.get(i);
        }

        new DeleteFilesAsyncTask().execute(deleteStrings);
    }

    /**
     * onPreExecute shows a progress dialog, doInBackground deletes the files one by one, and
     * onProgressUpdate moves the progress and removes deleted items from the grid. onPostExecute
     * shows the result and then leaves edit mode.
     */
    class DeleteFilesAsyncTask extends AsyncTask<String[], String, Void> {

        private ArrayList<String> filePathList;
        private ProgressDialog deleteProgressDialog;
        private int successFileNumber;
        private int failedFileNumber;
        private int totalFileNumber;
        /**
         * Set before each delete request and cleared by its callback. It is volatile so that a
         * write from the callback's thread is seen by the polling loop.
         */
        private volatile boolean isDeleting;

        @Override
        protected void onPreExecute() {
            filePathList = new ArrayList<>();
            isDeleting = false;

            // 保证progressDialog只有一个实例
            if (deleteProgressDialog != null) {
                if (deleteProgressDialog.isVisible()) {
                    deleteProgressDialog.dismiss();
                    deleteProgressDialog = null;
                }
            }
            deleteProgressDialog = new ProgressDialog();
            // The dialog can't be cancelled, so it stays up while the loop runs.
            deleteProgressDialog.setCancelable(false);
            // 设置ProgressDialog 标题
            Bundle args = new Bundle();
            args.putString("dialog_title", "正在删除");
            args.putInt("dialog_progress", 0);
            deleteProgressDialog.setArguments(args);
            deleteProgressDialog.show(getFragmentManager(), "Delete");
        }

        @Override
        protected Void doInBackground(String[]... deleteExt) {
            // deleteSelectedFiles passes one array, so deleteExt holds a single String[]. The loop
            // still flattens any number of arrays into filePathList.
            for (String[] part : deleteExt) {
                filePathList.addAll(Arrays.asList(part));
            }

            // The counters are reset before any request is sent, so callbacks only count files
            // from this run.
            totalFileNumber = filePathList.size();
            failedFileNumber = 0;
            successFileNumber = 0;

            for (Iterator<String> filePathListIterator = filePathList.iterator(); filePathListIterator.hasNext(); ) {
                isDeleting = true;
                final String finalCurrentDeleteFile = filePathListIterator.next();

                // One request is sent per path. Its listener removes the path from the list and
                // counts a success (Param 0) or a failure. It then sends the result code and the
                // path to onProgressUpdate.
                camera.deleteTFFile(camera.getID(), 0, 1, finalCurrentDeleteFile, new IRespondListener() {
                    @Override
                    public void OnResult(String nDid, int nEventType, Object Param) {
                        int retCode = (int) Param;
                        filePathListIterator.remove();
                        if (retCode == 0) {
                            successFileNumber++;
                        } else {
                            failedFileNumber++;
                        }
                        publishProgress(String.valueOf(retCode), finalCurrentDeleteFile);
                        isDeleting = false;
                    }
                });

                // Polls every 200 ms until the callback clears isDeleting, so the next request is
                // sent only after the previous result.
                while (isDeleting) {
                    SystemClock.sleep(200);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Share of results received so far. For example, 3 of 4 files gives 3 * 100.0 / 4 =
            // 75.
            int progress = (int) ((successFileNumber + failedFileNumber) * 100.0f / totalFileNumber);
            deleteProgressDialog.setCurrentProgress(progress);
            int retCode = Integer.valueOf(values[0]);
            // Only deleted paths leave the grid; paths whose deletion failed stay visible.
            if (retCode == 0) {
                gridAdapter.remove(values[1]);
            }
            Log.d("OnEVCommand", "onProgressUpdate: " + totalFileNumber + "  " + failedFileNumber + "  " + successFileNumber + "  progress " + progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("OnEVCommand", "onPostExecute: " + totalFileNumber + "  " + failedFileNumber + "  " + successFileNumber);
            StringBuilder postExecuteStringBuilder = new StringBuilder();
            postExecuteStringBuilder.append(getResources().getString(R.string.deletion_completed));
            // For example, with 2 failures the title is the deletion_completed text, then "2 ",
            // then the result_failed text.
            if (failedFileNumber != 0) {
                postExecuteStringBuilder.append(failedFileNumber);
                postExecuteStringBuilder.append(" ");
                postExecuteStringBuilder.append(getResources().getString(R.string.result_failed));
            }
            deleteProgressDialog.setProgressTitle(postExecuteStringBuilder.toString());
            // The result stays visible for 1000 ms. Then the dialog closes and the screen returns
            // to normal mode with the selection cleared.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteProgressDialog.dismiss();

                    checkedList.clear();
                    gridAdapter.changeMode();
                    tv_edit.setText(getResources().getString(R.string.edit));
                    l_delete.setVisibility(View.GONE);
                    tv_select_all.setText(getResources().getString(R.string.select_all));
                    bCheckedAll = false;
                }
            }, 1000);

        }
    }

}
