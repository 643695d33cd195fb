/*
 * Static entry point of the SDK; it mostly forwards calls and keeps no state of its own except two
 * public path fields. Library setup (Init, IsInit, DeInit), ID checks and LAN search go to
 * PPCSTran. Create builds one PPCSTran per device and returns it as an ICamera. The listener
 * setters register callbacks on BridgeService, and the AVI, colour-conversion and H.264 helpers
 * pass straight to NativeCaller. The int constants give callers shared names for status,
 * device-type, event, alarm and PTZ codes.
 */
package com.fendavex.camera;

import android.content.Context;
import android.util.Log;

import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.listener.VideoPlayBackTimeStampListener;
import com.fendavex.listener.searchStatusListener;
import com.fendavex.ppcs.BridgeService;
import com.fendavex.ppcs.PPCSTran;

import object.p2pipcam.nativecaller.NativeCaller;

/**
 * EasyView SDK 类<br>
 */
public class EVCamera {

    /**
     * Connection and login states form one run from 0 to 11, with -1 for unknown; the two
     * *_USER_FULL codes carry no STATUS_ prefix but continue the same numbering.
     */
    public static final int STATUS_CONNECTING=0;
    public static final int STATUS_INITIALING=1;
    public static final int STATUS_ON_LINE=2;
    public static final int STATUS_CONNECT_FAILED=3;
    public static final int STATUS_DISCONNECT=4;
    public static final int STATUS_INVALID_ID=5;
    public static final int STATUS_DEVICE_NOT_ON_LINE=6;
    public static final int STATUS_CONNECT_TIMEOUT=7;
    public static final int STATUS_INVALID_PWD=8;
    public static final int STATUS_INVALID_USER=9;
    public static final int LOGIN_USER_FULL=10;
    public static final int CONNECT_USER_FULL=11;
    public static final int STATUS_UNKNOWN=-1;

    /**
     * Selectors for IsValidID(String,int) and StartSearch: only ALL (0) and PPCS (1) lead anywhere
     * in this class, so VSTA (2) makes IsValidID return false and StartSearch start nothing.
     */
    public static final int DEVICE_TYPE_ALL=0;
    public static final int DEVICE_TYPE_PPCS=1;
    public static final int DEVICE_TYPE_VSTA=2;

    public static final int EVENT_CALL=48;
    public static final int EVENT_END_RECORD=514;
    public static final int EVENT_BEGIN_RECORD=513;
    public static final int EVENT_DEVICE_DESTROY = 40;
    public static final int EVENT_PLAY_MUSIC_FINISH = 516;

    public static final int DOORBELL_ALARM = 34;
    public static final int MOTION_ALARM = 1;
    public static final int GPIO_ALARM = 2;
    public static final int EV_EVENT_BODYTEMPALARM = 39;//带温报警事件
    public static final int EV_EVENT_TEMPALARM = 33;//远红外测温报警事件
    public static final int EV_EVENT_HUMALARM = 32;//湿度报警事件
    public static final int EV_EVENT_POWERALARM = 19;//电量报警事件
    public static final int EV_EVENT_VOICEALARM = 18;//语音指令报警事件
    public static final int EV_EVENT_HOVERALARM = 7;//悬浮式身份证读卡器报警事件
    public static final int EV_EVENT_LOWVOL = 42;//低电量报警事件
    public static final int EV_EVENT_MANUAL_FEED = 272;
    public static final int EV_EVENT_PLAN_FEED = 273;
    public static final int EV_EVENT_FEED_FAULT = 274;
    public static final int EV_EVENT_ILLEGAL_UNLOCK = 259;
    public static final int EV_EVENT_BEGIN_MESSAGE = 258;
    public static final int EV_EVENT_OPEN_DOOR=257;//识别成功开门


    /**
     * Each move has an even code, and its stop is that code plus one, e.g. LEFT 4 and LEFT_STOP 5;
     * the pattern continues at 26/27 and 28/29 below.
     */
    public static final int CMD_PTZ_UP=0;
    public static final int CMD_PTZ_UP_STOP=1;
    public static final int CMD_PTZ_DOWN=2;
    public static final int CMD_PTZ_DOWN_STOP=3;
    public static final int CMD_PTZ_LEFT=4;
    public static final int CMD_PTZ_LEFT_STOP=5;
    public static final int CMD_PTZ_RIGHT=6;
    public static final int CMD_PTZ_RIGHT_STOP=7;

    /**
     * The mirror values 0 to 3 reuse the numbers of the first four PTZ moves, so 1 means
     * VERTICAL_MIRROR or UP_STOP depending on the call it is passed to.
     */
    public static final int CMD_PTZ_VERTICAL_MIRROR=1;//上下反转
    public static final int CMD_PTZ_HORIZONAL_MIRROR=2;//左右反转
    public static final int CMD_PTZ_VERHOR_MIRROR=3;//上下左右反转
    public static final int CMD_PTZ_ORIGINAL=0;//正常
    public static final int CMD_PTZ_CENTER=25;
    public static final int CMD_PTZ_UP_DOWN=26;
    public static final int CMD_PTZ_UP_DOWN_STOP=27;
    public static final int CMD_PTZ_LEFT_RIGHT=28;
    public static final int CMD_PTZ_LEFT_RIGHT_STOP=29;

    /**
     * Public static and not set anywhere in this class, so any code in the process can read or
     * overwrite them.
     */
    public static String videoPath;
    public static String photoPath;

