/*
 * Checks the byte layout of the protocol's command structures, using the struct library in
 * little-endian order. Every nested class of CommandDefs must pack to its declared struct_size.
 * Every packet builder must yield a header whose start code is right and whose length matches what
 * follows it. Selected packets are then unpacked into header and payload objects, showing each
 * field lands where the builder put it.
 */
package com.fendavex.protocol;

import static org.junit.Assert.assertEquals;

import com.fendavex.protocol.command.T_NET_REC;
import com.fendavex.protocol.command.T_NET_TIME;
import com.fendavex.protocol.command.T_NET_USER;
import com.fendavex.protocol.command.T_SD_FILE_LIST;

import org.junit.Test;

import java.nio.ByteOrder;

import struct.StructPacker;
import struct.StructUnpacker;

public class CommandDefsTest {

	/** The header's length is copied from struct_size: every class must pack to exactly that. */
	@Test
	public void everyCommandStructPacksToItsStructSize() throws Exception {
		// Counting the visited classes makes adding a class to CommandDefs, or removing one, fail
		// the check against 59 below.
		int checked = 0;
		for (Class<?> c : CommandDefs.class.getDeclaredClasses()) {
			// A new packer for each class, so one class's bytes never add to the next one's
			// length.
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			// Each class is packed exactly as its no-argument constructor leaves it.
			packer.writeObject(c.getDeclaredConstructor().newInstance());
			// struct_size is read as a static field, and the class's simple name is the failure
			// message, so a failure names the class.
			assertEquals(c.getSimpleName(), c.getField("struct_size").getInt(null), packer.toArray().length);
			checked++;
		}
		assertEquals(59, checked);
	}

	/** Each builder's packet is the header plus the payload length it announces, and reads back. */
	@Test
	public void builtPacketsCarryTheLengthTheyAnnounceAndReadBack() throws Exception {
		// dwDay 31 marks the end time so it can be recognised after the file list packet is
		// unpacked.
		T_NET_TIME end = new T_NET_TIME();
		end.dwDay = 31;
		byte[][] packets = {
				CommandDefs.MakeSimpleCommandPacket(9, 1, 2),
				CommandDefs.MakeLoginPacket("admin", "secret"),
				CommandDefs.MakeAdjustTimePacket(1700000000L, 28800L),
				CommandDefs.MakePlaybackByFilePacket("20240101/A_100000_100500.avi", 1024L),
				CommandDefs.MakePlaybackByTimePacket(new T_NET_TIME(), end, 0, 0),
				CommandDefs.MakeConfigSystemPacket(305, "fw", "build", "jh"),
				CommandDefs.MakeConfigSDRec(309, 1, new T_NET_REC().time, 0, 0, 1),
				CommandDefs.MakeConfigDeviceTimePacket(315, end, 28800L),
				CommandDefs.MakeConfigUserPacket(317, new T_NET_USER().userInfo),
				CommandDefs.MakeDeleteSDFilePacket(0, 1, "20240101/A_100000_100500.avi"),
				CommandDefs.MakeDownloadStartPacket(0, 1024, "20240101/A_100000_100500.avi"),
				CommandDefs.MakeDeleteSDEventPacket(new T_NET_TIME(), end),
				CommandDefs.MakeSDFileListPacket(201, 1, 2, new T_NET_TIME(), end, 20)};
		// A single header object is reused, since each readObject overwrites its fields.
		CommandDefs.CommandStruct header = new CommandDefs.CommandStruct();
		for (byte[] packet : packets) {
			new StructUnpacker(packet, ByteOrder.LITTLE_ENDIAN).readObject(header);
			assertEquals(0x4A485354, header.start_code);
			// The announced length counts only the payload bytes after the header.
			assertEquals(packet.length - CommandDefs.CommandStruct.struct_size, header.length);
		}
		// 'JHST' little-endian, and T_SD_FILE_LIST by field order (type first), not by declaration
		byte[] list = packets[packets.length - 1];
		// The first byte is 0x54, the low byte of the start code.
		assertEquals(0x54, list[0]);
		assertEquals(1, list[16]);
		// A fresh unpacker reads the header and then the payload in turn; 201, 2 and 20 were the
		// builder's first, third and last arguments.
		StructUnpacker unpacker = new StructUnpacker(list, ByteOrder.LITTLE_ENDIAN);
		unpacker.readObject(header);
		T_SD_FILE_LIST files = new T_SD_FILE_LIST();
		unpacker.readObject(files);
		assertEquals(201, header.type);
		assertEquals(2, files.channel);
		assertEquals(31, files.end_time.dwDay);
		assertEquals(20, files.num);

		unpacker = new StructUnpacker(packets[1], ByteOrder.LITTLE_ENDIAN);
		CommandDefs.Command_Login login = new CommandDefs.Command_Login();
		unpacker.readObject(header);
		unpacker.readObject(login);
		// The login payload follows its header, and user and password read back as the strings
		// passed to the builder.
		assertEquals("admin", login.login.user.toString());
		assertEquals("secret", login.login.passwd.toString());
	}
}
