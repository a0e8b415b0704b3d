/*
 * Builds and parses fixed-format serial frames. Every frame here starts with the same six-byte
 * prefix. Offsets 6–7 hold a big-endian length equal to the total frame length minus 8. The last
 * byte is the XOR of every byte from offset 6 up to the byte before it. Builders fill in the
 * prefix, body and checksum. Parsers check the prefix and checksum before copying the payload out,
 * and return an empty array on any mismatch, so callers test the result's length.
 */
package com.brilavex.serialport.sample;

import com.brilavex.tool.Util;

public class Command {
	/**
	 * Returns a fixed 11-byte frame whose length field is 0x0003 (11 − 8). Bytes 6 and 8 stay zero
	 * from array creation. The checksum 0x16 is 0x00 ^ 0x03 ^ 0x00 ^ 0x15.
	 */
	public static byte[] GetPNoCommand() {
		byte[] pnoCmd = new byte[11];
		pnoCmd[0] = (byte)0xAA;
		pnoCmd[1] = (byte)0xAA;
		pnoCmd[2] = (byte)0xAA;
		pnoCmd[3] = (byte)0xAA;
		pnoCmd[4] = (byte)0x9A;
		pnoCmd[5] = (byte)0xA9;
		pnoCmd[7] = 0x03;
		pnoCmd[9] = 0x15;
		pnoCmd[10] = 0x16;
		return pnoCmd;
	}
	/**
	 * Same layout as GetPNoCommand with byte 8 set to 0x01 and byte 9 set to 0x30, so the checksum
	 * becomes 0x03 ^ 0x01 ^ 0x30 = 0x32.
	 */
	public static byte[] GetStartSynchronizedCommand() {
		byte[] pnoCmd = new byte[11];
		pnoCmd[0] = (byte)0xAA;
		pnoCmd[1] = (byte)0xAA;
		pnoCmd[2] = (byte)0xAA;
		pnoCmd[3] = (byte)0xAA;
		pnoCmd[4] = (byte)0x9A;
		pnoCmd[5] = (byte)0xA9;
		pnoCmd[7] = 0x03;
		pnoCmd[8] = 0x01;
		pnoCmd[9] = 0x30;
		pnoCmd[10] = 0x32;
		return pnoCmd;
	}
	/**
	 * Differs from the start frame only in byte 9 (0x31), so the checksum shifts to 0x33.
	 */
	public static byte[] GetEndSynchronizedCommand() {
		byte[] pnoCmd = new byte[11];
		pnoCmd[0] = (byte)0xAA;
		pnoCmd[1] = (byte)0xAA;
		pnoCmd[2] = (byte)0xAA;
		pnoCmd[3] = (byte)0xAA;
		pnoCmd[4] = (byte)0x9A;
		pnoCmd[5] = (byte)0xA9;
		pnoCmd[7] = 0x03;
		pnoCmd[8] = 0x01;
		pnoCmd[9] = 0x31;
		pnoCmd[10] = 0x33;
		return pnoCmd;
	}
	/**
	 * Accepts a frame whose first nine bytes match the header, whose length 0x0022 = 34 implies 42
	 * bytes in all. The XOR of bytes 6 through length−2 must equal the last byte. On success it
	 * returns the 32 bytes that follow the header.
	 */
	public static byte[] ReturnPNOValue(byte[] data) {
		byte[] aa = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0xAA, (byte) 0x9A, (byte) 0xA9, 0x00, 0x22, 0x00 };
		byte chk = 0x00;
		byte[] newData = new byte[32];
		if (Util.memcmp(aa, data, aa.length) == 0) {
			for (int i = 6; i < data.length - 1; i++)
				chk ^= data[i];
			if (chk == data[(data.length - 1)]) {
				Util.memcpy(newData, 0, data, aa.length, newData.length);
				return newData;
			}
			else
				return new byte[0];
		} else
			return new byte[0];
	}
	
	/**
	 * Only a 36-byte payload is accepted. The frame is 10 header bytes + 36 + 1 checksum = 47
	 * bytes, which agrees with the 0x0027 = 39 length field.
	 */
	public static byte[] GetMCommand(byte []m) {
		if(m.length != 36) return new byte[0];
		
		byte[] First = new byte[]{ (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0xAA, (byte) 0x9A, (byte) 0xA9, 0x00, 0x27, 0x01, 0x06};
		byte[] cCmd = new byte[First.length + m.length+1];
		Util.memcpy(cCmd, 0, First, 0, First.length);
		Util.memcpy(cCmd, First.length, m, 0, m.length);
		byte chk=0;
		// The XOR covers bytes 6 to 45 and is stored in byte 46.
		for (int i = 6; i < cCmd.length-1; i++)
			chk ^= cCmd[i];
		cCmd[cCmd.length-1]=chk;
		return cCmd;
	}
	
	/**
	 * Checks the first nine bytes and that the last byte is 0x02, the XOR of 0x00, 0x02 and 0x00.
	 * Bytes between index 9 and the last byte are not inspected. The frame from
	 * GetResponseCommand(true) passes this check.
	 */
	public static boolean ValidateSendResult(byte[] data) {
		byte[] rCmd = new byte[]{ (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x9A, (byte)0xA9, (byte)0x00, (byte)0x02, (byte)0x00, (byte)0x02 };
		if(Util.memcmp(data, rCmd, rCmd.length-1)==0 && data[data.length-1] ==rCmd[rCmd.length-1]) return true;
		else return false;
	}
	
	/**
	 * Counterpart of GetMCommand with 0x07 in byte 9. The input must be exactly 47 bytes with a
	 * matching 10-byte header and checksum, and then the 36 bytes from offset 10 are returned.
	 */
	public static byte[] GetIValue(byte[] data) {
		byte[] iCmd = new byte[]{ (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x9A, (byte)0xA9, (byte)0x00, (byte)0x27, (byte)0x01, (byte)0x07 };
		byte[] newData = new byte[36];
		if(data.length==47 && Util.memcmp(data, iCmd, iCmd.length)==0) {
			byte chk=0;
			for(int i=6; i<data.length-1; i++) chk^=data[i];
			if(data[data.length-1]==chk) {
				Util.memcpy(newData, 0, data, iCmd.length, newData.length);
				return newData;
			} else return new byte[0];
		} else return new byte[0];
	}
	
	/**
	 * Same framing as GetMCommand but with 0x08 in byte 9. Any payload other than 36 bytes yields
	 * an empty array.
	 */
	public static byte[] GetHCommand(byte[] AuthRespMsg) {
		if(AuthRespMsg.length != 36) return new byte[0];
		
		byte hCmd[] = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0xAA, (byte) 0x9A, (byte) 0xA9, 0x00, 0x27, 0x01, 0x08 };
		byte[] sCmd = new byte[hCmd.length + AuthRespMsg.length + 1];
		Util.memcpy(sCmd, 0, hCmd, 0, hCmd.length);
		Util.memcpy(sCmd, hCmd.length, AuthRespMsg, 0, AuthRespMsg.length);
		byte chk= 0;
		for (int i = 6; i < sCmd.length - 1; i++)
			chk ^= sCmd[i];
		sCmd[sCmd.length - 1]=chk;
		return sCmd;
	}
	
	/**
	 * The length is read by turning bytes 6–7 into hex text and parsing it, so 0x05 0x03 gives
	 * "0503", which is 1283. Only that value is accepted, and the frame must then be 1283 + 8 =
	 * 1291 bytes long.
	 */
	public static byte[] GetDValue(byte[] cmd) {
		byte[] length = new byte[2];
		Util.memcpy(length, 0, cmd, 6, 2);
		String stemp = Util.toHexStringNoSpace(length, 2);
		int len = Integer.parseInt(stemp, 16);
		if(len == 1283) {
			byte[] hexdata = new byte[1280];
			if(len-3==cmd.length-11) {
				byte chk= 0x00;
				// The XOR runs through the checksum byte itself, so a correct frame folds to zero.
				for (int i = 6; i < cmd.length; i++)
					chk ^= cmd[i];
				if (chk == 0x00) {
					// Copies 1280 payload bytes from offset 10, leaving the checksum alone at
					// index 1290.
					Util.memcpy(hexdata, 0, cmd, 10, hexdata.length);
					return hexdata;
				}else return new byte[0];
			}else return new byte[0];
		} else return new byte[0];
	}
	
	/**
	 * Computes the expected checksum at run time (0x03 ^ 0x01 ^ 0x0C = 0x0E), then compares the
	 * first ten bytes and byte 10. Input longer than 11 bytes still passes if those bytes match.
	 */
	public static boolean ValidFindCardCommand(byte[] data) {
		byte finCardCom[] = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0xAA, (byte) 0x9A, (byte) 0xA9, 0x00, 0x03, 0x01, 0x0C, 0x00 };
		byte chk = 0x00;
		for (int i = 6; i < finCardCom.length-1; i++)
			chk ^= finCardCom[i];
		finCardCom[finCardCom.length - 1] = chk;
	    if (Util.memcmp(data, finCardCom, finCardCom.length-1) == 0 && data[finCardCom.length - 1] == finCardCom[finCardCom.length - 1])
	    	return true;
	    else return false;
	}
	
	/**
	 * Both results are 10-byte acknowledgements. A true result leaves byte 8 at 0x00 with checksum
	 * 0x02. A false result sets byte 8 to 0x01, making the checksum 0x03.
	 */
	public static byte[] GetResponseCommand(boolean isValid){
		byte res[] = null;
		if(isValid) {
			res  = new byte[10];
			res[0] = (byte)0xAA;
			res[1] = (byte)0xAA;
			res[2] = (byte)0xAA;
			res[3] = (byte)0xAA;
			res[4] = (byte)0x9A;
			res[5] = (byte)0xA9;
			res[7] = (byte)0x02;
			res[9] = (byte)0x02;
		}else
		{
			res  = new byte[10];
			res[0] = (byte)0xAA;
			res[1] = (byte)0xAA;
			res[2] = (byte)0xAA;
			res[3] = (byte)0xAA;
			res[4] = (byte)0x9A;
			res[5] = (byte)0xA9;
			res[7] = (byte)0x02;
			res[8] = (byte)0x01;
			res[9] = (byte)0x03;
		}
		return res;
	}
}
