/*
 * Checks the byte commands OBVS1ControlClass builds for the gate and how it decodes replies: only
 * the exact acknowledgement frame counts, and a status frame's multi-byte fields are read
 * little-endian.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OBVS1ControlClassTest {
	private final OBVS1ControlClass Gate = new OBVS1ControlClass();

	@Test
	public void rs485SetupAndGateDownAreTheBytesTheGateReads() {
		assertArrayEquals(new byte[] {0x64, 0x6D, 0x43, 0x41, 0x30, 0x08, 0x12, 0x20, 0x0D, 0x10, 0, 0, 0x10, 0, 0, 0}, Gate.RS485ControlBy());
		assertArrayEquals(new byte[] {4, 8, 1, 0, 0}, Gate.GetCmdRS485Send());
		assertArrayEquals(new byte[] {(byte) 0xFF, 0x43, 0x01, 0x05}, Gate.GetCmdRS485GateDown());
		assertArrayEquals(Gate.GetCmdDOSend(), Gate.DOControlBy((short) 0));
	}

	@Test
	public void onlyTheExactAcknowledgementMeansTheGateIsDown() {
		assertEquals(1, Gate.DecodeFromGate(new byte[] {(byte) 0xFF, 0x43, 0x4F, 0x4B, 0x47}));
		// Adding one byte after an otherwise exact acknowledgement is refused, so the match covers
		// the whole array length.
		assertEquals(-1, Gate.DecodeFromGate(new byte[] {(byte) 0xFF, 0x43, 0x4F, 0x4B, 0x47, 0}));
		assertEquals(-1, Gate.DecodeFromGate(null));
	}

	@Test
	public void statusFrameIsReadLittleEndianAndAShortOneKeepsWhatWasRead() {
		byte[] frame = {0x4D, 0x66, 0x53, 0x61, 28, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, OBVS1CmdDefine.ASF_TYPE_STATUS, OBVS1CmdDefine.ASF_VTYPE_MJPEG, 0,
				(byte) 0x80, 3, 0, 4, 1};
		// Pads the 24 listed bytes with zeros to 28, the length the size field claims.
		frame = Arrays.copyOf(frame, 28);
		OBVS1ControlClass.as_status_t status = Gate.DecodePacketIn(frame);
		assertEquals(OBVS1CmdDefine.ASF_MAGIC, status.magic);
		// The closing bytes 4,1 give status 0x104, and 0x80 becomes flags -128 because it is read
		// as a signed byte.
		assertEquals(Ints(28, 1, 2, 4, 0x12, -128, 3, 0x104), Ints(status.size, status.sec, status.usec, status.type, status.sub_type, status.flags, status.mode, status.status));
		// Cut at 10 bytes, sec has only two of its four bytes present and stays 0, while magic and
		// size, read whole, are kept.
		OBVS1ControlClass.as_status_t cut = Gate.DecodePacketIn(Arrays.copyOf(frame, 10));
		assertEquals(Ints(OBVS1CmdDefine.ASF_MAGIC, 28, 0), Ints(cut.magic, cut.size, cut.sec));
	}

	private static List<Integer> Ints(int... values) {
		List<Integer> list = new ArrayList<Integer>();
		for (int v : values) list.add(v);
		return list;
	}
}
