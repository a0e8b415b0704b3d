/*
 * Drives a card-reader module over a serial port using a framed request/reply protocol. DevOn
 * powers the module and opens the port, which sets comOpenFlag. Every command method goes through
 * oneCommand: it builds a frame in the shared pbuffer, sends it with SerialPortEDZ.oneCommand,
 * checks the reply with recvDataCheck and copies the reply into the caller's array. ReadCard and
 * ReadCardWithFp chain searchCard, selectCard and a read command, slice the reply into the byte
 * fields and store them in id2Data. They then convert the photo block with the Wlt object, using a
 * key from MakeCode built from gRq and gBh, which getSAMID sets. Buffers and id2Data are reused,
 * so each read overwrites the map returned by the previous one.
 */
package com.brilavex.service;

import ToBmp.Wlt;

import android.content.Context;
import android.os.Environment;
import android.serialport.SerialPortEDZ;
import android.text.format.Time;
import android.util.Log;

import com.brilavex.tool.Files;
import com.brilavex.tool.Util;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;

public class ReadCardShell {
	static final String TAG = "ReadCardShell";
	private static Files ioFile;
	// 串口
	private String mPath;
	private int mBaud;
	private SerialPortEDZ mSerialPort = null;

	/**
	 * Holds both the outgoing frame and the reply, since the port call is given pbuffer and the
	 * reply is checked in place; nothing synchronizes it, so commands must not run concurrently.
	 */
	private byte[] pbuffer = new byte[92 * 1024];
	byte[] sendToCom = new byte[50 * 1024];

	// 照片wlt信息相关变量
	private Context mContext;
	Wlt w = new Wlt();

	public long gRq;
	public long gBh;
	/**
	 * Seven rows of eight indices into MakeCode's mark array; MakeCode picks row nsec % 7 and uses
	 * only the first seven entries of it.
	 */
	private static byte[][] lxTable = { { 1, 2, 4, 3, 6, 5, 0, 7 },
			{ 4, 2, 1, 6, 5, 0, 3, 7 }, { 2, 5, 4, 6, 0, 3, 1, 7 },
			{ 5, 1, 0, 4, 2, 6, 3, 7 }, { 3, 5, 1, 0, 6, 2, 4, 7 },
			{ 5, 0, 2, 3, 4, 6, 1, 7 }, { 6, 3, 5, 2, 1, 4, 0, 7 } };
	// 服务端使用
	public boolean threadFlag = true;
	/**
	 * Set by openCom only after the port constructor succeeds and cleared by DevClose; oneCommand
	 * refuses to send while false, and ReadCardWithFp's loop stops when it turns false.
	 */
	public boolean comOpenFlag = false;
	Thread mReadCardThread;
	/**
	 * Changed only by setLastError after a failed exchange and never reset on success, so it can
	 * describe an older failure.
	 */
	private String mLastError = "未知错误";

	public String getLastError() {
		return mLastError;
	}

	/**
	 * Receives the 0x3001 reply; 1295 equals the recvLen 256+270+769 that readCardLocal requests,
	 * and the whole reply is copied here from offset 0.
	 */
	byte[] temp = new byte[1295];
	/**
	 * Receives the 0x3010 reply; its size matches ReadALL's recvLen of 2321.
	 */
	byte[] data = new byte[2321];
	byte[] txt = new byte[256];// 身份证文字信息
	byte[] wzTxt = new byte[256];// 外国人永久居留证文字信息
	byte[] zpwlt = new byte[1024];// wlt格式照片信息
	/**
	 * Its size, 38862, is also the GetPicByBuff return value that readCardLocal and ReadALL accept
	 * as a finished conversion.
	 */
	byte[] bmpData = new byte[38862];// 根据照片信息生成的bmp格式二进制信息
	byte[] fingerData = new byte[1024];// 指纹信息

	/**
	 * The same map instance is returned by every successful read and holds references to the
	 * shared arrays, so a caller keeping it sees the next read's bytes.
	 */
	private HashMap<String, Object> id2Data = new HashMap<String, Object>();

