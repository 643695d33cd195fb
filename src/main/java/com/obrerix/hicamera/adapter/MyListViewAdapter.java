/*
 * Adapter backing a list view of file names. The list lives in the adapter and changes through
 * setFileNameList, addString or remove, each of which refreshes the view; getStringList reads it
 * back. Each row is drawn from list_item_record with one text view.
 */
package com.obrerix.hicamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrerix.hicamera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one text row per string. The list is empty until strings are added or setFileNameList
 * is called.
 */
public class MyListViewAdapter extends BaseAdapter {
    
    private List<String> fileNameList = new ArrayList<>();
    private Context context = null;
    
    private LayoutInflater _inflater = null;
    
    public MyListViewAdapter(Context context){
        this.context = context;
        _inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return fileNameList != null?fileNameList.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        return fileNameList != null? fileNameList.get(position): null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        
        // With no list, getCount is 0, so rows are not normally requested.
        if(fileNameList == null) return null;
        ViewHolder holder;
        // A new row is inflated only when no recycled one is given. Its text view is found once
        // and kept in the tag, so a recycled row skips findViewById.
        if(view == null) {
            view = _inflater.inflate(R.layout.list_item_record, null);
            holder =new ViewHolder();
            holder.textFileName = (TextView) view.findViewById(R.id.text_file_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        
        String filePath = fileNameList.get(position);
        holder.textFileName.setText(filePath);
        
        return view;
    }
    
    /**
     * The given list is kept by reference. Later changes to it show only after another
     * notifyDataSetChanged.
     */
    public void setFileNameList(List<String> list) {
        fileNameList = list;
        this.notifyDataSetChanged();
    }
    
    public void addString(String text) {
        fileNameList.add(text);
        notifyDataSetChanged();
    }

    /**
     * Removes by index, shifting later rows up; an index outside 0..size-1 throws.
     */
    public void remove(int position) {
        fileNameList.remove(position);
        notifyDataSetChanged();
    }

    public int getItemSize() {
        return fileNameList.size();
    }

    /**
     * Returns the live list, not a copy; changes made through it show only after
     * notifyDataSetChanged.
     */
    public List<String> getStringList() {
        return fileNameList;
    }

    private class ViewHolder {
        TextView textFileName;
    }

}
