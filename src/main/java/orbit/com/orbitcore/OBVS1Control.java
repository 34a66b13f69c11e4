/*
 * Builds binary command packets for parking devices: a 16-byte output-control packet, and a gate
 * packet made of a 34-byte Bluetooth connection header followed by a 3-byte ASCII command. Each
 * builder first copies its variable inputs, the output flag or the six MAC bytes, into static
 * fields of a nested structure class, then serializes every numeric field little-endian by hand.
 * Those inputs therefore stay in class-wide state until the next call overwrites them.
 */
package orbit.com.orbitcore;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * 智能停車場設備控制訊號產生器
 */
public class OBVS1Control {
	static class VS1DOCommand
	{
		public final static int		magic		= 0x41436D64;
		public final static int		version		= 0x20120830;
		/**
		 * 16 equals the length of the packet that DOControlBy produces.
		 */
		public final static int		len			= (20-4);
		
		public final static short	cmd			= 0x1005;
		public static short			flag;
	};
	
	/**
	 * 輸出訊號產生
	 * 
	 * @param DOFlag 輸出旗標
	 * @return 訊號陣列
	 */
	public static byte[] DOControlBy(short DOFlag){
		VS1DOCommand.flag = DOFlag;
		byte[] temp = new byte[16];
		
		Arrays.fill(temp, (byte)0);
		
		// 各欄位以 little-endian 寫入
		temp[0] = (byte)(VS1DOCommand.magic & 0xFF);
        temp[1] = (byte)(VS1DOCommand.magic>>8 & 0xFF);
        temp[2] = (byte)(VS1DOCommand.magic>>16 & 0xFF);
        temp[3] = (byte)(VS1DOCommand.magic>>24 & 0xFF);        
         
        temp[4] = (byte)(VS1DOCommand.version & 0xFF);
        temp[5] = (byte)(VS1DOCommand.version>>8 & 0xFF);
        temp[6] = (byte)(VS1DOCommand.version>>16 & 0xFF);
        temp[7] = (byte)(VS1DOCommand.version>>24 & 0xFF);

        // cmd 0x1005 is written as 0x05 then 0x10; a flag of 0x0102 likewise becomes 0x02, 0x01.
        temp[8] = (byte)(VS1DOCommand.cmd & 0xFF);
        temp[9] = (byte)(VS1DOCommand.cmd>>8 & 0xFF);        
        
        temp[10] = (byte)(VS1DOCommand.flag & 0xFF);        
        temp[11] = (byte)(VS1DOCommand.flag>>8 & 0xFF);	      
        
        // Only len's low byte is stored and bytes 13 to 15 stay zero, so len must remain below
        // 256.
        temp[12] = (byte)(VS1DOCommand.len & 0xFF);        
        temp[13] = 0;
        temp[14] = 0; 
        temp[15] = 0;
        
		return temp;
	}
	
        
    /**
     * 閘門訊號產生
     *
     * @param GateMacAddr 裝置的藍牙MAC
     * @param UpDown 0 : 抬起， 1：放下
     * @return 閘門控制封包
     */
    public static byte[] GateControlBy(String GateMacAddr, int UpDown){
        byte[] BTCmdBy = GateCommand(GateMacAddr);
        byte[] Cmd;
        
        //抬閘
        if (UpDown == 0){
            // UpDown 0 selects 'C'; any other value, not only 1, selects 'D'. Each command ends in
            // CR LF.
            Cmd = new byte[] { 'C', 0x0D, 0x0A };
        }else{      //放閘
            Cmd = new byte[] { 'D', 0x0D, 0x0A };
        }        
        
        // The result is always 34 + 3 = 37 bytes, the same value carried in the header's len
        // field.
        int TotalSize = BTCmdBy.length + Cmd.length;
        byte[] AppendBy = new byte[TotalSize];

        System.arraycopy(BTCmdBy, 0, AppendBy, 0, BTCmdBy.length);
        System.arraycopy(Cmd, 0, AppendBy, BTCmdBy.length, Cmd.length);
        
        return AppendBy;
    }         
    
