/*
 * Builds the byte packets a client sends for a device command protocol: a 16-byte header followed
 * by a payload specific to each command. Each nested class pairs a command or notice identifier
 * with a declared payload size. Where a command has a payload, its class also holds one field of
 * the matching payload type, so struct_size is the value the header's length field should carry.
 * The static Make methods fill a CommandStruct with the start code, the command identifier, the
 * payload length, the protocol version and a session id of 0. They then pack that header and the
 * payload, in that order, with a little-endian StructPacker and return the bytes. The header
 * always comes first, and its length field counts only the payload bytes after it.
 */
package com.fendavex.protocol;

import com.fendavex.protocol.command.T_NET_DEVICE_TIME_AND_ZONE;
import com.fendavex.protocol.command.T_NET_DOWNLOAD;
import com.fendavex.protocol.command.T_NET_EVENT_INFO;
import com.fendavex.protocol.command.T_NET_EVENT_LIST;
import com.fendavex.protocol.command.T_NET_IMAGE_INFO;
import com.fendavex.protocol.command.T_NET_LED_INFO;
import com.fendavex.protocol.command.T_NET_LEVEL_INFO;
import com.fendavex.protocol.command.T_NET_LOGIN;
import com.fendavex.protocol.command.T_NET_MD;
import com.fendavex.protocol.command.T_NET_NOTICE_ALARM_MD;
import com.fendavex.protocol.command.T_NET_NOTICE_BUTTON_STATUS;
import com.fendavex.protocol.command.T_NET_NOTICE_SD_STATUS;
import com.fendavex.protocol.command.T_NET_NOTICE_VOLTA_STATUS;
import com.fendavex.protocol.command.T_NET_PB_TIME_POINT;
import com.fendavex.protocol.command.T_NET_REC;
import com.fendavex.protocol.command.T_NET_REC_TIME;
import com.fendavex.protocol.command.T_NET_SD_FILE;
import com.fendavex.protocol.command.T_NET_SD_FILE_INFO;
import com.fendavex.protocol.command.T_NET_SD_REC_CONTROL;
import com.fendavex.protocol.command.T_NET_SD_REC_DIR_LIST;
import com.fendavex.protocol.command.T_NET_SD_REC_FILE_LIST;
import com.fendavex.protocol.command.T_NET_SD_SNAP_DIR_LIST;
import com.fendavex.protocol.command.T_NET_SD_SNAP_FILE_LIST;
import com.fendavex.protocol.command.T_NET_STREAM_CONTROL;
import com.fendavex.protocol.command.T_NET_STREAM_TYPE;
import com.fendavex.protocol.command.T_NET_SYSTEM_INFO;
import com.fendavex.protocol.command.T_NET_TIME;
import com.fendavex.protocol.command.T_NET_TRANSFER;
import com.fendavex.protocol.command.T_NET_USER;
import com.fendavex.protocol.command.T_NET_USER_INFO;
import com.fendavex.protocol.command.T_NET_UTC_TIME_ZONE;
import com.fendavex.protocol.command.T_NET_VIDEO_INFO;
import com.fendavex.protocol.command.T_NET_VIDEO_LEVEL;
import com.fendavex.protocol.command.T_SD_FILE_LIST;
import com.fendavex.protocol.enumset.CMD_TYPE;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;

import struct.StructClass;
import struct.StructException;
import struct.StructField;
import struct.StructPacker;

/**
 * Holds the layouts as static nested classes and the packet builders as static methods; nothing
 * here keeps state between calls, so each Make method starts from a fresh packer and a fresh
 * header.
 */
public class CommandDefs {

	/**
	 * 命令头
	 * */
	@StructClass
	public static class CommandStruct {
		
		/**
		 * Sum of the field widths below: three 4-byte ints plus two 2-byte shorts, 12 + 4 = 16,
		 * written as 4*4; this constant must change if a header field is added or resized.
		 */
		public static final int struct_size = 4*4;
		
