/*
 * Collects constant keys and integer codes shared across the app. They cover string keys for
 * passing device fields such as ID, MAC and name, start, play and push modes, event categories,
 * and timeouts. Numeric values repeat across groups: 1 is both START_MODE_PAIR and CATEGORY_EVENT.
 * A code only has meaning within the group it came from.
 */
package com.obrerix.hicamera.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Consts {
	public  static final String VERSION_TYPE = "version_type";
	public  static final int VERSION_BEFORE_20200420 = 0;
	public  static final int VERSION_NEWEST = 100;

	public static final int ADD_INSTALLED_DEVICE = 0;
	public static final int ADD_UNINSTALL_DEVICE = 1;

	public static final String DEVICE_DID = "device_did";
	public static final String DEVICE_MAC = "device_mac";
	public static final String DEVICE_NAME = "device_name";
	public static final String CATEGORY = "category";
	public static final String RECORD_INDEX = "record_index";
	public static final String RECORD_OFFSET = "record_offset";

    /**
     * Start modes run 0 to 3 here, with START_MODE_EVENT (10) and START_MODE_CALL (11) further
     * down in the same set.
     */
    public static final int START_MODE_NORMAL = 0;
	public static final int START_MODE_PAIR = 1;
	public static final int START_MODE_SETWIFI = 2;
    public static final int START_MODE_RESET = 3;

	public static final int PUSH_MODE_FCM = 0;
	public static final int PUSH_MODE_DPS = 1;

	/**
	 * Play modes continue with PLAY_MODE_ANSWER = 2 below.
	 */
	public static final int PLAY_MODE_NORMAL = 0;
	public static final int PLAY_MODE_CALL = 1;

	public static final int NOTIFICATION_ID = 1001;

	/**
	 * Starts at 1, while the EVENT_CATEGORY_ codes start at 0, where 0 means all.
	 */
	public static final int CATEGORY_EVENT =1;
	public static final int CATEGORY_PICTURE = 2;
	public static final int CATEGORY_VIDEO = 3;

	public static final int NOTIFY_SOUND_TIMEOUT = 300;

	public static final int PLAY_MODE_ANSWER = 2;

	public static final int START_MODE_EVENT = 10;

	public static final int START_MODE_CALL = 11;

	public static final int GET_PARAM_TIMEOUT = 3000;

	public static final String TAG_EDIT_SEL = "tag_edit_sel";

	public static final int EVENT_CATEGORY_ALL = 0;
	public static final int EVENT_CATEGORY_RING = 1;
	public static final int EVENT_CATEGORY_ALARM = 2;

	public static final int SCREENOFF_EXIT_TIMEOUT = 10; //息屏后退出播放时间

	/**
	 * Kept only in source, so the annotation is absent from compiled classes; it declares no
	 * elements.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface VersionType {

	}

}