    /**
     * 閘門連線封包產生
     * 
     * @param GateMacAddr 閘門的藍牙MAC
     * @return 連線封包
     */
    private static byte[] GateCommand(String GateMacAddr) {
        // GateMacAddr must start with twelve hex digits without separators, e.g. "0011223344AA"; a
        // colon-separated form fails in BigInteger parsing and a shorter string fails in
        // substring.
        byte[] GateMac = parseMacAddress(GateMacAddr);
        
        asc_bt_rfcomm_t.mac1 = GateMac[0];
        asc_bt_rfcomm_t.mac2 = GateMac[1];
        asc_bt_rfcomm_t.mac3 = GateMac[2];
        asc_bt_rfcomm_t.mac4 = GateMac[3];
        asc_bt_rfcomm_t.mac5 = GateMac[4];
        asc_bt_rfcomm_t.mac6 = GateMac[5];

        byte[] temp = new byte[34];
        
        Arrays.fill(temp, (byte)0);
        
        // 各欄位以 little-endian 寫入
        temp[0] = (byte) (asc_bt_rfcomm_t.magic & 0xFF);
        temp[1] = (byte) (asc_bt_rfcomm_t.magic >> 8 & 0xFF);
        temp[2] = (byte) (asc_bt_rfcomm_t.magic >> 16 & 0xFF);
        temp[3] = (byte) (asc_bt_rfcomm_t.magic >> 24 & 0xFF);

        temp[4] = (byte) (asc_bt_rfcomm_t.version & 0xFF);
        temp[5] = (byte) (asc_bt_rfcomm_t.version >> 8 & 0xFF);
        temp[6] = (byte) (asc_bt_rfcomm_t.version >> 16 & 0xFF);
        temp[7] = (byte) (asc_bt_rfcomm_t.version >> 24 & 0xFF);

        temp[8] = (byte) (asc_bt_rfcomm_t.cmd & 0xFF);
        temp[9] = (byte) (asc_bt_rfcomm_t.cmd >> 8 & 0xFF);
        
        temp[10] = (byte) (asc_bt_rfcomm_t.flag & 0xFF);
        temp[11] = (byte) (asc_bt_rfcomm_t.flag >> 8 & 0xFF);

        temp[12] = (byte) (asc_bt_rfcomm_t.len & 0xFF);
        temp[13] = 0;
        
        temp[14] = 0;
        temp[15] = 0;        
        
        // MAC bytes go out in string order, not reversed like the multi-byte numeric fields.
        temp[16] = (byte) (asc_bt_rfcomm_t.mac1 & 0xFF);
        temp[17] = (byte) (asc_bt_rfcomm_t.mac2 & 0xFF);
        temp[18] = (byte) (asc_bt_rfcomm_t.mac3 & 0xFF);
        temp[19] = (byte) (asc_bt_rfcomm_t.mac4 & 0xFF);
        temp[20] = (byte) (asc_bt_rfcomm_t.mac5 & 0xFF);
        temp[21] = (byte) (asc_bt_rfcomm_t.mac6 & 0xFF);
        
        temp[22] = (byte) (asc_bt_rfcomm_t.channel & 0xFF);        
        
        // PIN 欄位依序取自 pin 的 9 個位元組
        int cnt = 0;
        for (int i = 23; i < 32; i++) {
            temp[i] = (byte) (asc_bt_rfcomm_t.pin[cnt++] & 0xFF);
        }

        // size 3, written as 0x03, 0x00, matches the length of the C or D command that
        // GateControlBy appends.
        temp[32] = (byte) (asc_bt_rfcomm_t.size & 0xFF);
        temp[33] = (byte) (asc_bt_rfcomm_t.size >> 8 & 0xFF);

        return temp;
    }    
    
    /**
     * 藍牙連線封包結構
     */
    static class asc_bt_rfcomm_t {
    	public final static int magic = 0x41436D64;
    	public final static int version = 0x20120830;	
    	/**
    	 * 37 equals the 34-byte header plus the 3-byte command that GateControlBy appends.
    	 */
    	public final static int len = 37;

    	public final static short cmd = 0x1009;
    	public static short flag = 0x2;

    	public static byte mac1;
    	public static byte mac2;
    	public static byte mac3;
    	public static byte mac4;
    	public static byte mac5;
    	public static byte mac6;
    	public final static byte channel = 0x1;    	
    	public final static byte[] pin = {'0','0','0','0',0,0,0,0,0};
    	public final static short size = 3;
    }    
	    
	/**
	 * Reads six two-digit hex groups from the start of param; characters past position 12 are
	 * ignored.
	 */
	private static byte[] parseMacAddress(String param) {
		byte[] result = new byte[6];

		for (int i = 0; i < result.length; i++) {
			String NowMacStr = param.substring(i * 2, (i * 2) + 2);

			BigInteger temp = new BigInteger(NowMacStr, 16);
			byte[] raw = temp.toByteArray();

			// BigInteger.toByteArray adds a sign byte for values of 0x80 and up, e.g. "AA" gives
			// {0x00, 0xAA}, so the last byte is the one holding the value.
			result[i] = raw[raw.length - 1];
		}
		return result;
	}
}