		/**
		 * The order values fix the packing order, so start_code is the first four bytes written;
		 * every builder here sets it from CMD_TYPE.JH_NET_CMD_START_CODE.
		 */
		@StructField(order = 0)
		public int start_code;
		/**
		 * Command identifier, taken from a CMD_ID constant or from a cmd_id argument.
		 */
		@StructField(order = 1)
		public int type;
		/**
		 * Counts payload bytes only, not these 16 header bytes; MakeSimpleCommandPacket derives it
		 * as 4 per int, and the other builders copy a struct_size.
		 */
		@StructField(order = 2)
		public int length;
		@StructField(order = 3)
		public short version;
		/**
		 * Every builder in this class sends 0 here.
		 */
		@StructField(order = 4)
		public short sid;
	}
	
	/**
	 * 请求命令头
	 * */
	@StructClass
	public static class CommandReqStruct {
		/**
		 * Header plus one 4-byte int: 16 + 4 = 20 bytes.
		 */
		public static final int struct_size = CommandStruct.struct_size + 4;
		
		@StructField(order = 0)
		public CommandStruct header;
		
		/**
		 * Packed after the 16 header bytes, so it starts at byte offset 16.
		 */
		@StructField(order = 1)
		public int ret;
		
		/**
		 * Allocates the nested header so that a new instance has a CommandStruct to pack or fill
		 * instead of a null field.
		 */
		public CommandReqStruct() {
			header = new CommandStruct();
		}
	}

	/**
	 * The CMD_ID and struct_size in these classes are the values placed in the header; a class
	 * with struct_size 0 declares no field and is sent as a bare 16-byte header.
	 */
	@StructClass
	public static class Command_Login {
		public static final int CMD_ID = 0;
		/**
		 * MakeLoginPacket copies this size into the header length.
		 */
		public static final int struct_size = 64;
		
		@StructField(order = 0)
		public T_NET_LOGIN login = new T_NET_LOGIN();
	}
	
