/*
 * Removes a list of cameras one at a time, both on the camera and on the phone. A posted runnable
 * takes the head of the shared list and asks a connected camera to disable this app's user entry.
 * It then waits 500 ms, stops the camera on a worker thread, and wipes its events, recordings,
 * database rows, files and preferences. When that finishes, the camera is dropped from the list,
 * the listener is told, and the runnable is posted again until the list is empty or cancelDelete
 * was called. The singleton keeps the list, listener and cancel flag in shared fields, so a second
 * deleteCameras replaces those of the first.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.fendavex.bean.UserBean;
import com.fendavex.bean.UserInfoBean;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.EventDeleteTable;
import com.fendavex.dbutils.EventDownloadedIndexTable;
import com.fendavex.dbutils.EventIndexTable;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.FileDownloadInfoTable;
import com.fendavex.dbutils.MotionEventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.listener.IRespondListener;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.camera.CameraPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteDeviceUtil {
	private Context context;
	private CameraPrefs cameraPrefs;
	private DeleteDeviceStateListener listener;
	private IRespondListener deleteEventListener=null;
	/**
	 * Bound to the looper of the thread that first builds the singleton; every step of the loop
	 * starts there.
	 */
	private Handler handler = new Handler();
	private static DeleteDeviceUtil instance;
	private boolean progressCancel;
	private List<ICamera> cameraList;

	private DeleteDeviceUtil(Context context){
		this.context = context;
		this.cameraPrefs = CameraPrefs.getInstance(context);
	}

	/**
	 * The context from the first call is kept; contexts passed later are ignored.
	 */
	public synchronized static DeleteDeviceUtil getInstance(Context context){
		if(instance == null){
			instance = new DeleteDeviceUtil(context);
		}
		return instance;
	}

	/**
	 * Keeps deleteList itself and removes each camera from it as that camera finishes. A null or
	 * empty list is finished at once.
	 */
	public void deleteCameras(ArrayList<ICamera> deleteList, DeleteDeviceStateListener listener){
		progressCancel=false;
		cameraList = deleteList;
		this.listener = listener;
		if(deleteList==null || deleteList.size()==0) {
			if(listener!=null)
				listener.onDeviceDeleteFinished();
			return;
		}
		handler.post(runnable_deleteDevice);
	}

	private Runnable runnable_deleteDevice=new Runnable() {
		@Override
		public void run() {
			// Only the head is handled per run; the next run is scheduled from the local cleanup
			// callback, not here.
			if(cameraList!=null && cameraList.size()>0)
			{
				final ICamera camera=cameraList.get(0);
				deleteFromDevice(camera);
				// Blocks the handler's thread for 500 ms between sending the remote request and
				// starting local cleanup; the remote reply is not awaited.
				SystemClock.sleep(500);
				deleteDeviceFromLocal(camera);
			}
		}
	};

	public void cancelDelete() {
		progressCancel=true;
	}

	private void deleteFromDevice(final ICamera deleteCamera){
		// A disconnected camera is skipped without notice, and local cleanup still goes ahead.
		if(!deleteCamera.isConnected())
			return;
		deleteCamera.getUserList(new IRespondListener() {
			@Override
			public void OnResult(String did, int status, Object object) {
				if(object instanceof UserBean){
					UserBean userBean = (UserBean) object;
					UserInfoBean[] userInfoBeanList = userBean.getUserInfoBeans();
					// Disables only the first enabled entry whose name matches the camera's login
					// user, then sends the whole list back; the reply is ignored.
					for(UserInfoBean userInfoBean : userInfoBeanList){
						if(userInfoBean.getEnable() == 1){
							if(userInfoBean.getUserName().equals(deleteCamera.getUser())){
								userInfoBean.setEnable(0);
								break;
							}
						}
					}
					deleteCamera.delUser(deleteCamera.getID(), userBean, new IRespondListener() {
						@Override
						public void OnResult(String did, int status, Object object) {

						}
					});
				}
			}
		});
	}

	private void deleteDeviceFromLocal(final ICamera camera){
		final String did = camera.getID();
		// Runs on deleteEvent's worker thread. A cancel seen when the database cleanup ends gives
		// status 1: the camera's rows are gone, so it is finished here too, and the cancel then
		// ends the loop below.
		deleteEvent(camera, new IRespondListener() {
			@Override
			public void OnResult(String s, int status, Object object) {
				if (status == 0 || status == 1) {
					String deviceHeadFileName = CommonUtils.getDevicePhotoFileName(context, did);
					File headFile = new File(deviceHeadFileName);
					if (headFile.exists()) {
						headFile.delete();
					}
					deleteTempDownloadFiles(camera);
					deleteDownloadedMsgFiles(camera);
					cameraPrefs.deleteDeviceSharedProperty(did);
					cameraPrefs.deleteDeviceSpeakerStatus(did);
					// Removing the camera shrinks the shared list, so the size check below decides
					// whether another camera is posted.
					cameraList.remove(camera);

					if(listener!=null)
						listener.onDeviceDeleteSuccess(did);

					if(progressCancel)
					{
						if(listener!=null)
							listener.onDeviceDeleteFinished();
						return;
					}

					// Posted with a 500 ms gap back onto the handler's thread, since this callback
					// runs on the worker thread.
					if(cameraList.size()>0)
						handler.postDelayed(runnable_deleteDevice, 500);
					else
					{
						if(listener!=null)
							listener.onDeviceDeleteFinished();
					}
				}
			}
		});
	}

	private void deleteEvent(final ICamera camera, final IRespondListener listener) {
		// Stored in a field that deleteAllEvent reads once the cleanup ends.
		this.deleteEventListener = listener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A streaming camera has video and audio stopped first; the camera is stopped
				// before its data is removed.
				stopCamera(camera);
				deleteAllEvent(camera);
			}
		}).start();
	}

	private void stopCamera(ICamera camera) {
		if(camera.isConnected() && camera.isStartVideo()){
			camera.StopVideo();
			camera.StopAudio();
		}
		camera.Stop();
	}

	private void deleteAllEvent(ICamera camera) {
		String did = camera.getID();
		// All event types are requested, so every stored event for the device is visited.
		List<Integer> eventTypeList = Pub.getEventTypeList(Consts.EVENT_CATEGORY_ALL);
		int eventCount = EventTable.count(context, did, eventTypeList);
		// Deletes each event's picture file and, for events with a record index of zero or more,
		// the linked video as well.
		for(int i=0; i<eventCount; i++){
			Map<String, String> eventMap = EventTable.getAt(context, did, eventTypeList, i);
			String picturePath = EventTable.getPicturePath(eventMap);
			if(picturePath != null){
				File file = new File(picturePath);
				if(file.exists()){
					file.delete();
				}
			}
			int recordIndex = EventTable.getRecordIndex(eventMap);
			// A negative record index means no recording is linked.
			if(recordIndex < 0){
				continue;
			}
			int fileID = EventTable.getFileID(eventMap);
			Map<String, String> recordMap = RecordTable.get(context, did, fileID, recordIndex);
			String videoPath = RecordTable.getVideoPath(recordMap);
			if(videoPath != null){
				File file = new File(videoPath);
				if(file.exists()){
					file.delete();
				}
			}
		}
		// Rows are removed only after all file paths have been read from them; in the reverse
		// order the paths would be lost.
		EventTable.Delete(context, did);
		RecordTable.Delete(context, did);
		EventIndexTable.deleteDevice(context, did);
		EventDeleteTable.delete(context, did);
		EventDownloadedIndexTable.delete(context, did);
		FileDownloadInfoTable.getInstance(context).deleteDevice(did);
		MotionEventTable.clearAllEvent(context, did);
		DBHelper.deleteCamera(context, did);
		DBHelper.getInstance(context).close();
		// 0: 继续删除, 1: 已取消
		int status=progressCancel?1:0;
		if(deleteEventListener!=null)
			deleteEventListener.OnResult(did, status, null);

	}

	private void deleteTempDownloadFiles(ICamera camera) {
		String did = camera.getID();
		// Temp files are matched by characters 4 to 9 of the ID plus an .avi ending; the ID needs
		// at least 10 characters or substring throws.
		String suffixDID = did.substring(4, 10);
		File tempFileDir = new File(Pub.getVideoPath(context));
		File[] tempFiles = tempFileDir.listFiles();
		if(tempFiles != null){
			for(File file : tempFiles){
				String fileName = file.getName();
				if(fileName.startsWith(suffixDID) && fileName.endsWith(".avi")){
					file.delete();
				}
			}
		}
	}

	private void deleteDownloadedMsgFiles(ICamera camera){
		String savePath = CommonUtils.getSavePath(context);
		// The per-device folder is named by the camera ID under the save path's Message directory;
		// its files go first because a non-empty directory cannot be deleted.
		String msgFileSavePath = savePath+"/"+"Message"+"/"+camera.getID();
		File msgFileDir = new File(msgFileSavePath);
		if(msgFileDir.exists() && msgFileDir.isDirectory()){
			File[] msgFileArray = msgFileDir.listFiles();
			for(File msgFile : msgFileArray){
				msgFile.delete();
			}
			msgFileDir.delete();
		}
	}


	/**
	 * onDeviceDeleteSuccess comes once per finished camera and onDeviceDeleteFinished once at the
	 * end or after a cancel; during the loop both are called on the worker thread.
	 */
	public interface DeleteDeviceStateListener{
		void onDeviceDeleteSuccess(String did);
		void onDeviceDeleteFinished();
	}
}
