package com.fendavex.protocol.enumset;

/**
 * Codes sit in decimal-hundred blocks: 0x64 = 100 for SD actions, 0xC8 = 200 for SD lists, 0x12C =
 * 300 for config, 0x3E8 = 1000 for socket kinds, 0x7D0 = 2000 for notices and 0x898 = 2200 for
 * talk.
 */
public class CMD_TYPE {
	// JH USe
	public static final int JH_NET_CMD_START_CODE = 0x4A485354; // 'JHST' 协议标志

	/**
	 * Sizes T_NET_USER: 8 slots × 76 bytes = 608.
	 */
	public static final int PPCS_MAX_USER_NUM = 8; // PPCS 支持的最大用户数量

	/**
	 * 0x6688 is 26248, inside the short range, so the cast keeps the value.
	 */
	public static short JH_NET_VERSION = (short) 0x6688;

	public static final int CMD_LOGIN = 0x00;// 登录指令
	public static final int CMD_REBOOT = 0x01;// 重启
	public static final int CMD_RESET = 0x02;// 恢复出厂设置 不恢复IP，密码
	public static final int CMD_RESTORE = 0x03;// 恢复出厂设置， 恢复IP，密码。
	public static final int CMD_ADJUST_TIME = 0x04;// 同步设备当前时间
	public static final int CMD_CONTROL_STREAM = 0x05;// 控制码流
	public static final int CMD_GET_EVENT_LIST = 0x06;// 获取报警事件列表
	public static final int CMD_PTZ_CONTROL = 0x07;// PTZ 控制指令
	public static final int CMD_KEEP_LIVE = 0x08;// 心跳包
	public static final int CMD_LV_OPEN = 0x09;// 实时视频打开
	public static final int CMD_LV_FORCE_I = 0x0A;// 实时视频请求强制发I帧数据
	public static final int CMD_LV_CLOSE = 0x0B;// 实时视频关闭
	public static final int CMD_PB_OPEN_BY_FILE = 0x0C;// 回放视频通过文件名称打开
	public static final int CMD_PB_OPEN_BY_TIME = 0x0D;// 回放视频通过时间打开
	public static final int CMD_PB_CLOSE = 0x0E;// 回放视频关闭
	public static final int CMD_PB_PAUSE = 0x0F;// 视频回放暂停
	public static final int CMD_DOWNLOAD_START = 0x11;// 开始文件下载（直接通知设备开始下载某时间段或者某文件的所有数据，下载数据在指定的 socket 通道上传空）
	public static final int CMD_DOWNLOAD_STOP = 0x12;// 文件下载停止下载 传空
	/**
	 * By value 0x10 sits between 0x0F and 0x11, though it is listed after 0x12.
	 */
	public static final int CMD_RM_SD_FILE = 0x10;// 删除文件
	public static final int CMD_DEL_SD_EVENT = 0x13;// 删除文件
	public static final int CMD_CLR_SD_EVENT = 0x14;// 清空文件 清空SD 卡上录像文件 传空
	public static final int CMD_GET_SD_INFO = 0x64;// 获取SD 卡信息
	public static final int CMD_SNAP_TO_SD = 0x65;// 拍照
	public static final int CMD_SD_REC_START = 0x66;// SD卡录像
	public static final int CMD_SD_REC_STOP = 0x67;// SD卡停止录像 传空
	public static final int CMD_SD_FORMAT = 0x68;// SD 卡格式化 传空
	public static final int CMD_SD_FORMAT_GET_PROCESS = 0x69;// SD卡格式化进度 传空

	public static final int CMD_GET_SD_REC_DIR_LIST = 0xC8;// 获取存储部分录像目录列表
	public static final int CMD_GET_SD_REC_FILE_LIST = 0xC9;// 获取存储部分录像文件列表。
	public static final int CMD_GET_SD_SNAP_DIR_LIST = 0xCA;// 获取存储部分拍照目录列表
	public static final int CMD_GET_SD_SNAP_FILE_LIST = 0xCB;// 获取存储部分拍照文件列表。

	/**
	 * In this block each SET code is its GET code + 1. 0x140 and 0x141 have no SET pair.
	 */
	public static final int CMD_GET_CONFIG_IMAGE = 0x12C;// 获取图形设置
	public static final int CMD_SET_CONFIG_IMAGE = 0x12D;// 设置图形
	public static final int CMD_GET_CONFIG_VIDEO = 0x12E;// 获取视频信息
	public static final int CMD_SET_CONFIG_VIDEO = 0x12F;// 设置视频信息
	public static final int CMD_GET_CONFIG_SYSTEM = 0x130;// 获取基本信息
	public static final int CMD_SET_CONFIG_SYSTEM = 0x131;// 设置基本信息，主要针对设备名称。
	public static final int CMD_GET_CONFIG_MD = 0x132;// 获取移动侦测
	public static final int CMD_SET_CONFIG_MD = 0x133;// 设置移动侦测设置
	public static final int CMD_GET_CONFIG_SD_REC = 0x134;// 获取定时录像设置
	public static final int CMD_SET_CONFIG_SD_REC = 0x135;// 设置定时录像设置
	public static final int CMD_GET_CONFIG_LED = 0x136;// 获取指示灯设置
	public static final int CMD_SET_CONFIG_LED = 0x137;// 设置指示灯设置
	public static final int CMD_GET_CONFIG_NET_TRANSFER = 0x138;// 获取是否把音频编码数据发送到网络上。
	public static final int CMD_SET_CONFIG_NET_TRANSFER = 0x139;// 设置是否把音频编码数据发送到网络上。
	public static final int CMD_GET_CONFIG_DEVICE_TIME_AND_ZONE = 0x13A;// 获取设备当前时间和时区。
	public static final int CMD_SET_CONFIG_DEVICE_TIME_AND_ZONE = 0x13B;// 设置设备当前时间和时区。
	public static final int CMD_GET_CONFIG_USER = 0x13C;// 获取用户。
	public static final int CMD_SET_CONFIG_USER = 0x13D;// 设置用户。
	public static final int CMD_GET_CONFIG_VIDEO_LEVEL = 0x13E;// 获取实时视频设置的画质。
	public static final int CMD_SET_CONFIG_VIDEO_LEVEL = 0x13F;// 设置实时视频设置的画质。
	public static final int CMD_GET_CONFIG_LEVEL_INFO = 0x140;// 获取画质的相关信息。
	public static final int CMD_GET_BATTERY_INFO = 0x141;// 获取电池信息。

	public static final int CMD_TALK_START = 0x898; // 开启对讲。
	public static final int CMD_TALK_STOP = 0x899; // 关闭对讲

	/**
	 * These do not map to E_NOTICE_TYPE by subtracting 0x7D0. That gives 0–2 for the first three,
	 * but 0x7D4 gives 4 while E_NOTICE_VOLTA_STATUS is 3.
	 */
	public static final int NOTICE_SD_STATUS = 0x7D0; // 存储部分状态变化通知。
	public static final int NOTICE_ALARM_MD = 0x7D1; // 移动侦测视频报警通知。
	public static final int NOTICE_BUTTON_STATUS = 0x7D2; // 传感器按钮状态改变
	public static final int NOTICE_VOLTA_STATUS = 0x7D4; // 电压状态改变。

	public static final int CMD_DATA_SOCK = 0x3E8; // 数据端口
	public static final int CMD_NOTICE_SOCK = 0x3E9; // 通知端口
	public static final int CMD_DOWNLOAD_SOCK = 0x3EA; // 下载端口
	public static final int CMD_SEARCH_SOCK = 0x3EB; // 搜索端口
}
