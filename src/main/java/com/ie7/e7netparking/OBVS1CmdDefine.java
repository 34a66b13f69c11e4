/*
 * Defines protocol constants: command codes, stream request bits, frame magic and type bytes, and
 * flag bits in frame headers. A command code keeps its group in the top four bits and the command
 * within that group in the low twelve: for ASCMD_S2D_SETUP, 0x1001 & 0xf000 = 0x1000, which is the
 * ASCMD_S2D group, and 0x1001 & 0x0fff = 1.
 */
package com.ie7.e7netparking;

public class OBVS1CmdDefine {
	/**
	 * The short casts make values of 0x8000 and above negative, so 0xf000 is stored as -4096.
	 * Compare masked results only with values of the same type, or widen both with & 0xffff.
	 */
	public static final short ASCMD_GRP_MASK		= (short)0xf000;
	public static final short ASCMD_MASK			= (short)0x0fff;
	/**
	 * Packs four characters into one int with the first one in the most significant byte;
	 * ASF_MAGIC below is built the same way.
	 */
	public static final int   ASCMD_MAGIC			= ('A' << 24)|('C' << 16)|('m' << 8)|('d');
	public static final int   ASCMD_VERSION			= 0x20120830;
	public static final short ASCMD_S2D				= (short)0x1000;
	public static final short ASCMD_S2D_DISCOVERY   = (short)0x1000;
	public static final short ASCMD_S2D_SETUP   	= (short)0x1001;
	public static final short ASCMD_S2D_UPGRADE	  	= (short)0x1002;
	public static final short ASCMD_S2D_RESET	  	= (short)0x1003;
	public static final short ASCMD_S2D_STREAM  	= (short)0x1004;
	public static final short ASCMD_S2D_DO			= (short)0x1005;
	public static final short ASCMD_S2D_FTEST		= (short)0x1006;
	public static final short ASCMD_S2D_NUM  		= (short)0x1007;
	public static final short ASCMD_S2D_RS485  		= (short)0x100d;
	/**
	 * These stream options are separate bits that can be combined, so video plus audio is 0x1000 |
	 * 0x4000 = 0x5000; STATUS, 0x8000, is stored as -32768.
	 */
	public static final short ASCMD_S2D_STREAM_STATUS     = (short)0x8000;	// receive status
	public static final short ASCMD_S2D_STREAM_VIDEO  	  = (short)0x1000;	// play video
	public static final short ASCMD_S2D_STREAM_META  	  = (short)0x2000;	// receive metadata with video
	public static final short ASCMD_S2D_STREAM_AUDIO  	  = (short)0x4000;	// play audio
	public static final int   ASF_MAGIC					= ('a' << 24)|('S' << 16)|('f' << 8)|('M');
	/**
	 * Frame kind byte; the video codec bytes below start at 0x11 and the audio codec bytes at
	 * 0x21.
	 */
	public static final byte  ASF_TYPE_VIDEO			= (byte)0x01;
	public static final byte  ASF_TYPE_AUDIO			= (byte)0x02;
	public static final byte  ASF_TYPE_META				= (byte)0x03;
	public static final byte  ASF_TYPE_STATUS			= (byte)0x04;
	public static final byte  ASF_VTYPE_H264			= (byte)0x11;
	public static final byte  ASF_VTYPE_MJPEG			= (byte)0x12;
	public static final byte  ASF_ATYPE_G711A			= (byte)0x21;
	public static final byte  ASF_ATYPE_G711U			= (byte)0x22;
	public static final byte  ASF_ATYPE_G726			= (byte)0x23;
	public static final byte  ASF_ATYPE_ADPCM_IMA		= (byte)0x24;
	public static final byte  ASF_ATYPE_ADPCM_DVI4		= (byte)0x25;
	/**
	 * Single-bit flags, each a different power of two, so several can be set in one header word
	 * and tested with &.
	 */
	public static final short ASF_FLAG_DI1				= (short)0x0001;
	public static final short ASF_FLAG_DI2				= (short)0x0002;		
	public static final short ASF_FLAG_DO1				= (short)0x0004;		       
	public static final short ASF_FLAG_DO2				= (short)0x0008;		
	public static final short ASF_FLAG_MOTION			= (short)0x0020;
	public static final short ASF_FLAG_VLOSS			= (short)0x0010;
	public static final short ASF_FLAG_KEY				= (short)0x0080;		
}
