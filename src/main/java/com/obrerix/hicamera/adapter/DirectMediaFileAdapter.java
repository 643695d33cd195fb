/*
 * Backs an AdapterView of local media files; each entry holds a type, a path, a thumbnail, a
 * duration text and a selection status of 0 or 1. The selection methods change status and call
 * notifyDataSetChanged, and getSelectedFilesPath returns the paths of entries whose status is 1.
 * getView shows the play icon only for type 1, shows the selection image only in editable mode,
 * and derives the title shown from the path through getFileName. add, clearAll and setEditable do
 * not notify, so the caller must refresh after them.
 */
package com.obrerix.hicamera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrerix.hicamera.R;
import com.obrerix.hicamera.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectMediaFileAdapter extends BaseAdapter {

	private LayoutInflater inflator;
	private List<Map<String , Object>> list;
    private Context mContext;
    private boolean isEditable = false;

    public DirectMediaFileAdapter(Context mContext){
		this.inflator = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		this.list = new ArrayList<>();
        this.mContext = mContext;
	}

	/**
	 * Every new entry starts unselected (status 0); type 0 hides the play icon and type 1 shows
	 * it.
	 */
	public void add(String path,  Bitmap bitmap, String durTime, int type) {
        HashMap map = new HashMap<String , Object>();
        map.put("type", type);
        map.put("path", path);
        map.put("status", 0);
        map.put("bitmap", bitmap);
        map.put("durtime", durTime);
        list.add(map);
	}

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public List<Map<String, Object>> getList() {
		return list;
	}

	public String getPath(int position){
		return (String)list.get(position).get("path");
	}

    /**
     * Keeps list order, so the returned paths follow the order of the rows.
     */
    public ArrayList<String> getSelectedFilesPath() {
        ArrayList<String> arrayList = new ArrayList<String>();
        for (Map<String, Object> map:list) {
            int status = (Integer) map.get("status");
            if (status == 1) {
                String path = (String) map.get("path");
                arrayList.add(path);
            }
        }
        return arrayList;
    }

    public void selectItem(int position) {
        Map<String, Object> map = list.get(position);
        int status = (Integer) map.get("status");
        // Subtracting from 1 toggles 0 and 1, so tapping a row twice returns it to unselected.
        map.put("status", 1 - status);
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (Map<String, Object> map:list) {
            map.put("status", 1);
        }
        notifyDataSetChanged();
    }

    /**
     * Flips each entry on its own: with rows at 1,0,0 the result is 0,1,1.
     */
    public void reverseSelectAll() {
        for (Map<String, Object> map:list) {
            int status = (Integer) map.get("status");
            map.put("status", 1 - status);
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (Map<String, Object> map:list) {
            map.put("status", 0);
        }
        notifyDataSetChanged();
    }

	public void clearAll(){
		list.clear();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = inflator.inflate(R.layout.list_item_video_1, null);

			holder = new ViewHolder();

			holder.videoTime = (TextView) convertView.findViewById(R.id.video_time1);
			holder.imagePlay = (ImageView) convertView.findViewById(R.id.imagePlay1);
            holder.imageSelect = (ImageView) convertView.findViewById(R.id.image_select1);
			holder.imageVideo = (ImageView) convertView.findViewById(R.id.image_video1);
			holder.imageVideo.setTag(list.get(position).get("path"));
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = list.get(position);

        int type = (Integer) map.get("type");
        // A type other than 0 or 1 leaves the play icon as the reused row last had it.
        if (type == 0) {
            holder.imagePlay.setVisibility(View.GONE);
        } else if (type == 1) {
            holder.imagePlay.setVisibility(View.VISIBLE);
        }
		holder.imageVideo.setImageBitmap((Bitmap)map.get("bitmap"));
		holder.videoTime.setText((String)map.get("durtime"));
        holder.fileName.setText(getFileName((String) map.get("path")));

        // Outside editable mode the selection image is hidden, but the stored status values are
        // kept.
        if (isEditable) {
            holder.imageSelect.setVisibility(View.VISIBLE);
            int status = (Integer) map.get("status");
            if (status == 1) {
                holder.imageSelect.setImageResource(R.mipmap.checkbox_checked_1);
            } else {
                holder.imageSelect.setImageResource(R.mipmap.police_noselected);
            }
        } else {
            holder.imageSelect.setVisibility(View.GONE);
        }

		return convertView;
	}

	/**
	 * Yields an empty string for a null or empty path; otherwise, when StringUtils.subString finds
	 * text for a 14-digit pattern, that text is laid out as a timestamp, else the last path
	 * segment without its extension is used, e.g. "/media/clip_a.mp4" gives "clip_a".
	 */
	private String getFileName(String path){

		String s = "";

		if (TextUtils.isEmpty(path)) {
			return s;
		}

		s = StringUtils.subString(path, "[0-9]{14}");

        if(TextUtils.isEmpty(s)) {

            String segments[] = path.split("/");
            s = segments[segments.length - 1];
            s = s.substring(0, s.lastIndexOf("."));

        } else {

            // yyyyMMddHHmmss -> yyyy-MM-dd HH:mm:ss
            StringBuffer sb = new StringBuffer(s);
            // The inserts run from the highest index down, so each index still refers to the
            // original digits: "12345678901234" becomes "1234-56-78 90:12:34".
            sb.insert(12, ":");
            sb.insert(10, ":");
            sb.insert(8, " ");
            sb.insert(6, "-");
            sb.insert(4, "-");
            s = sb.toString();
        }

		return s;

    }

    @Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView videoTime;
        TextView fileName;
		ImageView imagePlay;
        ImageView imageSelect;
		ImageView imageVideo;
	}

}
