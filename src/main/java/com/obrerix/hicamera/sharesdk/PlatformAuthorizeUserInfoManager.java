/*
 * Wraps ShareSDK platform calls for third-party login and for fetching user profiles. The
 * doAuthorize overloads start or clear an authorization, and the doUserInfo overloads request
 * profile data. Each overload may first set the listener that will receive the platform's
 * asynchronous result. The built-in listener created in the constructor turns every outcome into a
 * toast, posted to the UI thread of the activity stored at construction. A null platform makes any
 * call do nothing.
 */
package com.obrerix.hicamera.sharesdk;

import android.app.Activity;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.mob.MobSDK;

import java.util.HashMap;

public class PlatformAuthorizeUserInfoManager {
	private Activity activity ;
	/**
	 * Default callback that the first two doAuthorize overloads set; it reports each outcome as a
	 * toast on the stored activity's UI thread.
	 */
	private  MyPlatformActionListener myPlatformActionListener = null; 
	/**
	 * The default listener posts to this activity's UI thread; activities passed to later calls
	 * don't replace it.
	 */
	public PlatformAuthorizeUserInfoManager( Activity activity ){
		this.activity = activity ;
		myPlatformActionListener = new MyPlatformActionListener() ; 

	}
	/**
	 * Works as a toggle: a platform that is already authorized is logged out and its cache
	 * cleared, otherwise authorization starts; either way the default listener gets the result.
	 */
	public void doAuthorize( Platform plat ) {
		if(plat != null){
			plat.setPlatformActionListener(myPlatformActionListener); 
			 if (plat.isAuthValid()) {//已授权时移除授权
				 plat.removeAccount(true);//移除授权状态和本地缓存
			}else 
				plat.authorize(); 
		}
	}
	/**
	 * Same toggle as above, but gives the passed activity to ShareSDK before authorizing; that
	 * activity is not stored in the field.
	 */
	public void doAuthorize( Platform plat , Activity activity) {
		if(plat != null){
			plat.setPlatformActionListener(myPlatformActionListener); 
			if(plat.isAuthValid()){ 
				plat.removeAccount(true);//移除授权状态和本地缓存
			}else 
			{
				ShareSDK.setActivity(activity);
				plat.authorize(); //单独授权
			}
		}
	}
	/**
	 * Unlike the toggles, always clears any existing authorization and then authorizes again,
	 * reporting to the caller's listener.
	 */
	public void doAuthorize( Platform plat , PlatformActionListener platformActionListener) {
		if(plat != null){
			plat.setPlatformActionListener(platformActionListener); 
			plat.removeAccount(true);//移除授权状态和本地缓存
			plat.authorize(); //单独授权
		}
	}
	
	/**
	 * Sets no listener, so the result goes to whichever listener the platform already has.
	 */
	public void doUserInfo (Platform plat ,Activity activity){
		if (plat != null) {
			ShareSDK.setActivity(activity);
			plat.showUser(null); //授权并获取用户信息  

		}
	}
	public void doUserInfo (Platform plat , PlatformActionListener platformActionListener){
		if (plat != null) {
			plat.setPlatformActionListener(platformActionListener); 
			plat.showUser(null); //授权并获取用户信息  

		}
	}
	/**
	 * No listener is set here either: the result reaches the listener last set on this platform.
	 */
	public void doUserInfo (Platform plat,String userId){
		if (plat != null) {
			plat.showUser(userId); //用户id  

		}
	}
	public void doUserInfo (Platform plat,String userId , PlatformActionListener platformActionListener){
		if (plat != null) {
			plat.setPlatformActionListener(platformActionListener); 		
			plat.showUser(userId); //用户id  

		}
	}
	/**
	 * Inner, non-static class so its callbacks can reach the outer activity field.
	 */
	class MyPlatformActionListener implements PlatformActionListener {  

	    public void onComplete(Platform platform, int action,
	            HashMap<String, Object> res) {  
	    	activity.runOnUiThread(new Runnable() {  
	            public void run() { 
	            	try {
	            		Toast.makeText(MobSDK.getContext(), "Authorize Complete", Toast.LENGTH_LONG).show(); 
	            	}catch(Exception e){
	            		e.printStackTrace();
	            		Toast.makeText(MobSDK.getContext(), "Authorize Complete", Toast.LENGTH_LONG).show(); 
	            	}
	            	
	            	// Only for the ShortMessage platform, the raw result map is also shown when it
	            	// is present.
	            	if(platform.getName().equals("ShortMessage")){
	    				if(res != null){
	    					Toast.makeText(MobSDK.getContext(), "ShoreMessage Login Info:"+res.toString(), Toast.LENGTH_LONG).show();  
	    				}
	    			} 
	            } 
	        });  
	    }  
	  
	    /**
	     * The stack trace is printed on the calling thread before the toast is posted to the UI
	     * thread.
	     */
	    public void onError(Platform platform, int action, final Throwable t) {  
	        t.printStackTrace();  
	          
	        activity.runOnUiThread(new Runnable() {  
	            public void run() {  
	            	
	            	try {
	            		Toast.makeText(MobSDK.getContext(),"Authorize Failure" , Toast.LENGTH_LONG).show();  
	            	}catch(Exception e){
	            		e.printStackTrace();
	            		Toast.makeText(MobSDK.getContext(),"Authorize Failure" , Toast.LENGTH_LONG).show();  
	            	}
	            	
	            }  
	        });  
	          
	    }  
	  
	    public void onCancel(Platform platform, int action) {  
	        activity.runOnUiThread(new Runnable() {  
	            public void run() {  
	    	 try {
	    		 Toast.makeText(MobSDK.getContext(), "Cancel Authorize", Toast.LENGTH_LONG).show();  
	      	}catch(Exception e){
	      		e.printStackTrace();
	      		Toast.makeText(MobSDK.getContext(), "Cancel Authorize", Toast.LENGTH_LONG).show();  
	      	}
	            }  
	        });  
	       
	    }  
	  
	}
}