	/**
	 * A zero-size command like this one matches MakeSimpleCommandPacket called with no ints:
	 * length 4*0 = 0, giving a 16-byte packet.
	 */
	@StructClass
	public static class Command_Reboot {
		public static final int CMD_ID = 1;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_Reset {
		public static final int CMD_ID = 2;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_Restore {
		public static final int CMD_ID = 3;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_AdjustTime {
		public static final int CMD_ID = 4;
		/**
		 * MakeAdjustTimePacket fills the single T_NET_UTC_TIME_ZONE field with the UTC and zone
		 * offsets and writes 16 as the header length.
		 */
		public static final int struct_size = 16;
	
		@StructField(order = 0)
		public T_NET_UTC_TIME_ZONE utcTimeZone = new T_NET_UTC_TIME_ZONE();
	}
		
	@StructClass
	public static class Command_ControlStream {
		public static final int CMD_ID = 5;
		/**
		 * No builder below packs this class directly; with MakeSimpleCommandPacket, two ints give
		 * a length of 4*2 = 8, matching struct_size.
		 */
		public static final int struct_size = 8;
		
		@StructField(order = 0)
		public T_NET_STREAM_CONTROL streamControl = new T_NET_STREAM_CONTROL();
	}
	
	@StructClass
	public static class Command_GetEventList {
		public static final int CMD_ID = 6;
		/**
		 * As with the entry above, four ints passed to MakeSimpleCommandPacket give 4*4 = 16, the
		 * same length as this payload.
		 */
		public static final int struct_size = 16;
		
		@StructField(order = 0)
		public T_NET_EVENT_LIST eventList = new T_NET_EVENT_LIST();
	}
	
	@StructClass
	public static class Command_StartSDRec {
		/**
		 * Start and stop share the T_NET_SD_REC_CONTROL payload and its 8-byte size; they differ
		 * only in identifier, 102 versus 103.
		 */
		public static final int CMD_ID = 102;
		public static final int struct_size = 8;
		
		@StructField(order = 0)
		public T_NET_SD_REC_CONTROL sdControl = new T_NET_SD_REC_CONTROL();
	}
	
	@StructClass
	public static class Command_StopSDRec {
		public static final int CMD_ID = 103;
		public static final int struct_size = 8;
		
		@StructField(order = 0)
		public T_NET_SD_REC_CONTROL sdControl = new T_NET_SD_REC_CONTROL();
	}
	
	@StructClass
	public static class Command_GetSDInfo {
		/**
		 * Identifiers 100 to 105 are not laid out in numeric order in this class; each command is
		 * identified by its CMD_ID value alone.
		 */
		public static final int CMD_ID = 100;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_SnapShot {
		public static final int CMD_ID = 101;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_SDFormat {
		public static final int CMD_ID = 104;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_GetSDFormateProcess {
		public static final int CMD_ID = 105;
		public static final int struct_size = 0;
	}
	
	
	@StructClass
	public static class Command_LVOpen {
		public static final int CMD_ID = 9;
		/**
		 * LVOpen, LVForceI and LVClose each carry a 4-byte T_NET_STREAM_TYPE, the same size as one
		 * int passed to MakeSimpleCommandPacket (4*1 = 4).
		 */
		public static final int struct_size = 4;
	
		@StructField(order = 0)
		public T_NET_STREAM_TYPE streamType = new T_NET_STREAM_TYPE();
	}

	@StructClass
	public static class Command_LVForceI {
		public static final int CMD_ID = 10;
		public static final int struct_size = 4;
		
		@StructField(order = 0)
		public T_NET_STREAM_TYPE streamType = new T_NET_STREAM_TYPE();
	}
	
	
	//////////////////////////////回放SD//////////////////////////////////
	
	@StructClass
	public static class Command_LVClose {
		public static final int CMD_ID = 11;
		public static final int struct_size = 4;
		
		@StructField(order = 0)
		public T_NET_STREAM_TYPE streamType = new T_NET_STREAM_TYPE();
	}
	
	
	
	@StructClass
	public static class Command_PlaybackByFile {
		public static final int CMD_ID = 12;
		/**
		 * MakePlaybackByFilePacket fills this payload with a file name and size and writes 40 as
		 * the header length.
		 */
		public static final int struct_size = 40;
		
		@StructField(order = 0)
		public T_NET_SD_FILE_INFO sdFileInfo = new T_NET_SD_FILE_INFO();
	}
	
	@StructClass
	public static class Command_PlaybackByTime {
		public static final int CMD_ID = 13;
		/**
		 * The payload holds start and stop times plus mode and st_type; MakePlaybackByTimePacket
		 * writes 56 as the length.
		 */
		public static final int struct_size = 56;
		
		@StructField(order = 0)
		public T_NET_PB_TIME_POINT pbTimePoint = new T_NET_PB_TIME_POINT();
	}
	
	@StructClass
	public static class Command_PlaybackClose {
		public static final int CMD_ID = 14;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_PlaybackPause {
		public static final int CMD_ID = 15;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_DeleteSDFile {
		public static final int CMD_ID = 16;
		/**
		 * MakeDeleteSDFilePacket fills this payload with dirType, fileType and filePath.
		 */
		public static final int struct_size = 72;
		
		@StructField(order = 0)
		public T_NET_SD_FILE sdFile = new T_NET_SD_FILE();
	}
	
	@StructClass
	public static class Command_DownloadStart {
		public static final int CMD_ID = 17;
		/**
		 * Same 72-byte size as Command_DeleteSDFile, though the payload types differ.
		 */
		public static final int struct_size = 72;
		
		@StructField(order = 0)
		public T_NET_DOWNLOAD download = new T_NET_DOWNLOAD();
	}
	
	@StructClass
	public static class Command_DownloadStop {
		public static final int CMD_ID = 18;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_DeleteSDEvent {
		public static final int CMD_ID = 19;
		/**
		 * MakeDeleteSDEventPacket sends this id but packs a bare T_NET_EVENT_INFO instead of this
		 * wrapper; the header length still comes from this 52.
		 */
		public static final int struct_size = 52;
		
		@StructField(order = 0)
		public T_NET_EVENT_INFO eventInfo = new T_NET_EVENT_INFO();
	}
	
	@StructClass
	public static class Command_ClearSDEvent {
		public static final int CMD_ID = 20;
		public static final int struct_size = 0;
	}

	
	
	/////////////////////////////配置/////////////////////////////////////
	
	@StructClass
	public static class Command_GetConfigImage {
		/**
		 * Configuration commands come in get/set pairs with consecutive ids from 300 to 319, even
		 * for get and odd for set, and each pair shares one payload type and size.
		 */
		public static final int CMD_ID = 300;
		public static final int struct_size = 12;
		
		@StructField(order = 0)
		public T_NET_IMAGE_INFO iamgeInfo = new T_NET_IMAGE_INFO();
	}
	
	@StructClass
	public static class Command_SetConfigImage {
		public static final int CMD_ID = 301;
		public static final int struct_size = 12;
		
		@StructField(order = 0)
		public T_NET_IMAGE_INFO iamgeInfo = new T_NET_IMAGE_INFO();
	}
	
	@StructClass
	public static class Command_GetConfigVideo {
		public static final int CMD_ID = 302;
		public static final int struct_size = 36;
		
		@StructField(order = 0)
		public T_NET_VIDEO_INFO videoInfo = new T_NET_VIDEO_INFO();
	}
	
	@StructClass
	public static class Command_SetConfigVideo {
		public static final int CMD_ID = 303;
		public static final int struct_size = 36;
		
		@StructField(order = 0)
		public T_NET_VIDEO_INFO videoInfo = new T_NET_VIDEO_INFO();
	}
	
	@StructClass
	public static class Command_GetConfigSystem {
		public static final int CMD_ID = 304;
		/**
		 * MakeConfigSystemPacket writes 96 as the length for any cmd_id, reading
		 * Command_SetConfigSystem.struct_size, which equals this value.
		 */
		public static final int struct_size = 96;
		
		@StructField(order = 0)
		public T_NET_SYSTEM_INFO systemInfo = new T_NET_SYSTEM_INFO();
	}
	
	@StructClass
	public static class Command_SetConfigSystem {
		public static final int CMD_ID = 305;
		public static final int struct_size = 96;
		
		@StructField(order = 0)
		public T_NET_SYSTEM_INFO systemInfo = new T_NET_SYSTEM_INFO();
	}
	
	@StructClass
	public static class Command_GetConfigMD {
		public static final int CMD_ID = 306;
		public static final int struct_size = 8;
		
		@StructField(order = 0)
		public T_NET_MD md = new T_NET_MD();
	}
	
	@StructClass
	public static class Command_SetConfigMD {
		public static final int CMD_ID = 307;
		public static final int struct_size = 8;
		
		@StructField(order = 0)
		public T_NET_MD md = new T_NET_MD();
	}
	
	@StructClass
	public static class Command_GetConfigSDRec {
		public static final int CMD_ID = 308;
		/**
		 * MakeConfigSDRec builds this 352-byte payload field by field instead of from a T_NET_REC.
		 */
		public static final int struct_size = 352;
		
		@StructField(order = 0)
		public T_NET_REC rec = new T_NET_REC();
	}
	
	@StructClass
	public static class Command_SetConfigSDRec {
		public static final int CMD_ID = 309;
		public static final int struct_size = 352;
		
		@StructField(order = 0)
		public T_NET_REC rec = new T_NET_REC();
	}
	
	@StructClass
	public static class Command_GetConfigLed {
		public static final int CMD_ID = 310;
		/**
		 * Get and set share a 4-byte T_NET_LED_INFO payload.
		 */
		public static final int struct_size = 4;
		
		@StructField(order = 0)
		public T_NET_LED_INFO leds = new T_NET_LED_INFO();
	}
	
	
	@StructClass
	public static class Command_SetConfigLed {
		public static final int CMD_ID = 311;
		public static final int struct_size = 4;
		
		@StructField(order = 0)
		public T_NET_LED_INFO leds = new T_NET_LED_INFO();
	}
	
	@StructClass
	public static class Command_GetConfigNetTransfer {
		public static final int CMD_ID = 312;
		public static final int struct_size = 8;
		
		@StructField(order = 0)
		public T_NET_TRANSFER transfer = new T_NET_TRANSFER();
	}
	
	@StructClass
	public static class Command_SetConfigNetTransfer {
		public static final int CMD_ID = 313;
		public static final int struct_size = 8;
		
		@StructField(order = 0)
		public T_NET_TRANSFER transfer = new T_NET_TRANSFER();
	}
	
	@StructClass
	public static class Command_GetConfigDeviceTime {
		public static final int CMD_ID = 314;
		public static final int struct_size = 32;
		
		@StructField(order = 0)
		public T_NET_DEVICE_TIME_AND_ZONE deviceTimeAndZone = new T_NET_DEVICE_TIME_AND_ZONE();
	}
	
	@StructClass
	public static class Command_SetConfigDeviceTime {
		public static final int CMD_ID = 315;
		public static final int struct_size = 32;
		
		@StructField(order = 0)
		public T_NET_DEVICE_TIME_AND_ZONE deviceTimeAndZone = new T_NET_DEVICE_TIME_AND_ZONE();
	}
	
	@StructClass
	public static class Command_GetConfigUser {
		public static final int CMD_ID = 316;
		/**
		 * MakeConfigUserPacket writes this 608 as the length whatever the length of the array it
		 * is given.
		 */
		public static final int struct_size = 608;
		
		@StructField(order = 0)
		public T_NET_USER userInfo = new T_NET_USER();
	}
	
	@StructClass
	public static class Command_SetConfigUser {
		public static final int CMD_ID = 317;
		public static final int struct_size = 608;
		
		@StructField(order = 0)
		public T_NET_USER userInfo = new T_NET_USER();
	}
	
	@StructClass
	public static class Command_GetVideoLevel {
		public static final int CMD_ID = 318;
		/**
		 * Get and set share a 4-byte T_NET_VIDEO_LEVEL payload under ids 318 and 319.
		 */
		public static final int struct_size = 4;
		
		@StructField(order = 0)
		public T_NET_VIDEO_LEVEL videoLevel = new T_NET_VIDEO_LEVEL();
	}
	
	
	@StructClass
	public static class Command_SetVideoLevel {
		public static final int CMD_ID = 319;
		public static final int struct_size = 4;
		
		@StructField(order = 0)
		public T_NET_VIDEO_LEVEL videoLevel = new T_NET_VIDEO_LEVEL();
	}
	@StructClass
	public static class Command_GetConfigLevelInfo {
		/**
		 * No set class is declared here for level info or battery info, ids 320 and 321; battery
		 * info has no payload.
		 */
		public static final int CMD_ID = 320;
		public static final int struct_size = 40;
		
		@StructField(order = 0)
		public T_NET_LEVEL_INFO levelInfo = new T_NET_LEVEL_INFO();
	}
	@StructClass
	public static class Command_GetBatteryInfo {
		public static final int CMD_ID = 321;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_SDRecDirList {
		/**
		 * Ids 200 to 203 cover the SDRec and SDSnap dir and file lists, each with a 60-byte
		 * payload of its own list type.
		 */
		public static final int CMD_ID = 200;
		public static final int struct_size = 60;
		
		@StructField(order = 0)
		public T_NET_SD_REC_DIR_LIST sdRecDirList = new T_NET_SD_REC_DIR_LIST();
	}
	
	
	@StructClass
	public static class Command_SDRecFileList {
		public static final int CMD_ID = 201;
		public static final int struct_size = 60;
		
		@StructField(order = 0)
		public T_NET_SD_REC_FILE_LIST sdRecFileList = new T_NET_SD_REC_FILE_LIST();
	}
	
	@StructClass
	public static class Command_SDSnapDirList {
		public static final int CMD_ID = 202;
		public static final int struct_size = 60;
		
		@StructField(order = 0)
		public T_NET_SD_SNAP_DIR_LIST sdSnapDirList = new T_NET_SD_SNAP_DIR_LIST();
	}
	
	@StructClass
	public static class Command_SDSnapFileList {
		public static final int CMD_ID = 203;
		public static final int struct_size = 60;
		
		@StructField(order = 0)
		public T_NET_SD_SNAP_FILE_LIST sdSnapFileList = new T_NET_SD_SNAP_FILE_LIST();
	}
	
	/**
	 * 通知命令
	 * 
	 * */
	
	@StructClass
	public static class Notice_SDStatus {
		/**
		 * Notice classes carry notice_type instead of CMD_ID, with values from 2000; no builder in
		 * this class uses them.
		 */
		public static final int notice_type = 2000;
		public static final int struct_size = 4;
		
		@StructField(order = 0)
		public T_NET_NOTICE_SD_STATUS sdStatus = new T_NET_NOTICE_SD_STATUS();
	}
	
	@StructClass
	public static class Notice_AlarmMd {
		public static final int notice_type = 2001;
		public static final int struct_size = 24;
		
		@StructField(order = 0)
		public T_NET_NOTICE_ALARM_MD alarmMd = new T_NET_NOTICE_ALARM_MD();
	}
	
	@StructClass
	public static class Notice_ButtonStatus {
		public static final int notice_type = 2002;
		public static final int struct_size = 20;
		
		@StructField(order = 0)
		public T_NET_NOTICE_BUTTON_STATUS buttonStatus = new T_NET_NOTICE_BUTTON_STATUS();
	}
	@StructClass
	public static class Notice_VoltaStatus {
		public static final int notice_type = 2004;
		public static final int struct_size = 4;
		
		@StructField(order = 0)
		public T_NET_NOTICE_VOLTA_STATUS voltaStatus = new T_NET_NOTICE_VOLTA_STATUS();
	}
	
	@StructClass
	public static class Command_TalkStart {
		/**
		 * Talk start and stop have no payload, so MakeSimpleCommandPacket called with only the id
		 * gives a 16-byte packet.
		 */
		public static final int CMD_ID = 2200;
		public static final int struct_size = 0;
	}
	
	@StructClass
	public static class Command_TalkStop {
		public static final int CMD_ID = 2201;
		public static final int struct_size = 0;
	}
	
	
	/**
	 * Builds a header-only or int-list packet. Length is 4 bytes per vararg, so
	 * MakeSimpleCommandPacket(9, 1) gives length 4 and a 20-byte packet, and a call with no ints
	 * gives length 0 and 16 bytes.
	 */
	public static byte[] MakeSimpleCommandPacket(int cmd_id, int...input) throws StructException {
		// Little-endian order applies to every field, header and payload alike, and every builder
		// here uses the same order.
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = cmd_id;
		// Set from the argument count before anything is packed; 4*input.length relies on each
		// value being written as a 4-byte int.
		commandStruct.length = (4*input.length);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		// The header is written first so that the ints follow it directly, starting at byte 16.
		packer.writeObject(commandStruct);
		
		for (int i : input) {
			// An IOException from writeInt is printed and the loop moves on to the next value, so
			// this method declares only StructException.
			try {
				packer.writeInt(i);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return packer.toArray();
	}

	/**
	 * Copies the user name and password into the T_NET_LOGIN payload with setString, then packs
	 * header and payload.
	 */
	public static byte[] MakeLoginPacket(String userName, String password) throws StructException {
		
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = Command_Login.CMD_ID;
		// The length is the 64-byte login payload, giving 16 + 64 = 80 bytes when the payload
		// packs to its declared size.
		commandStruct.length = (Command_Login.struct_size);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		Command_Login command_Login = new Command_Login();
		command_Login.login.user.setString(userName);
		command_Login.login.passwd.setString(password);
		
		// Header before payload, as in every builder here.
		packer.writeObject(commandStruct);
		packer.writeObject(command_Login);
		
		return packer.toArray();
	}
	
	
	/**
	 * Both offsets are stored as given; the 16-byte length gives a 32-byte packet when the payload
	 * packs to that size.
	 */
	public static byte[] MakeAdjustTimePacket(long utc_offset, long zone_offset) throws StructException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = Command_AdjustTime.CMD_ID;
		commandStruct.length = (Command_AdjustTime.struct_size);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		
		Command_AdjustTime command_AdjustTime = new Command_AdjustTime();
		command_AdjustTime.utcTimeZone.utc_offset = utc_offset;
		command_AdjustTime.utcTimeZone.zone_offset = zone_offset;
		
		packer.writeObject(commandStruct);
		packer.writeObject(command_AdjustTime);
		
		return packer.toArray();
	}
	
	
	/**
	 * The path goes into sdFileInfo.file_name through setString and the size into file_size; with
	 * the 40-byte length, the packet totals 56 bytes when the payload packs to 40.
	 */
	public static byte[] MakePlaybackByFilePacket(String filePath, long fileSize) throws StructException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = Command_PlaybackByFile.CMD_ID;
		commandStruct.length = (Command_PlaybackByFile.struct_size);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		Command_PlaybackByFile commandPlayback = new Command_PlaybackByFile();
		commandPlayback.sdFileInfo.file_name.setString(filePath);
		commandPlayback.sdFileInfo.file_size = fileSize;
		
		packer.writeObject(commandStruct);
		packer.writeObject(commandPlayback);
		
		return packer.toArray();
	}
	
	/**
	 * The caller's T_NET_TIME objects are assigned by reference into pbTimePoint, not copied, and
	 * are packed together with mode and st_type.
	 */
	public static byte[] MakePlaybackByTimePacket(T_NET_TIME start_time, T_NET_TIME stop_time, int mode, int st_type) throws StructException, IOException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = Command_PlaybackByTime.CMD_ID;
		commandStruct.length = (Command_PlaybackByTime.struct_size);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		Command_PlaybackByTime commandPlayback = new Command_PlaybackByTime();
		commandPlayback.pbTimePoint.start = start_time;
		commandPlayback.pbTimePoint.stop = stop_time;
		commandPlayback.pbTimePoint.mode = mode;
		commandPlayback.pbTimePoint.st_type = st_type;
		
		packer.writeObject(commandStruct);
		packer.writeObject(commandPlayback);
		
		return packer.toArray();
	}
	
	
	/**
	 * Takes cmd_id so that one builder can send either get (304) or set (305); in both cases the
	 * length is 96 from Command_SetConfigSystem, equal to Command_GetConfigSystem's size.
	 */
	public static byte[] MakeConfigSystemPacket(int cmd_id, String firmware, String buildtime, String app_jhver) throws StructException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = cmd_id;
		commandStruct.length = (Command_SetConfigSystem.struct_size);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		// Packs a bare T_NET_SYSTEM_INFO with only firmware, buildtime and app_jhver set; any
		// other fields keep the defaults of a new instance.
		T_NET_SYSTEM_INFO systemInfo = new T_NET_SYSTEM_INFO();
		systemInfo.firmware.setString(firmware);
		systemInfo.buildtime.setString(buildtime);
		systemInfo.app_jhver.setString(app_jhver);
		
		packer.writeObject(commandStruct);
		packer.writeObject(systemInfo);
		
		return packer.toArray();
	}
	
	/**
	 * Writes the payload field by field instead of through T_NET_REC: enable, then the time array,
	 * then prerecord, out_rec and recycle, in that order.
	 */
	public static byte[] MakeConfigSDRec(int cmd_id, int enable, T_NET_REC_TIME[] time,
			int prerecord, int out_rec, int recycle) throws StructException, IOException, InvocationTargetException, IllegalAccessException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = cmd_id;
		// Length is fixed at 352 regardless of time.length; since the four 4-byte ints take 16
		// bytes, the time array must pack to 352 - 16 = 336 bytes for the header to match the
		// bytes sent.
		commandStruct.length = (Command_SetConfigSDRec.struct_size);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		
		packer.writeObject(commandStruct);
		packer.writeInt(enable);
		// All time.length entries are written; a null array throws NullPointerException when
		// time.length is read, after enable has been written.
		packer.writeObjectArray(time, time.length);
		packer.writeInt(prerecord);
		packer.writeInt(out_rec);
		packer.writeInt(recycle);
		
		return packer.toArray();
	}
	
	/**
	 * Stores local_time by reference and zone_offset on a new T_NET_DEVICE_TIME_AND_ZONE; cmd_id
	 * selects get (314) or set (315), and the length is 32 in both cases.
	 */
	public static byte[] MakeConfigDeviceTimePacket(int cmd_id, T_NET_TIME local_time, long zone_offset) throws StructException, IOException, IllegalAccessException, InvocationTargetException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = cmd_id;
		commandStruct.length = Command_SetConfigDeviceTime.struct_size;
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		T_NET_DEVICE_TIME_AND_ZONE deviceTimeAndZone = new T_NET_DEVICE_TIME_AND_ZONE();
		
		deviceTimeAndZone.local_time = local_time;
		deviceTimeAndZone.zone_offset = zone_offset;
		
		packer.writeObject(commandStruct);
		packer.writeObject(deviceTimeAndZone);
		
		return packer.toArray();
	}
	
	/**
	 * Writes every element of userInfo after the header. The length stays at 608, so the array
	 * must pack to exactly 608 bytes to agree with it, and a null array throws
	 * NullPointerException at userInfo.length.
	 */
	public static byte[] MakeConfigUserPacket(int cmd_id, T_NET_USER_INFO[] userInfo) throws StructException, IOException, IllegalAccessException, InvocationTargetException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = cmd_id;
		commandStruct.length = Command_SetConfigUser.struct_size;
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		packer.writeObject(commandStruct);
		packer.writeObjectArray(userInfo, userInfo.length);
		
		return packer.toArray();
	}
	
	/**
	 * Unlike the other builders, this one takes its length from T_SD_FILE_LIST.struct_size, and
	 * cmd_id may be any of the list ids 200 to 203.
	 */
	public static byte[] MakeSDFileListPacket(int cmd_id,int type, int channel, T_NET_TIME begin_time, T_NET_TIME end_time, int num) throws StructException, IOException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = cmd_id;
		commandStruct.length = T_SD_FILE_LIST.struct_size;
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		T_SD_FILE_LIST sdFileList = new T_SD_FILE_LIST();
		sdFileList.type = type;
		sdFileList.channel = channel;
		// begin_time and end_time are stored by reference in sdFileList before packing.
		sdFileList.begin_time = begin_time;
		sdFileList.end_time = end_time;
		sdFileList.num = num;
		
		packer.writeObject(commandStruct);
		packer.writeObject(sdFileList);
		return packer.toArray();
	}
	
	/**
	 * Sends id 16 with length 72 after filling dirType, fileType and filePath in the payload.
	 */
	public static byte[] MakeDeleteSDFilePacket(int dir_type, int file_type, String filePath) throws StructException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = Command_DeleteSDFile.CMD_ID;
		commandStruct.length = (Command_DeleteSDFile.struct_size);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		Command_DeleteSDFile deleteSDFile = new Command_DeleteSDFile();
		deleteSDFile.sdFile.dirType = dir_type;
		deleteSDFile.sdFile.fileType = file_type;
		deleteSDFile.sdFile.filePath.setString(filePath);
		
		packer.writeObject(commandStruct);
		packer.writeObject(deleteSDFile);
		return packer.toArray();
	}
	
	/**
	 * offset and onePacketSize are copied as ints with no range check, so negative values are
	 * packed as given.
	 */
	public static byte[] MakeDownloadStartPacket(int offset, int onePacketSize, String filePath) throws StructException, IOException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = Command_DownloadStart.CMD_ID;
		commandStruct.length = (Command_DownloadStart.struct_size);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		Command_DownloadStart downloadStart = new Command_DownloadStart();
		downloadStart.download.offset = offset;
		downloadStart.download.onePacketSize = onePacketSize;
		downloadStart.download.filePath.setString(filePath);
		
		packer.writeObject(commandStruct);
		packer.writeObject(downloadStart);
		
		return packer.toArray();
	}
	
	
	public static byte[] MakeDeleteSDEventPacket(T_NET_TIME startTime, T_NET_TIME stopTime) throws StructException {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		CommandStruct commandStruct = new CommandStruct();
		commandStruct.start_code = CMD_TYPE.JH_NET_CMD_START_CODE;
		commandStruct.type = Command_DeleteSDEvent.CMD_ID;
		commandStruct.length = (Command_DeleteSDEvent.struct_size);
		commandStruct.version = CMD_TYPE.JH_NET_VERSION;
		commandStruct.sid = 0;
		
		T_NET_EVENT_INFO info = new T_NET_EVENT_INFO();
		// type is always set to 1; only startTime and stopTime come from the caller.
		info.type = 1;
		info.startTime = startTime;
		info.stopTime = stopTime;
		
		packer.writeObject(commandStruct);
		// Packs T_NET_EVENT_INFO directly, without the Command_DeleteSDEvent wrapper, while the
		// length still reads 52 from that wrapper.
		packer.writeObject(info);
		
		return packer.toArray();
	}
	
}
