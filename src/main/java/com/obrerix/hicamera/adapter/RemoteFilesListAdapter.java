/*
 * Shows a camera's remote recordings from one directory as list rows and runs a download queue
 * that fetches them one at a time. Each row takes its times from the file name and its thumbnail
 * from a matching path in the local file list, and its buttons report clicks to an
 * OnListViewItemClickListener. The constructor restores the queue, waitDownloadFileInfoList, from
 * FileDownloadInfoTable. refushDownloadlist copies stored sizes and states onto the list beans;
 * queue entries and list beans are matched by name and may be different objects. StartDownload
 * asks ICamera for the queue head, converts the finished avi to mp4 with JH_HiSi, then starts the
 * next entry, sending message 666 to the given Handler on progress and results.
 */
package com.obrerix.hicamera.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.FileDownloadInfoTable;
import com.fendavex.listener.IDownloadListener;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.bean.VideoFileBean;
import com.obrerix.hicamera.utils.Pub;
import com.obrerix.jh_HiSi_Lib.JH_HiSi;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rows are the beans in list. StartDownload starts nothing while the adapter-wide isDownloading
 * flag is set, and the running transfer's queue entry and list bean are held in the two
 * currentDownloadVideoBean fields.
 */
public class RemoteFilesListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Rows in the order getView indexes them; addVideoFileBean keeps them sorted by name,
     * descending.
     */
    private ArrayList<VideoFileBean> list;
    /**
     * When true, each row shows a checkbox; changeMode toggles it and clears every check when
     * leaving edit mode.
     */
    private boolean bEditMode = false;
    private LayoutInflater inflater;
    /**
     * Holder of the row getView bound last; it is reassigned on each getView call, not kept per
     * row.
     */
    private ViewHolder holder;
    private OnListViewItemClickListener listener;
    private ICamera camera;
    /**
     * Per-camera, per-directory store of download rows, read by initDownloadList and
     * refushDownloadlist and written by saveDownloadList and OnResult.
     */
    private FileDownloadInfoTable mFileDownloadInfoTable;

    /**
     * Orders beans lexicographically by name with String.compareTo; addVideoFileBean reverses the
     * result.
     */
    private class FileComparator implements Comparator<VideoFileBean> {
        @Override
        public int compare(VideoFileBean lhs, VideoFileBean rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    private class ViewHolder {
        ImageView video_img;
        TextView video_name;
        TextView video_time;
        TextView video_size;
        ImageView img_check;
        ImageView img_download;
        ImageView img_share;
        RelativeLayout rl_thumbNail;
        TextView tv_progress;
        ProgressBar progressBar;
        ImageView img_downloading;
    }

    /**
     * The handler receives message 666 on progress and results and runs each follow-up
     * StartDownload; dirRelativePath, together with the camera ID, keys every table read and
     * write.
     */
    public RemoteFilesListAdapter(Context context, ICamera camera, Handler handler, String dirRelativePath, OnListViewItemClickListener listener) {
        this.context = context;
        this.camera = camera;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.handler = handler;
        this.dirRelativePath = dirRelativePath;
        // Both lists must exist before initDownloadList runs, because it appends restored entries
        // to the queue.
        list = new ArrayList<>();
        waitDownloadFileInfoList = new ArrayList<>();
        mFileDownloadInfoTable = DBHelper.getInstance(context).getFileDownloadInfoTable();
        // Restores the queue now, so it already holds the stored entries before any StartDownload.
        initDownloadList(context);
    }

    /**
     * Rebuilds the queue from the table. The one stored running download, if any, becomes the head
     * with its saved byte counts, followed by each waiting file with zero sizes.
     */
    private void initDownloadList(Context context) {
        VideoFileBean downloadingFile = null;
        Map<String, String> downloadinfo = mFileDownloadInfoTable.getDownloadingFileInfo(camera.getID(), dirRelativePath);
        if (!downloadinfo.isEmpty()) {
            downloadingFile = new VideoFileBean();
            downloadingFile.setName(downloadinfo.get("file_name"));
            downloadingFile.setDownloading(true);
            downloadingFile.setbInDownloadList(true);
            downloadingFile.setIsDownloaded(false);
            // The stored sizes must be decimal integer strings, or Integer.valueOf throws
            // NumberFormatException and construction fails.
            int totalSize = Integer.valueOf(downloadinfo.get("total_size"));
            int downloadedSize = Integer.valueOf(downloadinfo.get("downloaded_size"));
            downloadingFile.setTotalSize(totalSize);
            downloadingFile.setDownloadedSize(downloadedSize);
            // Float percent, truncated: 300 of 1200 bytes gives 25. A stored total of 0 with 0
            // downloaded gives NaN, which the cast turns into 0.
            int progress = (int) ((downloadedSize * 100.0f) / totalSize);
            downloadingFile.setProgress(progress);
        }
        List<String> waitDownloadFiles = mFileDownloadInfoTable.getWaitDownloadFiles(camera.getID(), dirRelativePath);
        // Added first because StartDownload always takes index 0, so the interrupted file resumes
        // before the waiting ones.
        if (downloadingFile != null) {
            waitDownloadFileInfoList.add(downloadingFile);
        }
        if (waitDownloadFiles.size() == 0)
            return;
        for (String filename : waitDownloadFiles) {
            VideoFileBean videoFileBean = new VideoFileBean();
            videoFileBean.setName(filename);
            videoFileBean.setTotalSize(0);
            videoFileBean.setDownloadedSize(0);
            videoFileBean.setbInDownloadList(true);
            videoFileBean.setDownloading(false);
            videoFileBean.setIsDownloaded(false);
            waitDownloadFileInfoList.add(videoFileBean);
        }
    }

    @Override
    public int getCount() {
        // Rows map one-to-one to list.
        return list.size();
    }

    /**
     * Returns the boxed position, not the bean; callers wanting the bean use getVideoFileBean.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row: thumbnail, times parsed from the name, size text, edit checkbox, download
     * state and click forwarding.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // views are looked up once.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_remote_files_list, null);
            holder = new ViewHolder();
            holder.video_img = (ImageView) convertView.findViewById(R.id.img);
            holder.video_name = (TextView) convertView.findViewById(R.id.video_name);
            holder.video_time = (TextView) convertView.findViewById(R.id.video_time);
            holder.video_size = (TextView) convertView.findViewById(R.id.video_size);
            holder.img_check = (ImageView) convertView.findViewById(R.id.img_check);
            holder.img_download = (ImageView) convertView.findViewById(R.id.img_download);
            holder.img_share = (ImageView) convertView.findViewById(R.id.img_share);
            holder.rl_thumbNail = (RelativeLayout) convertView.findViewById(R.id.rl_thumbnail);
            holder.tv_progress = (TextView) convertView.findViewById(R.id.tv_progress);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.img_downloading = (ImageView) convertView.findViewById(R.id.img_downloading);
            convertView.setTag(holder);
        } else {
            // A recycled row gets back the holder stored in its tag when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        final VideoFileBean videoFileBean = list.get(position);
        // Only a downloaded file has a local copy. Its path is looked up in localFileList, and a
        // miss shows the default image.
        if (videoFileBean.isDownloaded()) {
            String fileAbsolutePath = getFileAbsolutePath(videoFileBean.getName());
            if (fileAbsolutePath == null)
                holder.video_img.setImageResource(R.mipmap.default_img);
            else {
                File imgFile = new File(fileAbsolutePath);
                // Glide loads the local file into the thumbnail and shows the default image until
                // it is ready.
                Glide.with(context)
                        .load(imgFile)
                        .placeholder(R.mipmap.default_img)
                        .into(holder.video_img);
            }
        } else {
            holder.video_img.setImageResource(R.mipmap.default_img);
        }
        // The name needs at least three parts split on '_': eight leading date digits yyyyMMdd,
        // then begin and end times as HHmmss. Fewer parts or shorter pieces throw from the array
        // index or substring.
        String[] splitFilename = videoFileBean.getName().split("_");
        //yyyyMMdd
        String videoDate = splitFilename[0].substring(0, 8);
        // Inserting '-' at 4 and then at 7 (the first insert shifts the text by one) turns
        // yyyyMMdd into yyyy-MM-dd.
        StringBuffer sbDate = new StringBuffer(videoDate).insert(4, "-").insert(7, "-");
        //HHmmss
        StringBuffer sbBegin = new StringBuffer(splitFilename[1]).insert(2, ":").insert(5, ":");
        // The row title is the begin time. Inserting ':' at 2 and then 5 turns 103015 into
        // 10:30:15.
        holder.video_name.setText(sbBegin);
        StringBuffer sbEnd = new StringBuffer(splitFilename[2]).insert(2, ":").insert(5, ":");

        // Both times are parsed on the same date in the default time zone, so their difference is
        // the clip length when it stays within one day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date begin = simpleDateFormat.parse(new StringBuffer().append(sbDate).append(" ").append(sbBegin).toString());
            Date end = simpleDateFormat.parse(new StringBuffer().append(sbDate).append(" ").append(sbEnd).toString());
            long during = end.getTime() - begin.getTime();
            String time = null;
            // Same-day clip: begin 10:00:00 and end 10:05:30 give 330000 ms, shown as 0:5:30 with
            // no zero padding. Hours wrap at 24.
            if (during >= 0) {
                // Calculate difference in seconds
                long diffSeconds = during / 1000 % 60;
                // Calculate difference in minutes
                long diffinutes = during / (60 * 1000) % 60;
                // Calculate difference in hours
                long diffHours = during / (60 * 60 * 1000) % 24;
                time = diffHours + ":" + diffinutes + ":" + diffSeconds;
                videoFileBean.setDuring(during);
            } else {
                // An end earlier than the begin is read as running past midnight: the span from
                // begin to 23:59:59 plus the span from 00:00:00 to end. Begin 23:59:00 and end
                // 00:01:30 give 59000 + 90000 = 149000 ms, shown as 0:2:29.
                String theday_end = simpleDateFormat.format(simpleDateFormat.parse(new StringBuffer().append(sbDate).append(" ").append("23:59:59").toString()));
                Date dayEnd = simpleDateFormat.parse(theday_end);
                long beforeMidnight = dayEnd.getTime() - begin.getTime();

                String theday_start = simpleDateFormat.format(simpleDateFormat.parse(new StringBuffer().append(sbDate).append(" ").append("00:00:00").toString()));
                Date dayStart = simpleDateFormat.parse(theday_start);
                long afterMidnight = end.getTime() - dayStart.getTime();
                long allTimes = beforeMidnight + afterMidnight;
                // Calculate difference in seconds
                long diffSeconds = allTimes / 1000 % 60;
                // Calculate difference in minutes
                long diffinutes = allTimes / (60 * 1000) % 60;
                // Calculate difference in hours
                long diffHours = allTimes / (60 * 60 * 1000) % 24;
                videoFileBean.setDuring(allTimes);
                time = diffHours + ":" + diffinutes + ":" + diffSeconds;
            }
            holder.video_time.setText(time);
        } catch (ParseException e) {
            // An unparsable name leaves the time text empty and the bean's stored length
            // unchanged.
            e.printStackTrace();
            holder.video_time.setText("");
        }

        // The checkbox image follows the bean's checked flag only in edit mode; outside it, the
        // box takes no space.
        if (bEditMode) {
            holder.img_check.setVisibility(View.VISIBLE);
            if (videoFileBean.getChecked()) {
                holder.img_check.setImageResource(R.mipmap.checkbox_checked_1);
            } else {
                holder.img_check.setImageResource(R.mipmap.police_noselected);
            }
        } else {
            holder.img_check.setVisibility(View.GONE);
        }
        //show size
        int totalSize = videoFileBean.getTotalSize();
        int downloadedSize = videoFileBean.getDownloadedSize();
        String downloadingSize = "";
        // No text while the total is unknown (0). The full size shows when nothing or everything
        // is downloaded. Otherwise it shows downloaded/total, for example 524288 of 1048576 bytes
        // gives 512.0K/1024.0K.
        if (totalSize > 0) {
            if (downloadedSize == 0) {
                downloadingSize = bytes2kb(totalSize);
            } else if (downloadedSize == totalSize) {
                downloadingSize = bytes2kb(totalSize);
            } else
                downloadingSize = bytes2kb(downloadedSize) + "/" + bytes2kb(totalSize);
        }
        holder.video_size.setText(downloadingSize);

        //show download or play
        if (videoFileBean.bInDownloadList()) {
            // Queued or running rows show progress in place of the download and share buttons.
            holder.tv_progress.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.img_download.setVisibility(View.GONE);
            holder.img_share.setVisibility(View.GONE);
            holder.img_downloading.setVisibility(View.GONE);
            // The running row shows its percent and starts the background animation, if the
            // background is Animatable and not already running.
            if (videoFileBean.isDownloading()) {
                holder.tv_progress.setText(videoFileBean.getProgress() + "%");
                holder.progressBar.setProgress(videoFileBean.getProgress());
                holder.img_downloading.setVisibility(View.VISIBLE);
                Drawable background = holder.img_downloading.getBackground();
                if (background instanceof Animatable) {
                    Animatable animatable = (Animatable) background;
                    if (!animatable.isRunning()) {
                        animatable.start();
                    }
                }
            } else if (videoFileBean.getProgress() == 100) {
                // A finished file still flagged as queued keeps a full bar.
                holder.tv_progress.setText("100%");
                holder.progressBar.setProgress(100);
                holder.img_downloading.setVisibility(View.GONE);
            } else if (videoFileBean.getProgress() == 0) {
                // isDownloading is adapter-wide: a waiting row shows 0% only while some transfer
                // runs, and otherwise hides its progress.
                if (isDownloading) {
                    holder.tv_progress.setText("0%");
                    holder.progressBar.setProgress(0);
                } else {
                    holder.tv_progress.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            } else {
                // A queued row with partial progress that isn't running shows no progress.
                holder.tv_progress.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            }
        } else {
            // Outside the queue, a downloaded row offers share with a full bar, and any other row
            // offers download.
            if (videoFileBean.isDownloaded()) {
                holder.tv_progress.setText("100%");
                holder.tv_progress.setVisibility(View.VISIBLE);
                holder.img_download.setVisibility(View.GONE);
                holder.img_share.setVisibility(View.VISIBLE);
                holder.img_downloading.setVisibility(View.GONE);
                holder.progressBar.setProgress(100);
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.tv_progress.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.img_download.setVisibility(View.VISIBLE);
                holder.img_share.setVisibility(View.GONE);
                holder.img_downloading.setVisibility(View.GONE);
            }
        }

        // Each of the four clickable views passes itself, the bean and the position to the
        // listener, which tells them apart by the view.
        holder.img_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.img_check, videoFileBean, position);
                }
            }
        });
        holder.img_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.img_download, videoFileBean, position);
                }
            }
        });
        holder.img_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.img_share, videoFileBean, position);
                }
            }
        });
        holder.rl_thumbNail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.rl_thumbNail, videoFileBean, position);
                }
            }
        });
        return convertView;
    }

    /**
     * Receives the clicked view (checkbox, download, share or thumbnail area) with that row's bean
     * and position.
     */
    public interface OnListViewItemClickListener {
        void onItemClick(View view, VideoFileBean videoFileBean, int position);
    }

    /**
     * Leaving edit mode unchecks every bean, so the next edit session starts with nothing
     * selected.
     */
    public void changeMode() {
        bEditMode = !bEditMode;
        if (!bEditMode) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setChecked(false);
            }
        }
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return bEditMode;
    }

    /**
     * Sets every bean's check to the given value and redraws.
     */
    public void selectAll(boolean isChecked) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setChecked(isChecked);
        }
        notifyDataSetChanged();
    }

    /**
     * Each add re-sorts the whole list by name, ascending, and reverses it, giving descending
     * names. It doesn't call notifyDataSetChanged.
     */
    public void addVideoFileBean(VideoFileBean videoFileBean) {
        list.add(videoFileBean);
        Collections.sort(list, new FileComparator());
        Collections.reverse(list);
    }

    /**
     * The position must lie from 0 to getCount()-1, or ArrayList.get throws.
     */
    public VideoFileBean getVideoFileBean(int position) {
        return list.get(position);
    }

    public ArrayList<VideoFileBean> getAllVideoBeanList() {
        // Returns the adapter's own list, so a caller's changes change the rows.
        return list;
    }

    /**
     * Removes the first bean with this name, first cancelling its download if it is queued or
     * running. Later beans with the same name stay.
     */
    public void remove(@NonNull String fileNmae) {
        Iterator<VideoFileBean> iterator = list.iterator();
        while (iterator.hasNext()) {
            VideoFileBean next = iterator.next();
            if (TextUtils.equals(fileNmae, next.getName())) {
                if (next.isDownloading() || next.bInDownloadList()) {
                    cancelDownload(fileNmae);
                }
                iterator.remove();
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * localFileList is null until this is called. getView for a downloaded bean,
     * refushDownloadlist and a successful OnResult all read it. It is kept by reference, and
     * OnResult appends converted paths to it.
     */
    public void setLocalFileList(List<String> localFileList) {
        this.localFileList = localFileList;
    }

    public void clearAll() {
        // Empties the rows without redrawing and without touching the queue.
        list.clear();
    }

    /**
     * Set by StartDownload and cleared when a transfer ends, fails or is stopped. It guards
     * StartDownload and decides whether waiting rows show 0%.
     */
    private boolean isDownloading = false;
    /**
     * Queue entry of the running transfer: index 0 of the queue when it was started.
     */
    private VideoFileBean currentDownloadVideoBean_downloadList;
    /**
     * List bean matched by name to the running entry. It may be the same object as the queue entry
     * or a separate one restored from the table, so both get every update.
     */
    private VideoFileBean currentDownloadVideoBean_list;
    /**
     * Download queue in order; its head is the file StartDownload runs.
     */
    private List<VideoFileBean> waitDownloadFileInfoList;
    private Handler handler;
    private String dirRelativePath;
    private List<String> localFileList;

    /**
     * Queues a name only once. The given bean and the list bean of that name, if any, are marked
     * queued. Nothing starts and nothing is redrawn; StartDownload does that.
     */
    public void addDownloadFile(@NonNull VideoFileBean videoFileBean) {
        String filename = videoFileBean.getName();
        for (VideoFileBean fileBean : waitDownloadFileInfoList) {
            String fileBeanName = fileBean.getName();
            if (TextUtils.equals(fileBeanName, filename)) {
                return;
            }
        }
        videoFileBean.setbInDownloadList(true);
        videoFileBean.setIsDownloaded(false);
        videoFileBean.setDownloading(false);
        waitDownloadFileInfoList.add(videoFileBean);
        for (VideoFileBean fileBean : list) {
            String fileBeanName = fileBean.getName();
            if (TextUtils.equals(fileBeanName, filename)) {
                fileBean.setbInDownloadList(true);
                fileBean.setIsDownloaded(false);
                fileBean.setDownloading(false);
                break;
            }
        }
    }

    /**
     * Empties the queue and clears the queued, running and downloaded flags on every list bean,
     * including ones already downloaded. A running transfer isn't stopped here.
     */
    public void clearDownloadlist() {
        waitDownloadFileInfoList.clear();
        for (VideoFileBean fileBean : list) {
            fileBean.setbInDownloadList(false);
            fileBean.setIsDownloaded(false);
            fileBean.setDownloading(false);
        }
    }

    /**
     * Starts the queue head if nothing runs, the queue has entries and the list has rows. Progress
     * and results come back through the IDownloadListener below.
     */
    public void StartDownload() {
        if (isDownloading)
            return;
        Log.d("DownloadTest", "StartDownload: " + waitDownloadFileInfoList.size() + "  " + list.size());
        if (waitDownloadFileInfoList.size() < 1)
            return;
        if (list.size() < 1)
            return;
        isDownloading = true;
        // Both beans are marked running before the camera call, so getView shows the transfer at
        // once.
        currentDownloadVideoBean_downloadList = waitDownloadFileInfoList.get(0);
        currentDownloadVideoBean_downloadList.setDownloading(true);
        currentDownloadVideoBean_downloadList.setbInDownloadList(true);
        currentDownloadVideoBean_downloadList.setIsDownloaded(false);
        String filename = currentDownloadVideoBean_downloadList.getName();
        currentDownloadVideoBean_list = null;
        for (VideoFileBean fileBean : list) {
            String fileBeanName = fileBean.getName();
            if (TextUtils.equals(fileBeanName, filename)) {
                currentDownloadVideoBean_list = fileBean;
                fileBean.setDownloading(true);
                fileBean.setbInDownloadList(true);
                fileBean.setIsDownloaded(false);
                break;
            }
        }
        // A queued file that the card's list of the day lacks (gone from the card since it was
        // queued) can't be fetched: it leaves the queue and the next one starts.
        if (currentDownloadVideoBean_list == null) {
            // The recursion ends once a queued name matches a row or the queue is empty.
            waitDownloadFileInfoList.remove(currentDownloadVideoBean_downloadList);
            isDownloading = false;
            StartDownload();
            return;
        }
        // Downloads go into the app's video directory. OnResult treats szName as the full path of
        // the written file.
        String localName = Pub.getVideoPath(context) + "/";
        // Passes the list bean's saved downloaded size with the name and target directory.
        // refushDownloadlist resets that size to 0 when no partial avi is found locally.
        camera.startDownloadRecord(currentDownloadVideoBean_list.getName(), localName, currentDownloadVideoBean_list.getDownloadedSize(), new IDownloadListener() {
            /**
             * 下载录像
             *
             * @param progress      进度   大小都是字节
             */
            @Override
            public void OnProgress(String filename, int progress, int maxsize) {
                // Both beans get the byte counts, so the row and the queue entry that
                // saveDownloadList writes agree.
                currentDownloadVideoBean_list.setFileSize(maxsize, progress);
                currentDownloadVideoBean_downloadList.setFileSize(maxsize, progress);
                // For example, 524288 of 1048576 bytes gives 50. A message goes out only when the
                // whole percent changes, not on every callback.
                int pro = (int) ((progress * 100.0f) / maxsize);
                if (currentDownloadVideoBean_list.getProgress() != pro) {
                    currentDownloadVideoBean_list.setProgress(pro);
                    currentDownloadVideoBean_downloadList.setProgress(pro);
                    handler.sendEmptyMessage(666);
                }
            }

            /**
             * 下载结果
             *
             * @param result 返回结果
             */
            @Override
            public void OnResult(String filename, int result, String szName) {
                // A failed transfer (the link broke, the camera refused) keeps its partial file and
                // its place at the head of the queue, so the next StartDownload goes on from there.
                if (result < 0) {
                    isDownloading = false;
                    handler.sendEmptyMessage(666);
                    return;
                }
                final String srcPath = szName;
                // String.replace swaps every 'avi' in the whole path, not just the extension:
                // /videos/x.avi becomes /videos/x.mp4.
                final String dstPath = szName.replace("avi", "mp4");
                // F_Convert writes dstPath from srcPath; a negative return is handled as failure.
                int n = JH_HiSi.F_Convert(srcPath, dstPath);
                if (n < 0) {
                    Log.i("downloadlist", "Convert over: 转换失败  -> " + n);
                    // A failed conversion keeps the downloaded file and its place at the head of
                    // the queue, as a failed transfer does, so the next StartDownload tries again.
                    isDownloading = false;
                    handler.sendEmptyMessage(666);
                    return;
                } else {
                    Log.i("downloadlist", "Convert over: 转换成功  -> " + n);
                }
                // The source file is deleted once it is converted.
                File f = new File(szName);
                if (f.exists()) {
                    f.delete();
                }
                // The new mp4 path joins localFileList, so getView can show its thumbnail and
                // refushDownloadlist can find it.
                localFileList.add(dstPath);

                // Both beans are marked downloaded and leave the queue, after which the row offers
                // share.
                currentDownloadVideoBean_list.setProgress(100);
                currentDownloadVideoBean_list.setIsDownloaded(true);
                currentDownloadVideoBean_list.setDownloading(false);
                currentDownloadVideoBean_list.setbInDownloadList(false);
                currentDownloadVideoBean_downloadList.setProgress(100);
                currentDownloadVideoBean_downloadList.setIsDownloaded(true);
                currentDownloadVideoBean_downloadList.setDownloading(false);
                currentDownloadVideoBean_downloadList.setbInDownloadList(false);
                waitDownloadFileInfoList.remove(currentDownloadVideoBean_downloadList);
                // State 2 is what refushDownloadlist reads as finished, and it then checks that
                // the mp4 still exists.
                mFileDownloadInfoTable.updateDownloadSize(camera.getID(), dirRelativePath, currentDownloadVideoBean_list.getName(), currentDownloadVideoBean_list.getTotalSize(), currentDownloadVideoBean_list.getDownloadedSize(), 2);
                if (waitDownloadFileInfoList.size() > 0) {
                    // Cleared first so the posted StartDownload passes its guard.
                    isDownloading = false;
                    Log.d("DownloadTest", "OnResult: 7");
                    // The next transfer starts on the screen's thread, where the list, the queue
                    // and isDownloading are read and changed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            RemoteFilesListAdapter.this.StartDownload();
                        }
                    });
                } else {
                    // On the last file, stopDownloading clears the flag and calls stopQueryRecord
                    // on the camera.
                    stopDownloading();
                    Log.i("download", "列表下载完成!");
                    handler.sendEmptyMessage(666);
                }
            }
        });

    }

    /**
     * Acts only while a transfer runs. The queue and the beans' flags stay as they are, so the
     * next StartDownload takes the same head again.
     */
    public void stopDownloading() {
        if (!isDownloading) {
            return;
        }
        isDownloading = false;
        camera.stopQueryRecord(null);
    }

    /**
     * Stops the running transfer, drops its queue entry, resets both beans and deletes any partial
     * file. A transfer must have been started, since this reads the current beans' names.
     */
    public void cancelDownloading() {
        stopDownloading();
        Log.d("DownloadTest", "cancelDownloading: " + currentDownloadVideoBean_downloadList.getName());
        waitDownloadFileInfoList.remove(currentDownloadVideoBean_downloadList);
        if (currentDownloadVideoBean_list != null)
            currentDownloadVideoBean_list.reset();
        if (currentDownloadVideoBean_downloadList != null)
            currentDownloadVideoBean_downloadList.reset();
        // The partial file is looked for at the video directory, then characters 4 to 9 of the
        // camera ID, '_', and the name with '/' changed to '_'. The ID must be at least 10
        // characters long.
        String path = Pub.getVideoPath(context) + "/" + camera.getID().substring(4, 10) + "_" + currentDownloadVideoBean_list.getName().replace("/", "_");
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Affects only a queued bean: it is reset and the first queue entry with its name is removed.
     * A running transfer isn't touched.
     */
    public void cancelDownloadIntent(VideoFileBean videoFileBean) {
        if (videoFileBean == null)
            return;
        if (videoFileBean.bInDownloadList()) {
            videoFileBean.reset();
            Log.d("DownloadTest", "cancelDownloadIntent: " + videoFileBean.getName());
            for (VideoFileBean fileBean : waitDownloadFileInfoList) {
                if (TextUtils.equals(fileBean.getName(), videoFileBean.getName())) {
                    // Leaving the loop right after remove avoids the
                    // ConcurrentModificationException the for-each iterator would throw on its
                    // next step.
                    waitDownloadFileInfoList.remove(fileBean);
                    break;
                }
            }

        }

    }

    /**
     * The position indexes list, as in getVideoFileBean.
     */
    public void cancelDownload(int position) {
        VideoFileBean videoFileBean = getVideoFileBean(position);
        cancelDownload(videoFileBean);
    }

    /**
     * Cancels the first row with this name; nothing happens if no row has it.
     */
    public void cancelDownload(@NonNull String filename) {
        for (VideoFileBean fileBean : list) {
            if (TextUtils.equals(filename, fileBean.getName())) {
                cancelDownload(fileBean);
                break;
            }
        }
    }

    /**
     * The running file is cancelled through cancelDownloading and queued ones (also one marked as
     * downloading by an earlier visit that this one has not started) through cancelDownloadIntent.
     * Afterwards the queue is restarted, which does nothing if a transfer is still running.
     */
    private void cancelDownload(VideoFileBean videoFileBean) {
        if (videoFileBean == null)
            return;
        // The identity check sends only the bean that StartDownload actually started to
        // cancelDownloading.
        if (videoFileBean.isDownloading() && videoFileBean == currentDownloadVideoBean_list) {
            cancelDownloading();
        } else if (videoFileBean.bInDownloadList()) {
            cancelDownloadIntent(videoFileBean);
        }
        notifyDataSetChanged();
        StartDownload();
    }

    /**
     * Replaces the stored queue for this camera and directory with the current one, head first.
     * Each entry has its name and byte counts under the keys initDownloadList reads back.
     */
    public void saveDownloadList() {
        mFileDownloadInfoTable.deleteDirectory(camera.getID(), dirRelativePath, 0);
        mFileDownloadInfoTable.deleteDirectory(camera.getID(), dirRelativePath, 1);
        List<Map<String, String>> fileInfolist = new ArrayList<>();
        for (VideoFileBean fileBean : waitDownloadFileInfoList) {
            Map<String, String> fileInfo = new HashMap<>();
            fileInfo.put("did", camera.getID());
            fileInfo.put("directory_name", dirRelativePath);
            fileInfo.put("file_name", fileBean.getName());
            fileInfo.put("total_size", String.valueOf(fileBean.getTotalSize()));
            fileInfo.put("downloaded_size", String.valueOf(fileBean.getDownloadedSize()));
            fileInfolist.add(fileInfo);
            Log.d("DownloadTest", "saveDownloadList: " + fileBean.getName() + "  " + fileBean.getTotalSize() + "  " + fileBean.getDownloadedSize());
        }
        mFileDownloadInfoTable.saveDownloadList(fileInfolist);
    }

    public List<VideoFileBean> getWaitDownloadList() {
        // Returns the live queue, so a caller's changes change what StartDownload takes next.
        return waitDownloadFileInfoList;
    }

    /**
     * Copies stored sizes and states onto list beans of the same names, then checks local copies.
     * A stored running download with no local avi restarts from zero; a stored finished one with
     * no local mp4 is cleared and its table row deleted. The queue isn't changed and nothing is
     * redrawn.
     */
    public void refushDownloadlist() {

        List<Map<String, String>> fileInfolist = mFileDownloadInfoTable.getAllFileInfoList(camera.getID(), dirRelativePath);
        Log.d("DownloadTest", "refushDownloadlist: " + fileInfolist.size());
        Iterator<Map<String, String>> iterator = fileInfolist.iterator();
        while (iterator.hasNext()) {
            Map<String, String> fileInfo = iterator.next();
            String filename = fileInfo.get("file_name");
            boolean isFind = false;
            for (VideoFileBean fileBean : list) {
                if (TextUtils.equals(fileBean.getName(), filename)) {
                    isFind = true;
                    // Same integer-string requirement as initDownloadList.
                    int totalSize = Integer.valueOf(fileInfo.get("total_size"));
                    int downloadedSize = Integer.valueOf(fileInfo.get("downloaded_size"));
                    fileBean.setTotalSize(totalSize);
                    fileBean.setDownloadedSize(downloadedSize);
                    // A total of 0 with 0 downloaded gives NaN, cast to 0.
                    int progress = (int) ((downloadedSize * 100.0f) / totalSize);
                    fileBean.setProgress(progress);

                    // State 0 is queued, 1 running and 2 finished; any other value leaves the
                    // flags as they were.
                    int downloadstate = Integer.valueOf(fileInfo.get("download_state"));
                    switch (downloadstate) {
                        case 0:
                            fileBean.setbInDownloadList(true);
                            fileBean.setDownloading(false);
                            fileBean.setIsDownloaded(false);
                            break;
                        case 1://正在下载
                            fileBean.setbInDownloadList(true);
                            fileBean.setDownloading(true);
                            fileBean.setIsDownloaded(false);
                            break;
                        case 2://完成下载
                            fileBean.setbInDownloadList(false);
                            fileBean.setDownloading(false);
                            fileBean.setIsDownloaded(true);
                            break;
                    }
                    // The first local path ending in the name with '/' changed to '_', as-is or
                    // with 'avi' changed to 'mp4', decides which copy exists: d/a.avi is matched
                    // as d_a.avi or d_a.mp4.
                    boolean existMp4 = false;
                    boolean existAvi = false;
                    for (String localFile : localFileList) {
                        // When the name contains no 'avi', both endings are the same and the match
                        // counts as the mp4.
                        if (localFile.endsWith(fileBean.getName().replace("/", "_")) || localFile.endsWith(fileBean.getName().replace("/", "_").replace("avi", "mp4"))) {
                            if (localFile.endsWith(fileBean.getName().replace("/", "_").replace("avi", "mp4"))) {
                                existMp4 = true;
                            } else if (localFile.endsWith(fileBean.getName().replace("/", "_")))
                                existAvi = true;
                            break;
                        }
                    }
                    switch (downloadstate) {
                        case 1://正在下载
                            // A running download without its partial avi goes back to queued at
                            // offset 0.
                            if (!existAvi) {
                                fileBean.setbInDownloadList(true);
                                fileBean.setDownloading(false);
                                fileBean.setIsDownloaded(false);
                                fileBean.setDownloadedSize(0);
                                fileBean.setProgress(0);
                            }
                            break;
                        case 2://完成下载
                            // A finished download whose mp4 is gone shows as not downloaded, and
                            // its table row is deleted so it isn't restored as finished again.
                            if (!existMp4) {
                                fileBean.setbInDownloadList(false);
                                fileBean.setDownloading(false);
                                fileBean.setIsDownloaded(false);
                                fileBean.setDownloadedSize(0);
                                fileBean.setProgress(0);
                                mFileDownloadInfoTable.deleteFile(camera.getID(), dirRelativePath, fileBean.getName());
                            }
                            break;
                    }
                    break;
                }
            }
            if (!isFind) {
                iterator.remove();
            }
        }
    }

    /**
     * Formats a byte count to two decimals, rounded up: M above 1 MiB, otherwise K. 1572864 gives
     * 1.5M; exactly 1048576 gives 1.0, which is not above 1, so 1024.0K; 500 gives 0.49K.
     */
    public String bytes2kb(long bytes) {
        BigDecimal filesize = new BigDecimal(bytes);
        BigDecimal megabyte = new BigDecimal(1024 * 1024);
        float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
                .floatValue();
        if (returnValue > 1)
            return (returnValue + "M");
        BigDecimal kilobyte = new BigDecimal(1024);
        returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP)
                .floatValue();
        return (returnValue + "K");
    }

    /**
     * Returns the first local path ending in the name with '/' changed to '_' and 'avi' changed to
     * 'mp4', or with only '/' changed. Returns null when localFileList has neither.
     */
    private String getFileAbsolutePath(String filename) {
        String absolutePath = null;
        for (String path : localFileList) {
            if (path.endsWith(filename.replace("/", "_").replace("avi", "mp4")) || path.endsWith(filename.replace("/", "_"))) {
                absolutePath = path;
                break;
            }
        }
        return absolutePath;
    }
}
