/*
 * Keeps the in-memory list of cameras, built from database rows through Add, and drives them as a
 * group: look-up by id or index, reconnect, start, stop and close. Start and Stop hold the list's
 * lock and sleep between cameras, so they block the calling thread.
 */
package com.obrerix.hicamera.camera;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraList {
	private List<ICamera> _list = new ArrayList<ICamera>();

	private Context mContext;

    /**
	 * 从数据库加载所有设备，并初始化所有设备信息
	 */
	public int loadAllCameras(Context context) {
        mContext = context;
        // A new list replaces the old one, so earlier cameras are dropped and the duplicate check
        // in Add only sees rows from this load. For two rows with the same did, the later row's
        // name and password win.
        _list = new ArrayList<ICamera>();
        /** 获取数据库中所有相机信息 */
        List<Map<String, String>> data = DBHelper.getAllCameras(context);

        /** 遍历相机信息，设置相机属性 */
        for (Map<String, String> map : data) {
            String name = map.get("name");
            String did = map.get("did");
            String user = map.get("user");
            String pwd = map.get("pwd");
            Add(name, did, user, pwd);
        }

        return _list.size();
    }

    public Boolean isContent(ICamera camera) {
	    return _list.contains(camera);
    }
	public ArrayList<String> getAllDID() {
        ArrayList<String> list = new ArrayList<>();
        for (ICamera c : _list) {
            list.add(c.getID());
        }
        return list;
    }

    /**
     * 返回所有设备列表
     */
    public List<ICamera> getAllCamera() {
        return _list;
    }


	public boolean Add(String name, String did, String user, String psw) {
		//先检查是否已经存在，如果存在，就先更新
		ICamera icam = this.getCamera(did);
		// An existing entry keeps its user; only name and password are updated, and true is
		// returned.
		if (icam != null) {
			icam.setName(name); //更新设备名称
			icam.setPwd(psw);//设置密码
			return true;
		}
		icam = EVCamera.Create(name, did, user, psw);
		if (icam != null) {
			_list.add(icam);
			return true;
		}
		// False only when EVCamera.Create gives null.
		return false;
	}

    /**
     * 重新启动未连接的设备
     */
	public void ReConnect() {
		for (ICamera icam : _list) {
			if (!icam.isConnected()) {
				icam.Start();
			}
		}
	}

    /**
     * 关闭列表中所有摄像头
     */
	public void CloseAll() {
		for (ICamera icam : _list) {
            icam.setStatus(0);
			icam.Stop();
		}
	}
	    
	public ICamera getCamera(int nIndex) {
		if (_list.size() > nIndex) {
			return _list.get(nIndex);
		}
		return null;
	}

    /**
     * 获取指定DID的索引值
     */
	public int getIndex(String did) {
		for (int i = 0; i < _list.size(); i++) {
			ICamera cam = _list.get(i);
			if (cam.getID().equals(did)) {
				return i;
			}
		}
		// -1 means no camera has that id.
		return -1;
	}
	
	public int count() {
		return _list.size();
	}

    /**
     * 从相机列表中移除相机
     */
    public void Remove(String did) {
        Iterator<ICamera> iterator = _list.iterator();
        while (iterator.hasNext()) {
            ICamera icam = iterator.next();
            String iid = icam.getID();
            // Removes every entry with that id, not only the first, and TextUtils.equals also
            // matches two nulls.
            if(TextUtils.equals(did,iid)) {
                iterator.remove();
            }
        }
    }

    /**
     * 清空相机列表
     */
	public void Clear() {
		synchronized (this) {
			_list.clear();
		}
	}


	public void Start() {
		// Blocks 300 ms up front plus 250 ms per camera, e.g. 1.3 s for four cameras. Cameras
		// whose status is STATUS_INVALID_USER are not started.
		SystemClock.sleep(300);
		synchronized (this) {
			for (ICamera c  : _list) {
				SystemClock.sleep(250);
				int nStatus = c.getStatus();
				if (nStatus == EVCamera.STATUS_INVALID_USER) {
					continue;
				}
				c.Start();
				Log.i("777", "Start: "+c.getID());
			}
		}
	}
	
	public void Stop() {
		synchronized (this) {	
			for (ICamera c  : _list) {
				SystemClock.sleep(200);
				// Video is stopped before the connection, with 200 ms between cameras.
				if (c.isStartVideo()) {
					c.StopVideo();
				}
				c.Stop();
			}
		}
	}

    /**
     * 获取指定DID的相机
     */
	public ICamera getCamera(String did) {
		// A null or empty id returns null without scanning; otherwise the match is exact and
		// case-sensitive.
		if ( TextUtils.isEmpty(did)) {
			return null;
		}
		for (ICamera c  : _list) {
			if (did.compareTo(c.getID()) == 0) {
				return c;
			}
		}
		return null;
	}


}
