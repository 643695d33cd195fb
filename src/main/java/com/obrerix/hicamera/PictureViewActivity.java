/*
 * Shows a full-screen, swipeable gallery of pictures passed in by the starting intent, opening at
 * the requested position. The list arrives as a serializable list of maps whose "path" entries
 * name image files; the page-change listener keeps sharePath on the visible picture and updates
 * the "n / total" counter, and the share button hands that file to the system share sheet through
 * Share2.
 */
package com.obrerix.hicamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerix.hicamera.adapter.PicturePagerAdapter;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.view.MyPagerView;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class PictureViewActivity extends Activity {

	/**
	 * Static, so it is shared by every instance and replaced in each onCreate from the "list"
	 * extra.
	 */
	private static ArrayList<Map<String, Object>> arrayList;
    private int position;
    private TextView textTime;
    private MyPagerView viewPager = null;
    private PicturePagerAdapter pagerAdapter = null;
    private ImageView btn_back;
    private ImageView btn_share;
    /**
     * File path of the picture on screen; set from the start position and updated on every page
     * change.
     */
    private String sharePath = "";
    private RelativeLayout topMenuBar;
    private RelativeLayout bottomMenuBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					         WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_picture_view);
        Intent intent = getIntent();
		if(intent!=null){
			// The start index defaults to 0 when the extra is absent and must lie within the list,
			// since it is used with get right away.
			position = intent.getIntExtra("position",0);
			arrayList = (ArrayList<Map<String, Object>>)intent.getSerializableExtra("list");
            sharePath = (String) arrayList.get(position).get("path");
		}
		viewPager = (MyPagerView)findViewById(R.id.viewpager);
        textTime = (TextView)findViewById(R.id.text_time);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        topMenuBar = (RelativeLayout)findViewById(R.id.topmenu);
        bottomMenuBar = (RelativeLayout)findViewById(R.id.bottomMenuBar);
        pagerAdapter = new PicturePagerAdapter(this, arrayList,null);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(onEventPageChange);
        // The adapter is attached before the start page is selected, and the counter is drawn
        // directly rather than relying on the listener for the first page.
        viewPager.setCurrentItem(position);
        showPictureInfo(position);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btn_share = (ImageView) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a repeat tap as judged by DoubleClickUtil, with 500 passed as the
                // window, so the share sheet opens once.
                if (DoubleClickUtil.isFastDoubleClick(view,500))return;
                new Share2.Builder(PictureViewActivity.this)
                        .setContentType("image/*")
                        .setShareFileUri(FileUtil.getFileUri(PictureViewActivity.this, "image/*", new File(sharePath)))//设置分享文件的Uri
                        .setTitle(PictureViewActivity.this.getResources().getString(R.string.share))
                        .build()
                        .shareBySystem();
            }
        });

	}
	
	
	ViewPager.OnPageChangeListener onEventPageChange = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int arg0) {
            // Keeps the share target in step with the page the user swiped to.
            sharePath = (String) arrayList.get(arg0).get("path");
			showPictureInfo(arg0);
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	
	private void showPictureInfo(int offset)
	{
		// Converts the zero-based page to one-based, so offset 0 in a list of 5 reads "1 / 5".
		String time =  String.format("%d / %d" , offset+1,arrayList.size());
		textTime.setText(time);
	}
	
}