    /**
     * Library setup is delegated entirely to PPCSTran, and IsInit below reports its state.
     */
    public static void Init(Context context) {
        PPCSTran.Init(context);
    }

    public static boolean IsInit() {
        return PPCSTran.isInit();
    }

    public static void DeInit(Context context){
        PPCSTran.Free(context);
    }

    public static boolean IsValidID(String id) {
        return PPCSTran.IsValidID(id);
    }

    /**
     * DEVICE_TYPE_ALL returns true without looking at the id; PPCS applies the PPCS format check;
     * any other type is rejected. Example: ("abc", 0) gives true, ("abc", 2) gives false.
     */
    public static boolean IsValidID(String id,int deviceType) {
        if (deviceType == DEVICE_TYPE_ALL) {
            return true;
        } else if (deviceType == DEVICE_TYPE_PPCS) {
            return PPCSTran.IsValidID(id);
        } else {
            return false;
        }
    }

    /**
     * ALL and PPCS both start one PPCSTran search with the same ap, listener and port; the two ifs
     * can never both match. Other device types start nothing but still log.
     */
    public static void StartSearch(String ap,IRespondListener listener,int port,int deviceType){
        if(deviceType==DEVICE_TYPE_PPCS){
            PPCSTran.StartSearch(ap,listener,port);
        }

        if(deviceType==DEVICE_TYPE_ALL){
            PPCSTran.StartSearch(ap,listener,port);
        }
        Log.i("xxx","===SDK-EVCamera.StartSearch===");
    }
    public static void StopSearch(){
        PPCSTran.StopSearch();
    }

    /**
     * 设置搜索状态监听器
     *
     * @param listener 状态监听器
     */
    public static void setSearchStatusListener(searchStatusListener listener){
        PPCSTran.setSearchStatusListener(listener);
    }

    //创建设备
    public static ICamera Create(String deviceName, String id, String user, String pwd) {

        // toLowerCase is called on id, so a null id throws NullPointerException before any device
        // object exists.
        boolean VSTA = id.toLowerCase().startsWith("vsta");

        // Every id gets a PPCSTran holding the name, id, user and password, whatever its prefix.
        return new PPCSTran(deviceName, id, user, pwd);
    }

    /**
     * 设置设备回调监听器
     *
     * @param callBack 终端状态监听器
     */

    public static void setStatusListener(IRespondListener callBack) {
        // All listener setters here are static calls on BridgeService, so a listener is not tied
        // to any one ICamera returned by Create.
        BridgeService.setStatusListener(callBack);
    }

    /**
     * 设置视频回调监听器
     *
     * @param callBack 视频监听器
     */

    public static void setVideoListener(IVideoDataListener callBack) {
        // Live video and playback video use separate setters, setVideoListener here and
        // setPlayBackVideoListener below, although both take an IVideoDataListener.
        BridgeService.setVideoDataListener(callBack);
    }

    /**
     * 设置音频回调监听器
     *
     * @param callBack 音频监听器
     */

    public static void setAudioListener(IDataListener callBack) {
        BridgeService.setAudioListener(callBack);
    }

    /**
     * 设置报警回调监听器
     *
     * @param callBack 报警监听器
     */

    public static void setAlarmListener(IRespondListener callBack){
        BridgeService.setAlarmListener(callBack);
    }

    /**
     * 设置回放视频数据回调监听器
     *
     * @param callBack 回放视频数据监听器
     */

    public static void setPlayBackVideoListener(IVideoDataListener callBack){
        BridgeService.setPlayBackVideoDataListener(callBack);
    }

    /**
     * 设置视频回放获取进度状态的回调监听器
     *
     * @param callBack 状态监听器
     */
    public static void setVideoPlayBackTimeStampListener(VideoPlayBackTimeStampListener callBack){
        BridgeService.setVideoPlayBackTimeStampListener(callBack);
    }

    public static void setVideoPlayBackMessageNotify(BridgeService.PlayBackInterface in)

    {
        BridgeService.setPlayBackInterface(in);
    }

    //打开AVI文件
    public static int OpenAvi(String path, String fileName, int fps, int width, int height){
        // The AVI, conversion and decode helpers pass their arguments to NativeCaller unchanged
        // and return its int result as is.
        return NativeCaller.OpenAvi(path,fileName,fps,width,height);
    }

    //关闭AVI文件
    public static int CloseAvi(){
        return NativeCaller.CloseAvi();
    }

    //写入数据
    public static int WriteData(byte[] data,int key,int length){
        return NativeCaller.WriteData(data,key,length);
    }

    //YUV转RGB
    public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height){
        // By the usual YUV420 and RGB565 layouts, yuv holds width*height*3/2 bytes and rgb needs
        // width*height*2, so 640x480 means 460800 bytes in and 614400 out.
        return NativeCaller.YUV4202RGB565(yuv,rgb,width,height);
    }

    //媒体解码
    public static int DecodeH264Frame(byte[] dst_picture, int dst_gotoffset, byte[] h264_buff, int iLen, int[] width_pheight){
        return NativeCaller.DecodeH264Frame(dst_picture,dst_gotoffset,h264_buff,iLen,width_pheight);
    }

    /**
     * The match is case-sensitive and does not lowercase first, so "VSTA01" gives true but
     * "vsta01" gives false; a null id throws.
     */
    public static boolean isVSTA(String id){
       return id.startsWith("VSTA");
    }
}
