/*
 * Builds the byte arrays sent to a controller and reads the ones it sends back, with no state kept
 * between calls. Three builders write a 16-byte little-endian header of magic, version, command
 * code, flag and length; they differ only in command code and flag. Others return a 5-byte serial
 * setup block and a fixed 4-byte gate command. DecodePacketIn unpacks a 24-byte little-endian
 * status packet, and DecodeFromGate checks a reply against the fixed five bytes from
 * CmdRS485GateIsDown.
 */
package com.ie7.e7netparking;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class OBVS1ControlClass {

	/**
	 * Field order and widths (4+4+2+2+4 bytes) match the 16-byte header the builders write, from
	 * byte 0 to byte 15.
	 */
	class as_cmd_t {        
		public int magic;
		public int version;
		public short cmd;
		public short flag;  
		public int len;            /* cmd packet length */
	}
	
	/**
	 * Layout read by DecodePacketIn: four ints, four single bytes, then two shorts, 24 bytes in
	 * all.
	 */
	class as_status_t {
		public int magic;
		public int size;
		public int sec;
		public int usec;
		public byte type;
		public byte sub_type;
		public byte padding;
		public byte flags;
		public short mode;
		public short status;
	}
		
	/**
	 * These default values are the exact reply DecodeFromGate accepts, so changing one changes
	 * what counts as a match.
	 */
	class RS485_Gate_Down {
		public byte b1 = (byte) 0xff;
		public byte b2 = (byte) 0x43;
		public byte b3 = (byte) 0x4f;
		public byte b4 = (byte) 0x4b;
		public byte b5 = (byte) 0x47;
	}
	
	/**
	 * GetCmdRS485Send writes only the low byte of each char field, one byte per field.
	 */
	class uart_attr_t {
		public char baudrate;
		public char data_bits;
		public char stop_bits;
		public char parity;
		public char flow_control;
	}

	/**
	 * Packet header, little-endian
	 */	
	public byte[] GetCmdDOSend(){
		 // The same 16 is both the array size and the len field, so the header announces a packet
		 // with no payload.
		 int CmdLength = 16;
		 byte[] temp = new byte[CmdLength];
		 
		 as_cmd_t DOCmd = new as_cmd_t();		
		 DOCmd.magic = OBVS1CmdDefine.ASCMD_MAGIC;
		 DOCmd.version = OBVS1CmdDefine.ASCMD_VERSION;
		 DOCmd.cmd = OBVS1CmdDefine.ASCMD_S2D_DO;
		 DOCmd.flag = 0;
		 DOCmd.len = CmdLength;
		
		 Arrays.fill(temp, (byte)0);
		 
		 // Least significant byte first: a magic of 0x12345678 would go out as 0x78, 0x56, 0x34,
		 // 0x12.
		 temp[0] = (byte)(DOCmd.magic  & 0xff);
		 temp[1] = (byte)(DOCmd.magic >> 8 & 0xff);
		 temp[2] = (byte)(DOCmd.magic >> 16 & 0xff);
		 temp[3] = (byte)(DOCmd.magic >> 24 & 0xff);
		 
		 temp[4] = (byte)(DOCmd.version  & 0xff);
		 temp[5] = (byte)(DOCmd.version >> 8 & 0xff);
		 temp[6] = (byte)(DOCmd.version >> 16 & 0xff);
		 temp[7] = (byte)(DOCmd.version >> 24 & 0xff);

		 // The short is widened to int before shifting, and the 0xff mask keeps only the wanted
		 // byte, so a negative value such as -1 still gives 0xff, 0xff.
		 temp[8] = (byte)(DOCmd.cmd  & 0xff);
		 temp[9] = (byte)(DOCmd.cmd >> 8 & 0xff);
		 
		 temp[10] = (byte)(DOCmd.flag  & 0xff);
		 temp[11] = (byte)(DOCmd.flag >> 8 & 0xff);
		 
		 temp[12] = (byte)(DOCmd.len  & 0xff);
		 temp[13] = (byte)(DOCmd.len >> 8 & 0xff);
		 temp[14] = (byte)(DOCmd.len >> 16 & 0xff);
		 temp[15] = (byte)(DOCmd.len >> 24 & 0xff);
		 
		return temp;
	}
	
	/**
	 * Same header as GetCmdDOSend, but with the caller's flag in bytes 10 and 11; GetCmdDOSend
	 * gives the same bytes as DOControlBy((short) 0).
	 */
	public byte[] DOControlBy(short DOFlag){
		 int CmdLength = 16;
		 byte[] temp = new byte[CmdLength];
		 
		 as_cmd_t DOCmd = new as_cmd_t();		
		 DOCmd.magic = OBVS1CmdDefine.ASCMD_MAGIC;
		 DOCmd.version = OBVS1CmdDefine.ASCMD_VERSION;
		 DOCmd.cmd = OBVS1CmdDefine.ASCMD_S2D_DO;
		 DOCmd.flag = DOFlag;
		 DOCmd.len = CmdLength;

		 Arrays.fill(temp, (byte)0);
		 
		 temp[0] = (byte)(DOCmd.magic  & 0xff);
		 temp[1] = (byte)(DOCmd.magic >> 8 & 0xff);
		 temp[2] = (byte)(DOCmd.magic >> 16 & 0xff);
		 temp[3] = (byte)(DOCmd.magic >> 24 & 0xff);
		 
		 temp[4] = (byte)(DOCmd.version  & 0xff);
		 temp[5] = (byte)(DOCmd.version >> 8 & 0xff);
		 temp[6] = (byte)(DOCmd.version >> 16 & 0xff);
		 temp[7] = (byte)(DOCmd.version >> 24 & 0xff);

		 temp[8] = (byte)(DOCmd.cmd  & 0xff);
		 temp[9] = (byte)(DOCmd.cmd >> 8 & 0xff);
		 
		 // Example: a DOFlag of 0x0102 yields temp[10] = 0x02 and temp[11] = 0x01.
		 temp[10] = (byte)(DOCmd.flag  & 0xff);
		 temp[11] = (byte)(DOCmd.flag >> 8 & 0xff);
		 
		 temp[12] = (byte)(DOCmd.len  & 0xff);
		 temp[13] = (byte)(DOCmd.len >> 8 & 0xff);
		 temp[14] = (byte)(DOCmd.len >> 16 & 0xff);
		 temp[15] = (byte)(DOCmd.len >> 24 & 0xff);
		 
		return temp;
	}
	
	/*
	 * Decodes a little-endian status packet
	 * */
	public as_status_t DecodePacketIn(byte[] buffer) {
		// Fields are read in declaration order from offset 0, and any bytes after the first 24 are
		// ignored.
		as_status_t frame = new as_status_t();    	
		try{  			
			ByteBuffer bbuf = ByteBuffer.wrap(buffer); 
			// ByteBuffer reads big-endian by default, so the order must be set before the first
			// getInt.
			bbuf.order(ByteOrder.LITTLE_ENDIAN); 			
			frame.magic = bbuf.getInt();
			frame.size = bbuf.getInt();
			frame.sec = bbuf.getInt();
			frame.usec = bbuf.getInt();
			frame.type = bbuf.get();
			frame.sub_type = bbuf.get();
			frame.padding = bbuf.get();
			frame.flags = bbuf.get();
			frame.mode = bbuf.getShort();
			frame.status = bbuf.getShort();
		}catch(Exception e){  
			e.printStackTrace();  
		}
		return frame;
	}
	

	/**
	 * Identical header to GetCmdDOSend except that the command code is ASCMD_S2D_RS485.
	 */
	public byte[] RS485ControlBy(){
		 int CmdLength = 16;
		 byte[] temp = new byte[CmdLength];
		 
		 as_cmd_t RS485Cmd = new as_cmd_t();		
		 RS485Cmd.magic = OBVS1CmdDefine.ASCMD_MAGIC;
		 RS485Cmd.version = OBVS1CmdDefine.ASCMD_VERSION;
		 RS485Cmd.cmd = OBVS1CmdDefine.ASCMD_S2D_RS485;
		 RS485Cmd.flag = 0;
		 RS485Cmd.len = CmdLength;
		
		 Arrays.fill(temp, (byte)0);
		 
		 temp[0] = (byte)(RS485Cmd.magic  & 0xff);
		 temp[1] = (byte)(RS485Cmd.magic >> 8 & 0xff);
		 temp[2] = (byte)(RS485Cmd.magic >> 16 & 0xff);
		 temp[3] = (byte)(RS485Cmd.magic >> 24 & 0xff);
		 
		 temp[4] = (byte)(RS485Cmd.version  & 0xff);
		 temp[5] = (byte)(RS485Cmd.version >> 8 & 0xff);
		 temp[6] = (byte)(RS485Cmd.version >> 16 & 0xff);
		 temp[7] = (byte)(RS485Cmd.version >> 24 & 0xff);

		 temp[8] = (byte)(RS485Cmd.cmd  & 0xff);
		 temp[9] = (byte)(RS485Cmd.cmd >> 8 & 0xff);
		 
		 temp[10] = (byte)(RS485Cmd.flag  & 0xff);
		 temp[11] = (byte)(RS485Cmd.flag >> 8 & 0xff);
		 
		 temp[12] = (byte)(RS485Cmd.len  & 0xff);
		 temp[13] = (byte)(RS485Cmd.len >> 8 & 0xff);
		 temp[14] = (byte)(RS485Cmd.len >> 16 & 0xff);
		 temp[15] = (byte)(RS485Cmd.len >> 24 & 0xff);

		return temp;
	}
	
	/**
	 * Five single bytes in field order: baudrate value 4, 8 data bits, 1 stop bit, parity 0, flow
	 * control 0.
	 */
	public byte[] GetCmdRS485Send(){
		 int CmdLength = 5;
		 byte[] temp = new byte[CmdLength];
		 
		 uart_attr_t RS485Cmd = new uart_attr_t();		
		 RS485Cmd.baudrate = 4;
		 RS485Cmd.data_bits = 8;
		 RS485Cmd.stop_bits = 1;
		 RS485Cmd.parity = 0;
		 RS485Cmd.flow_control = 0;
		
		 Arrays.fill(temp, (byte)0);
		 
		 temp[0] = (byte)(RS485Cmd.baudrate  & 0xff);
		 temp[1] = (byte)(RS485Cmd.data_bits  & 0xff);
		 temp[2] = (byte)(RS485Cmd.stop_bits  & 0xff);
		 temp[3] = (byte)(RS485Cmd.parity  & 0xff);
		 temp[4] = (byte)(RS485Cmd.flow_control  & 0xff);
		 
		return temp;
	}	
	
	/**
	 * Fixed four bytes; the masks leave each constant unchanged.
	 */
	public byte[] GetCmdRS485GateDown(){
		 int CmdLength = 4;
		 byte[] temp = new byte[CmdLength];
		 
		 Arrays.fill(temp, (byte)0);
		 
		 temp[0] = (byte)(0xff  & 0xff);
		 temp[1] = (byte)(0x43  & 0xff);
		 temp[2] = (byte)(0x01  & 0xff);
		 temp[3] = (byte)(0x05  & 0xff);
		 
		return temp;
	}
	
	/**
	 * A new array is built on each call from the RS485_Gate_Down defaults, so a caller that
	 * changes the result does not affect later calls.
	 */
	public byte[] CmdRS485GateIsDown(){
		 int CmdLength = 5;
		 byte[] temp = new byte[CmdLength];
		 
		 RS485_Gate_Down RS485Cmd = new RS485_Gate_Down();		
		 
		 Arrays.fill(temp, (byte)0);
		 
		 temp[0] = (byte)(RS485Cmd.b1  & 0xff);  //0xff
		 temp[1] = (byte)(RS485Cmd.b2  & 0xff);  //0x43
		 temp[2] = (byte)(RS485Cmd.b3  & 0xff);  //0x4f
		 temp[3] = (byte)(RS485Cmd.b4  & 0xff);  //0x4b
		 temp[4] = (byte)(RS485Cmd.b5  & 0xff);  //0x47
		 
		return temp;
	}
		
	/**
	 * Arrays.equals needs the same length and the same byte at every index. A longer reply that
	 * starts with the five bytes, or a null buffer, returns -1; only an exact match returns 1.
	 */
	public int DecodeFromGate(byte[] buffer) {
		 if ( Arrays.equals(buffer, CmdRS485GateIsDown()) ) {
			 return 1;
		 }else{
			 return -1;
		 }
	}
}