	static {
		try {
			// Loads native library "Wlt" once, when the class is first initialized.
			System.loadLibrary("Wlt");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	String backk = "打开串口失败";

	/**
	 * 
	 * @param recvBuff
	 *            接收到的数据缓存
	 * @param rlenInfact
	 *            实际接收到的数据长度
	 * @return 校验结果：协议头错误、数据长度错误、校验位正确或校验位错误
	 */
	private serviceEnum recvDataCheck(byte[] recvBuff, int rlenInfact) {
		// 判断协议头是否正确
		if (recvBuff[0] == (byte) 0xaa && recvBuff[1] == (byte) 0xaa
				&& recvBuff[2] == (byte) 0xaa && recvBuff[3] == (byte) 0x96) {

		} else {
			recvBuff = null;
			// Frames must begin AA AA AA 96; anything else is rejected before the length is read.
			return serviceEnum.brilavex_protocolheader_Err;
		}
		// 判断命令是否正确
		if (recvBuff[4] == 0x69 || recvBuff[4] == 0x0a) {

		} else {
			recvBuff = null;
			// Byte 4 must be 0x69 or 0x0a, the values oneCommand writes for nType 0 and 1; a
			// mismatch reports the header error code.
			return serviceEnum.brilavex_protocolheader_Err;
		}
		// 高字节
		if (recvBuff[5] < 0) {
			recvBuff[5] = (byte) (recvBuff[5] + 256);
		}
		// 低字节
		if (recvBuff[6] < 0) {
			recvBuff[6] = (byte) (recvBuff[6] + 256);
		}
		// 数据长度计算是否正确
		if (rlenInfact != 7 + recvBuff[5] * 256 + recvBuff[6]) {
			recvBuff = null;
			// The received count must equal 7 header bytes plus the big-endian length in bytes
			// 5-6; a length of 00 0B needs 18 bytes.
			return serviceEnum.brilavex_datalenth_Err;
		}
		// 异或校验
		int i;
		byte temp = 0;
		// XORs rlenInfact-6 bytes, from the length field up to the byte before the last, and
		// compares the result with the last byte; with 18 bytes received, bytes 5..16 are checked
		// against byte 17.
		for (i = 0; i < rlenInfact - 6; i++) {
			temp ^= recvBuff[5 + i];
		}
		if (recvBuff[rlenInfact - 1] == temp) {
			return serviceEnum.brilavex_validateCRC_OK;// 校验正确
		} else {
			return serviceEnum.brilavex_validateCRC_Err;// 校验不正确
		}
	}

	/**
	 * Sends one framed command and copies a valid reply into data from offset 0, so callers read
	 * the status at data[7..9]. The frame is AA AA AA 96, an address byte chosen by nType, a
	 * two-byte length, the two-byte CMD, sendLen payload bytes and an XOR byte, 10+sendLen bytes
	 * in all. recvLen and wtime are handed to the serial port. When a reply arrives, data must be
	 * non-null and large enough for the whole reply.
	 */
	private serviceEnum oneCommand(int CMD, byte[] data, int sendLen,
			int recvLen, int backInfact, int nType, int wtime) {
		if (!comOpenFlag) {// 串口关闭
			Log.w(TAG, "readCardService oneCommand comOpenFlag=false");
			return serviceEnum.brilavex_com_closed;
		}
		int i = 0;
		int memsetLen = sendLen > recvLen ? sendLen : recvLen;
		// Zeroing matters because the checksum byte at 9+sendLen is built with ^= below and must
		// start at 0; it always lies inside the cleared range.
		Util.memset(pbuffer, 0, memsetLen + 100);

		// 基本协议头-0 1 2 3
		pbuffer[0] = (byte) 0xAA;
		pbuffer[1] = (byte) 0xAA;
		pbuffer[2] = (byte) 0xAA;
		pbuffer[3] = (byte) 0x96;
		// 地址码-4
		switch (nType) {
		case 0:
			pbuffer[4] = (byte) 0x69;
			break;
		case 1:
			pbuffer[4] = (byte) 0x0a;
			break;
		case 2:
			pbuffer[4] = (byte) 0x00;
			break;
		default:
			pbuffer[4] = (byte) 0xAA;
			break;
		}
		// 数据长度-5 6
		pbuffer[5] = (byte) ((sendLen + 3) / 256);
		pbuffer[6] = (byte) ((sendLen + 3) % 256);
		// 控制码高位-7 CMD
		pbuffer[7] = (byte) ((CMD >> 8) & 0xFF);
		// 控制码低位-8 CMD
		pbuffer[8] = (byte) (CMD & 0xFF);
		// 要发送的数据-9 +sendLen-1
		if (data != null) {
			System.arraycopy(data, 0, pbuffer, 9, sendLen);
		}
		// 异或校验-9+sendLen
		for (i = 0; i < sendLen + 4; i++) {
			// XORs bytes 5 through 8+sendLen (length, CMD, payload) into the byte after them; with
			// sendLen 0, bytes 5..8 go into byte 9.
			pbuffer[9 + sendLen] ^= pbuffer[5 + i];
		}
		Log.w(TAG,
				"oneCommand实际发送的数据"
						+ Util.toHexStringWithSpace(pbuffer, sendLen + 10));
		Log.w(TAG, "oneCommand发送数据长度=" + (sendLen + 10));

		// Returns the number of bytes received into pbuffer; 0 or below is reported as
		// brilavex_data_null.
		int rlenInfact = mSerialPort.oneCommand(pbuffer, sendLen + 10, recvLen,
				wtime);

		Log.w(TAG, "实际收到的字节数=" + rlenInfact);
		Log.w(TAG,
				"oneCommand实际接收到的数据"
						+ Util.toHexStringWithSpace(pbuffer, rlenInfact));
		if (rlenInfact > 0) {
			// 对接收到的数据进行校验,判断校验位是否正确
			serviceEnum back = recvDataCheck(pbuffer, rlenInfact);
			if (serviceEnum.brilavex_validateCRC_OK == back) {
				backInfact = rlenInfact;
				// Clears the caller's array first so bytes from a longer earlier reply don't trail
				// the new one.
				Arrays.fill(data, (byte) 0);
				System.arraycopy(pbuffer, 0, data, 0, rlenInfact);
			} else {
				backInfact = 0;// 校验不正确返回长度为0
			}
			return back;
		} else {
			return serviceEnum.brilavex_data_null;
		}
	}

	/**
	 * Opens the port only when none is open. It returns 1 on success or when a port is already
	 * open, -2 on SecurityException and -3 on IOException. An empty path or a baud of -1 throws
	 * InvalidParameterException instead.
	 */
	private int openCom() {
		int back = 1;
		if (mSerialPort == null) {
			/* Check parameters */
			if ((mPath.length() == 0) || (mBaud == -1)) {
				throw new InvalidParameterException();
			}
			/* Open the serial port */
			try {
				Log.w(TAG, "身份证读卡串口" + mPath + "波特率" + mBaud);
				mSerialPort = new SerialPortEDZ(new File(mPath), mBaud, 0);
			} catch (SecurityException e) {
				Log.w(TAG, "串口打开异常SecurityException");
				return -2;
			} catch (IOException e) {
				Log.w(TAG, "串口打开异常IOException");
				return -3;
			}
			comOpenFlag = true;
		}
		return back;
	}

	/**
	 * Shuts the module down through DevClose.
	 */
	private int realseCom() {
		int back = 0;
		DevClose();
		if (mSerialPort != null) {
			back = mSerialPort.close();
			mSerialPort = null;
		}
		return back;
	}

	/**
	 * Splits the low 32 bits of i into four bytes, least significant first: 0x12345678 gives 78 56
	 * 34 12, and higher bits are dropped.
	 */
	private static byte[] intToByte(long i) {

		byte[] result = new byte[4];

		result[0] = (byte) ((i & 0xFF));

		result[1] = (byte) ((i & 0xFF00) >> 8);

		result[2] = (byte) ((i & 0xFF0000) >> 16);

		result[3] = (byte) ((i & 0xFF000000) >> 24);

		return result;

	}

	/**
	 * Builds 8 bytes from rq's four little-endian bytes followed by bh's; the callers pass gRq and
	 * gBh, which stay 0 until getSAMID succeeds.
	 */
	private static byte[] GetSID(long rq, long bh) {
		byte[] brq = new byte[4];
		byte[] bbh = new byte[4];
		byte[] sid = new byte[8];

		Log.w("GetSID", "rq is:" + rq);
		Log.w("GetSID", "bh is:" + bh);

		brq = intToByte(rq);
		bbh = intToByte(bh);

		System.arraycopy(brq, 0, sid, 0, 4);
		System.arraycopy(bbh, 0, sid, 4, 4);
		return sid;
	}

	static String toHexStringNoSpace(byte b) {
		char[] buffer = new char[2];
		// Masking each nibble avoids sign extension, so (byte)0xA5 gives "a5".
		buffer[0] = Character.forDigit((b >> 4) & 0x0F, 16);
		buffer[1] = Character.forDigit(b & 0x0F, 16);
		return new String(buffer);
	}

	/**
	 * Uppercase hex of the first len bytes with no separators; {0x0A, 0xFF} with len 2 gives
	 * "0AFF".
	 */
	public static String HexToString(byte[] b, int len) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < len; ++i) {
			buffer.append(toHexStringNoSpace(b[i]));
		}
		return buffer.toString().toUpperCase();
	}

