/*
 * Shows a camera's directory entries in a grid, newest first, with an edit mode that shows a check
 * mark for each entry. add keeps the list sorted by path in descending order. remove drops a path
 * from the list, deletes its rows in the download-info table and its leftover .avi files in the
 * video folder, then redraws. changeMode toggles edit mode and clears every check on leaving it,
 * and selectAll sets every check. add and clearAll do not redraw, so callers call
 * notifyDataSetChanged after them.
 */
package com.obrerix.hicamera.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.FileDownloadInfoTable;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.bean.DirectoryBean;
import com.obrerix.hicamera.utils.Pub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TFDirectoryGridAdapter extends BaseAdapter {

    private List<DirectoryBean> list;
    private LayoutInflater inflator;
    private Context mContext;
    private ICamera mCamera;
    private FileDownloadInfoTable mFileDownloadInfoTable;

    private boolean bEditMode = false;

    public TFDirectoryGridAdapter(Context context, ICamera iCamera) {
        inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        list = new ArrayList<DirectoryBean>();
        mContext = context;
        mCamera = iCamera;
        mFileDownloadInfoTable = DBHelper.getInstance(context).getFileDownloadInfoTable();
    }

    // Keeps the list sorted newest first
    public void add(DirectoryBean directoryBean) {
        list.add(directoryBean);
        // Sorting ascending by path and then reversing gives descending order, so paths "b", "a",
        // "c" end as "c", "b", "a". The whole list is sorted on every add.
        Collections.sort(list, new FileComparator());
        Collections.reverse(list);
    }

    public void remove(String path){
        Iterator<DirectoryBean> iterator = list.iterator();
        while (iterator.hasNext()){
            DirectoryBean temp = iterator.next();
            if (TextUtils.equals(path,temp.getPath())){
                // Every entry with this path is removed, and the table and file cleanup below run
                // even when none matched.
                iterator.remove();
            }
        }
        mFileDownloadInfoTable.deleteDirectory(mCamera.getID(), path);

        deleteDierctoryTempDownloadFiles(path);
        notifyDataSetChanged();
    }

    // Deletes partially downloaded .avi files belonging to this directory
    private void deleteDierctoryTempDownloadFiles(String path){
        // The file prefix is characters 4 to 9 of the camera ID, an underscore, then the path: ID
        // "abcdefghijkl" and path "p1" give "efghij_p1". An ID shorter than 10 characters throws.
        String start = mCamera.getID().substring(4, 10) + "_" + path;

        String tempDownloadPath = Pub.getVideoPath(mContext);
        File downloadFile = new File(tempDownloadPath);
        // listFiles returns null when the path is not a readable directory, and the check below
        // then skips the loop.
        File[] files = downloadFile.listFiles();
        if (files!=null){
            for (File file : files){
                String name = file.getName();
                if (name.startsWith(start) && name.endsWith(".avi")){
                    // The result of delete is not checked, so a file that cannot be removed stays
                    // without notice.
                    file.delete();
                }
            }
        }


    }

    public DirectoryBean getDirectory(int position) {
        return list.get(position);
    }

    public List<DirectoryBean> getDirectoryBeanList() {
        // This is the adapter's own list, so changes made through it show on the next redraw.
        return list;
    }

    public void selectAll(boolean isChecked) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setChecked(isChecked);
        }
        this.notifyDataSetChanged();
    }

    public void clearAll() {
        list.clear();
    }

    public void changeMode() {
        bEditMode = !bEditMode;
        if (!bEditMode) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setChecked(false);
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return bEditMode;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // The position itself is returned, boxed as an Integer.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class ViewHolder {
        TextView tv_directory;
        ImageView image_check;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = inflator.inflate(R.layout.tf_directory_item, null);
            holder = new ViewHolder();

            holder.tv_directory = (TextView) view.findViewById(R.id.tv_data);
            holder.image_check = (ImageView) view.findViewById(R.id.image_check);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DirectoryBean bean = list.get(pos);
        String path = bean.getPath();
        // Formats a yyyyMMdd directory name as yyyy-MM-dd
        StringBuffer sb = new StringBuffer(path);
        // The second insert at 7 counts the dash already added, so "12345678" becomes
        // "1234-56-78". A path shorter than 6 characters throws.
        sb.insert(4, "-");
        sb.insert(7, "-");

        holder.tv_directory.setText(sb.toString());

        if (bEditMode) {
            holder.image_check.setVisibility(View.VISIBLE);
            if (bean.isChecked()) {
                holder.image_check.setImageResource(R.mipmap.checkbox_checked_1);
            } else {
                holder.image_check.setImageResource(R.mipmap.police_noselected);
            }
        } else {
            holder.image_check.setVisibility(View.GONE);
        }

        return view;
    }

    private class FileComparator implements Comparator<DirectoryBean> {

        @Override
        public int compare(DirectoryBean directoryBean, DirectoryBean t1) {
            // Paths compare as plain strings, character by character.
            return directoryBean.getPath().compareTo(t1.getPath());
        }
    }
}
