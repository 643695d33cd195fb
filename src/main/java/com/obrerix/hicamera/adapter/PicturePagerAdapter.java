/*
 * Shows pictures from image files as pages of a ViewPager, each page reading its file from the
 * "path" entry of the map at that position. Page views are cached by position in _viewMap and
 * reused when a page returns. instantiateItem decodes the bitmap each time and destroyItem clears
 * it. A tap on a picture goes to the BmpClickListener. Because getItemPosition returns
 * POSITION_NONE, notifyDataSetChanged makes the pager destroy and rebuild every page.
 */
package com.obrerix.hicamera.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.utils.BmpClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PicturePagerAdapter extends PagerAdapter {
    
    private Activity _context = null;
    private LayoutInflater _inflater = null;
    private ArrayList<Map<String, Object>> array;
    /**
     * Entries are added and never removed, so a view stays tied to its position even after the
     * list behind it changes.
     */
    private HashMap<Integer, View> _viewMap = null;
    private BmpClickListener listener;
    
    public PicturePagerAdapter(Activity context, ArrayList<Map<String, Object>> array, BmpClickListener listener) {
        _context = context;
        _inflater = LayoutInflater.from(_context);
        this.array = array;
        this._viewMap  = new HashMap<>();
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return array.size();
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in the cache after it is removed from the container, so instantiateItem
        // can add it again; its photo view lets go of the picture, which instantiateItem decodes
        // again.
        if(_viewMap.containsKey(position)) {
            View view = _viewMap.get(position);
            // R.id.img is the PhotoView that instantiateItem fills.
            ImageView imgView = (ImageView)view.findViewById(R.id.img);
            imgView.setImageBitmap(null);
            container.removeView(view);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        
        View view;
        if(_viewMap.containsKey(position)) {
            view = _viewMap.get(position);
        } else {
            
            view = _inflater.inflate(R.layout.pager_item_picture, null);
            _viewMap.put(position, view);
            
        }
        
        ImageView imageView = (ImageView)view.findViewById(R.id.image_picture);
        PhotoView img = (PhotoView)view.findViewById(R.id.img);
        // The "path" value must be a String. getBitmap returns null for a missing or undecodable
        // file, which leaves the page blank.
        img.setImageBitmap( getBitmap((String)array.get(position).get("path")));

        // addView throws if the view still has a parent, so a cached view can be added again only
        // after destroyItem has removed it.
        container.addView(view);

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(listener != null)
                    listener.onClick();
            }
        });

        return view;
    }

    /**
     * Decodes in two passes: the first reads only the size, and the second decodes pixels at the
     * chosen sample size. Any exception yields null.
     */
    private Bitmap getBitmap(String filePath) {
        
        Bitmap bitmap = null;
        try {
            File file = new File(filePath);
            if(file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                Log.i("Picture", String.format("W:%d H:%d Path:%s", options.outWidth, options.outHeight, filePath));

                // Downsample wide images to save memory
                if(options.outWidth > 1440){
                    // A sample size of 2 halves each side, so a 2880x1620 file decodes as
                    // 1440x810, a quarter of the pixels.
                    options.inSampleSize = 2;
                } else {
                    options.inSampleSize = 1;
                }
                options.inInputShareable = true;
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                bitmap = BitmapFactory.decodeFile(filePath, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bitmap;
        
    }
    
    @Override
    public int getItemPosition(Object object) {
        return super.POSITION_NONE;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the match.
        return view == object;
    }

}