	/**
	 * Converts file zp.wlt under wltPath using Termb.Lic under termBPath and a MakeCode key, and
	 * returns w.GetBmp's result. Both paths are concatenated directly, so each needs a trailing
	 * separator.
	 */
	public int GetPic(String wltPath, String termBPath) throws IOException {
		String s = "";
		String filename = "";
		String sq = "";

		filename = wltPath + "zp.wlt";

		sq = termBPath + "Termb.Lic";

		s = MakeCode(GetSID(gRq, gBh));

		Log.w(TAG, "filename is:" + filename);
		Log.w(TAG, "sq is:" + sq);
		Log.w(TAG, "TmpStr is:" + s);
		int nRet = w.GetBmp(filename, s, sq);

		return nRet;
	}

	/**
	 * Buffer-to-buffer form of GetPic, using a fresh Wlt for each call; an IOException from
	 * MakeCode is only printed and the conversion still runs.
	 */
	public int GetPicByBuff(byte[] wltBuff, String termBPath, byte[] bmpBuff)
			throws IOException {

		Wlt w = new Wlt();
		String s = "";
		String filename = "";
		String sq = "";

		sq = termBPath + "Termb.Lic";

		try {
			s = MakeCode(GetSID(gRq, gBh));
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.w("GetPicByBuff", "TmpStr is:" + s);
		int nRet = w.GetBmpByBuff(wltBuff, s, sq, bmpBuff);

		return nRet;
	}

	/**
	 * Scrambles the 8-byte buf in place using the current local time and returns it as 16
	 * uppercase hex digits. buf[3] first gains the seconds. Bytes 0-2 and 4-7 are then each XORed
	 * with a mark byte chosen by lxTable row seconds % 7. The result depends on the clock, so two
	 * calls in different seconds differ.
	 */
	private static String MakeCode(byte[] buf) throws IOException {
		byte[] mark = new byte[8];
		long nday;
		long ntime;

		long nsec;

		Time t = new Time();
		t.setToNow(); // 取得系统时间。

		int y = t.year;
		// Time keeps months 0-based, hence the +1.
		int mon = t.month + 1;
		int d = t.monthDay;
		int h = t.hour;
		int min = t.minute;
		int s = t.second;

		nday = (y * 100 + mon) * 100 + d;
		// The clock values are packed as decimal digits; 14:05:09 gives ntime 140509 and nsec 9.
		ntime = (h * 100 + min) * 100 + s;
		nsec = s;

		mark[0] = (byte) (nday & 0xff);
		mark[1] = (byte) ((nday >> 8) & 0xff);
		mark[2] = (byte) ((nday >> 16) & 0xff);
		mark[3] = (byte) ((nday >> 24) & 0xff);
		mark[4] = (byte) (ntime & 0xff);
		mark[5] = (byte) ((ntime >> 8) & 0xff);
		mark[6] = (byte) ((ntime >> 16) & 0xff);
		mark[7] = 0;

		buf[3] += nsec;

		int m;
		// Second 9 selects row 2; second 14 selects row 0.
		int n = (int) (nsec % 7);

		for (m = 0; m < 7; m++) {
			if (m < 3)
				buf[m] ^= mark[lxTable[n][m]];
			else
				buf[m + 1] ^= mark[lxTable[n][m]];
		}
		String str = HexToString(buf, 8);
		return str;
	}

	/**
	 * Sends control code 0xFF13 with address byte 0x0a and returns true only for status 00 00 90
	 * in reply bytes 7-9. Unlike cloneMode, it does not record a failed exchange.
	 */
	private boolean localMode() {
		byte[] data = new byte[15];
		byte[] temp = new byte[256];
		byte[] dst = new byte[5];
		String dstStr = "";
		int backInfact = 0;
		serviceEnum back = serviceEnum.brilavex_other_err;
		back = oneCommand(0xfF13, temp, 0, 19, backInfact, 1, 200);
		if (serviceEnum.brilavex_validateCRC_OK == back) {
			if (temp[7] == 0x00 && temp[8] == 0x00 && temp[9] == (byte) 0x90) {
				Log.w(TAG, "设置主机模式成功");
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Sends 0xFF12 and expects an 11-byte reply; true only for status 00 00 90, and a transport or
	 * checksum failure is recorded through setLastError.
	 */
	private boolean cloneMode() {
		byte[] data = new byte[15];
		byte[] temp = new byte[256];
		byte[] dst = new byte[5];
		String dstStr = "";
		int backInfact = 0;
		serviceEnum back = serviceEnum.brilavex_other_err;
		back = oneCommand(0xfF12, temp, 0, 11, backInfact, 1, 200);
		if (serviceEnum.brilavex_validateCRC_OK == back) {
			if (temp[7] == 0x00 && temp[8] == 0x00 && temp[9] == (byte) 0x90) {
				Log.w(TAG, "设置丛机成功");
				return true;
			}
		} else {
			setLastError(back);
		}
		return false;
	}

	/**
	 * Sends 0x2001 with no payload; success needs status 00 00 9F. A valid reply with any other
	 * status returns false and leaves mLastError unchanged.
	 */
	public boolean searchCard() {
		byte[] data = new byte[15];
		byte[] temp = new byte[256];
		byte[] dst = new byte[5];
		String dstStr = null;
		int backInfact = 0;

		serviceEnum back = oneCommand(0x2001, temp, 0, 15, backInfact, 0, 200);
		if (serviceEnum.brilavex_validateCRC_OK == back) {
			if (temp[7] == 0x00 && temp[8] == 0x00 && temp[9] == (byte) 0x9f) {
				Log.w(TAG, "寻卡成功");
				return true;
			}
		} else {
			setLastError(back);
		}
		return false;
	}

	/**
	 * Sends 0x2002 and expects a 19-byte reply; true only for status 00 00 90.
	 */
	public boolean selectCard() {
		byte[] data = new byte[15];
		byte[] temp = new byte[256];
		byte[] dst = new byte[5];
		String dstStr = "";
		int backInfact = 0;
		serviceEnum back = serviceEnum.brilavex_other_err;

		back = oneCommand(0x2002, temp, 0, 19, backInfact, 0, 200);
		if (serviceEnum.brilavex_validateCRC_OK == back) {
			if (temp[7] == 0x00 && temp[8] == 0x00 && temp[9] == (byte) 0x90) {
				Log.w(TAG, "选卡成功");
				return true;
			}
		} else {
			setLastError(back);
		}
		return false;
	}

	/**
	 * Issues 0x3001 into temp with a 2000 wait, then copies 256 bytes from offset 14 into both txt
	 * and wzTxt and the 1024 bytes after them (ending at 1293) into zpwlt. Once the read succeeds
	 * it returns true even if the photo conversion fails; in that case no bmpData entry is added.
	 */
	private boolean readCardLocal() throws IOException, InterruptedException {
		int backInfact = 0;
		serviceEnum back = serviceEnum.brilavex_other_err;
		back = oneCommand(0x3001, temp, 0, (256 + 270 + 769), backInfact, 0,
				2000);
		if (serviceEnum.brilavex_validateCRC_OK == back) {
			if (temp[7] == 0x00 && temp[8] == 0x00 && temp[9] == (byte) 0x90) {
				Log.w(TAG, "读卡成功");
			} else {
				// pbuffer still holds the same reply as temp here.
				Log.w(TAG,
						"3001 error ,实际接收到的数据:"
								+ Util.toHexStringWithSpace(pbuffer, 10));
				return false;
			}
		} else {
			setLastError(back);
			return false;
		}

		System.arraycopy(temp, 14, txt, 0, 256);
		System.arraycopy(temp, 14, wzTxt, 0, 256);
		System.arraycopy(temp, 14 + 256, zpwlt, 0, 1024);

		Log.w(TAG, "读卡成功,id2Data put values...");
		id2Data.put("txt", txt);
		id2Data.put("wlt", zpwlt);

		try {
			// The license file is looked up in the external storage root.
			int nRet = GetPicByBuff(zpwlt, Environment
					.getExternalStorageDirectory().toString()
					+ "/", bmpData);
			Log.w(TAG, "readCard GetPicByBuff nRet is:" + nRet);
			if (nRet == 38862) {
				id2Data.put("bmpData", bmpData);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Sends 0x3010 into data and checks only status byte 9. From offset 16 it copies 256 bytes
	 * into txt and wzTxt, 1024 from 272 into zpwlt and 1024 from 1296 into fingerData, ending at
	 * 2319. Failures are not recorded in mLastError.
	 */
	private boolean ReadALL() throws IOException, InterruptedException {
		int backInfact = 0;
		serviceEnum back = serviceEnum.brilavex_other_err;
		back = oneCommand(0x3010, data, 0, 2321,
				backInfact, 0, 2000);
		if (serviceEnum.brilavex_validateCRC_OK == back) {
			if (data[9] == (byte) 0x90 || data[9] == (byte) 0x90) {

			} else {// 返回其他错误代码
				return false;
			}
		} else {
			return false;
		}
		System.arraycopy(data, 16, txt, 0, 256);
		System.arraycopy(data, 16, wzTxt, 0, 256);
		System.arraycopy(data, 256 + 16, zpwlt, 0, 1024);
		System.arraycopy(data, 1024 + 256 + 16, fingerData, 0, 1024);

		id2Data.put("txt", txt);
		id2Data.put("wlt", zpwlt);
		id2Data.put("fingerData", fingerData);

		try {
			int nRet = GetPicByBuff(zpwlt, Environment
					.getExternalStorageDirectory().toString()
					+ "/", bmpData);
			Log.w(TAG, "ReadALL GetPicByBuff nRet is:" + nRet);
			if (nRet == 38862) {
				id2Data.put("bmpData", bmpData);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Sends 0xFF20 and retries once if the status isn't 00 00 90, reading temp whatever oneCommand
	 * returned. It returns reply bytes 10-12 plus two zero bytes decoded as a String, or null when
	 * both tries fail.
	 */
	public String getHardwareVersion() {
		Log.w(TAG, "in GetHardwareVersion()");
		byte[] temp = new byte[256];
		byte[] dst = new byte[5];
		String dstStr = null;
		int backInfact = 0;

		oneCommand(0xff20, temp, 0, 16, backInfact, 1, 100);

		if (temp[7] == 0x00 && temp[8] == 0x00 && temp[9] == (byte) 0x90) {
			Log.w(TAG, "收到单片机应答1");
			System.arraycopy(temp, 10, dst, 0, 3);
			dstStr = new String(dst);
		} else {
			oneCommand(0xff20, temp, 0, 16, backInfact, 1, 100);
			if (temp[7] == 0x00 && temp[8] == 0x00 && temp[9] == (byte) 0x90) {
				Log.w(TAG, "收到单片机应答2");
				System.arraycopy(temp, 10, dst, 0, 3);
				dstStr = new String(dst);
			}
		}
		Log.w(TAG, "单片机版本号:" + dstStr);
		return dstStr;
	}

	/**
	 * Powers the module, waits 2 s and then opens comPath at 115200 baud. The PowerOn result is
	 * replaced by openCom's, so the return is 1, -2 or -3.
	 */
	public int DevOn(String comPath) {
		int back = SerialPortEDZ.PowerOn();

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mPath = comPath;
		mBaud = 115200;
		back = openCom();
		if (back == 1) {// 打开串口成功
			Log.w(TAG, "打开串口成功");
		} else {
			Log.w(TAG, "打开串口失败");
		}

		return back;
	}

	public int DevClose() {
		int back = 0;
		if (mSerialPort != null) {
			// Only close()'s result reaches the return value.
			back = mSerialPort.PowerOff();
			back = mSerialPort.close();
			mSerialPort = null;
		}
		// This is cleared even when no port was open, so later commands return brilavex_com_closed
		// until DevOn succeeds.
		comOpenFlag = false;
		Log.w(TAG, "powerOff = " + back);
		return back;
	}

	/**
	 * Sends 0xFF20 six times 50 ms apart, ignoring the replies, then sends 0x12FF. On status 00 00
	 * 90, reply bytes 14-17 and 18-21 become unsigned little-endian values stored in gRq and gBh
	 * for the photo key. It returns them as zero-padded 8- and 10-digit numbers joined by '-', or
	 * "" on failure.
	 */
	public String getSAMID() {
		byte[] temp = new byte[256];
		byte[] dst = new byte[5];
		short[] PNO = new short[16];
		short head1 = 0, head2 = 0;
		long data1 = 0, data2 = 0, data3 = 0;
		String dstStr = "";
		int backInfact = 0;

		for (int i = 0; i < 6; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			oneCommand(0xff20, temp, 0, 16, backInfact, 1, 100);
		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		serviceEnum back = serviceEnum.brilavex_other_err;
		back = oneCommand(0x12ff, temp, 0, 27, backInfact, 0, 2000);

		if (serviceEnum.brilavex_validateCRC_OK == back) {
			if (temp[7] == 0x00 && temp[8] == 0x00 && temp[9] == (byte) 0x90) {
				Log.w(TAG,
						"macno data is:"
								+ Util.toHexStringWithSpace(temp, backInfact));
				int j;
				for (j = 0; j < 16; j++) {
					// Undoes the sign of Java bytes so each value lies in 0..255.
					if (temp[10 + j] < 0) {
						PNO[j] = (short) (256 + temp[10 + j]);
					} else {
						PNO[j] = temp[10 + j];
					}
				}
				head1 = (short) (PNO[0 + 1] * 256 + PNO[0]);
				head2 = (short) (PNO[2 + 1] * 256 + PNO[2]);
				// Bytes 39 30 00 00 give 0x3039 = 12345, printed by the format below as
				// "00012345".
				data1 = PNO[4 + 0] + PNO[4 + 1] * 256l + PNO[4 + 2] * 256l
						* 256l + PNO[4 + 3] * 256l * 256l * 256l;
				data2 = PNO[8 + 0] + PNO[8 + 1] * 256l + PNO[8 + 2] * 256l
						* 256l + PNO[8 + 3] * 256l * 256l * 256l;
				data3 = PNO[12 + 0] + PNO[12 + 1] * 256l + PNO[12 + 2] * 256l
						* 256l + PNO[12 + 3] * 256l * 256l * 256l;
				gRq = data1;
				gBh = data2;
				Log.w(TAG, "gRq=" + data1);
				Log.w(TAG, "gBh=" + data2);
				dstStr = String.format("%1$08d-%2$010d", data1, data2);
			}
		} else {
			setLastError(back);
			Log.w(TAG, "getLastError is:" + getLastError());
		}
		Log.w(TAG, "SAM模块号:" + dstStr);
		return dstStr;
	}

	/**
	 * Sends the same 0x2001 request as searchCard and judges the reply the same way.
	 */
	public boolean IsFindId2() {
		byte[] data = new byte[15];
		byte[] temp = new byte[256];
		byte[] dst = new byte[5];
		String dstStr = null;
		int backInfact = 0;
		serviceEnum back = oneCommand(0x2001, temp, 0, 15, backInfact, 0, 200);
		if (serviceEnum.brilavex_validateCRC_OK == back) {
			if (temp[7] == 0x00 && temp[8] == 0x00 && temp[9] == (byte) 0x9f) {
				Log.w(TAG, "寻卡成功");
				return true;
			}
		} else {
			setLastError(back);
		}
		return false;
	}

	/**
	 * Makes one attempt: search, select, a 20 ms pause, then the 0x3001 read. It returns the
	 * shared id2Data on success, otherwise null, pausing 50 ms first when no card answered.
	 */
	public HashMap<String, Object> ReadCard() {
		int iCount = 0;
		iCount++;
		// 寻卡
		if (searchCard()) {
			// 选卡
			if (selectCard()) {
				try {
					Thread.sleep(20);
					// 读卡
					if (!readCardLocal()) {
						return null;
					}
					return id2Data;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
		} else {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Repeats search, select and ReadALL up to 4*timeout times while the port stays open; timeout
	 * 0 or below returns null without trying. Only a failed search sleeps 50 ms, and caught
	 * exceptions are printed before the loop continues.
	 */
	public HashMap<String, Object> ReadCardWithFp(int timeout) {
		int iCount = 0;
		while (comOpenFlag && iCount < 4 * timeout) {
			iCount++;
			// 寻卡
			if (searchCard()) {
				// 选卡
				if (selectCard()) {
					// 读卡
					try {
						Thread.sleep(20);
						if (!ReadALL()) {
							continue;
						} else {
							return id2Data;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Maps each serviceEnum to fixed text; null leaves mLastError unchanged, and values without a
	 * case get the default text.
	 */
	private void setLastError(serviceEnum ErrorNumber) {
		if (ErrorNumber != null) {
			switch (ErrorNumber) {
			case brilavex_open_service:
				mLastError = "打开服务";
				break;
			case brilavex_stop_service:
				mLastError = "退出服务";
				break;
			case brilavex_send_data:
				mLastError = "发送数据";
				break;
			case brilavex_get_setting:
				mLastError = "获取设置";
				break;
			case brilavex_system_exit:
				mLastError = "系统退出";
				break;
			case brilavex_show_toast:
				mLastError = "显示TOAST提示";
				break;
			case brilavex_power_on:
				mLastError = "700C硬件电路上电";
				break;
			case brilavex_power_off:
				mLastError = "700C电路掉线";
				break;
			case brilavex_open_com:
				mLastError = "打开串口";
				break;
			case brilavex_close_com:
				mLastError = "关闭串口";
				break;
			case brilavex_com_closed:
				mLastError = "串口已经关闭";
				break;
			case brilavex_get_version:
				mLastError = "获取单片机驱动版本号";
				break;
			case brilavex_get_samid:
				mLastError = "获取SAM模块号";
				break;
			case brilavex_local_mode:
				mLastError = "主机模式";
				break;
			case brilavex_clone_mode:
				mLastError = "丛机模式";
				break;
			case brilavex_search_card:
				mLastError = "寻卡";
				break;
			case brilavex_select_card:
				mLastError = "选卡";
				break;
			case brilavex_read_card:
				mLastError = "读卡";
				break;
			case brilavex_init_hardware:
				mLastError = "初始化硬件";
				break;
			case brilavex_init_flash:
				mLastError = "初始化FLASH芯片";
				break;
			case brilavex_open_thread:
				mLastError = "打开服务线程";
				break;
			case brilavex_close_thread:
				mLastError = "关闭服务线程";
				break;
			case brilavex_protocolheader_OK:
				mLastError = "协议头正确";
				break;
			case brilavex_protocolheader_Err:
				mLastError = "协议头错误";
				break;
			case brilavex_datalenth_OK:
				mLastError = "数据长度正确";
				break;
			case brilavex_datalenth_Err:
				mLastError = "数据长度错误";
				break;
			case brilavex_validateCRC_OK:
				mLastError = "数据校验位正确";
				break;
			case brilavex_validateCRC_Err:
				mLastError = "数据校验位错误";
				break;
			case brilavex_data_null:
				mLastError = "未收到串口数据";
				break;
			case brilavex_other_err:
				mLastError = "未知错误";
				break;
			default:
				mLastError = "未知错误";
				break;
			}
		}
	}
}
