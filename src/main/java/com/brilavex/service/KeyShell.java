/*
 * Drives a PIN keypad over a serial port. OpenPort powers the device and opens the port, each
 * public command method builds a payload and passes it to oneCommand, and ClosePort powers the
 * device off and drops the port. oneCommand frames the length, command byte, payload and an XOR
 * byte, and writes every byte as two ASCII nibble characters between 0x02 and 0x03. It sends the
 * frame, decodes the reply in place and checks it with recvDataCheck. Command methods return the
 * keypad's status byte, or -1 or an empty string when the exchange fails, and getLastError gives
 * the text of the last failure. All commands share the same three buffers, so one must finish
 * before the next starts, and the port must be open first.
 */
package com.brilavex.service;

import android.content.Context;
import android.serialport.SerialPortMMJP;
import android.util.Log;

import com.brilavex.tool.Files;
import com.brilavex.tool.Util;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class KeyShell{
	final static String TAG = "ReadCardShell";
	Thread mReadCardThread;
	public boolean threadFlag=true;
	/**串口打开标志*/
	public boolean comOpenFlag=false;
	public long gRq=0;
	public long gBh=0;
	private String mPath;
	private int mBaud;
	/**
	 * Non-null from a successful openCom until ClosePort; whether it is set decides if openCom
	 * creates a port and if ClosePort powers off.
	 */
	private SerialPortMMJP mSerialPort = null;
	/**
	 * Holds the encoded frame that oneCommand sends and, after the exchange, the reply, which
	 * oneCommand decodes in place into a start byte, rn+2 decoded bytes and the end byte.
	 */
	private byte[] pbuffer = new byte[10240];//缓冲区接收超长数据通讯
	/**
	 * Scratch space for the plain command (length, command, payload, XOR) and later for the raw
	 * nibble characters of the reply.
	 */
	private byte[] initCmdData= new byte[5120];//缓冲区接收超长数据通讯
	/**
	 * Scratch space for the nibble-split command and later for the merged reply bytes.
	 */
	private byte[] resultData= new byte[10240];//缓冲区接收超长数据通讯
	/**暂时未用*/
	byte[] sendToCom = new byte[5120];//缓冲区发送超长数据通讯
	
	private Context mContext=null;
	/** 最后一次错误 */
	private String mLastError = "未知错误";
	private static Files ioFile=null;
	String backk="打开串口失败";
	
	
	public String getLastError() {
		return mLastError;
	}

	/**
	 * 对协议接收数据进行验证处理<br>
	 * 检查起始符及结束符，再检查异或校验字节 */
	private serviceEnum recvDataCheck(byte[] recvBuff, int rlenInfact) {

		// oneCommand passes rlenInfact = rn+4, the decoded frame length, so indexes 1..rn+1 are
		// XORed and compared with index rn+2; for example, rn 2 XORs indexes 1 to 3 and reads the
		// check byte at 4.
		Util.writeLogToSD("recvDataCheck rlenInfact:" + rlenInfact);

		// rlenInfact must be at least 3, or the indexes go out of range.
		if (recvBuff[0] != 0x02 || recvBuff[rlenInfact - 1] != 0x03) {
			Util.writeLogToSD("recvDataCheck brilavex_protocolheader_Err");
			recvBuff = null;
			return serviceEnum.brilavex_protocolheader_Err;
		}
		// The byte before the end byte is the XOR of the decoded bytes after the start byte.
		byte xor = 0;
		for (int i = 1; i < rlenInfact - 2; i++)
			xor ^= recvBuff[i];
		if (xor != recvBuff[rlenInfact - 2]) {
			Util.writeLogToSD("recvDataCheck brilavex_validateCRC_Err");
			return serviceEnum.brilavex_validateCRC_Err;
		}
		
		Util.writeLogToSD("recvDataCheck brilavex_validateCRC_OK");
		return serviceEnum.brilavex_validateCRC_OK;
	}
	
	
	/**
	 * 一个字节拆分成两个字节
	 * @param src 源数据
	 * @param len 源数据有效长度
	 * @param des 目标数据buffer
	 **/
	private void DataSplit(byte[] src,int len,byte[] des){
		// Writes 2*len bytes into des, each source byte becoming its high nibble character
		// followed by its low one, so des must hold at least 2*len bytes.
		byte buf[]=new byte[2];
		
		for(int i=0;i<len;i++){
			oneByteToTwoByte(src[i],buf);
			des[i*2+0]=buf[0];
			des[i*2+1]=buf[1];
		}
	}
	
	/**
	 * 两个字节合并成一个字节
	 * @param src 源数据
	 * @param len 源数据有效长度
	 * @param des 目标数据buffer
	 **/
	private void DataMerge(byte[] src,int len,byte[] des){
		byte buf[]=new byte[2];
		byte b[]=new byte[1];
		
		// Only len/2 pairs are merged, so an odd len drops the last source byte.
		for(int i=0;i<len/2;i++){
			buf[0]=src[i*2+0];
			buf[1]=src[i*2+1];
			twoByteToOneByte(buf,b);
			des[i]=b[0];
		}
	}

	/**
	 * 单字节拆分成两个字节表示
	 * @param b 被拆分单字节
	 * @param buf 拆分结果
	 **/
	private void oneByteToTwoByte(byte b,byte[] buf) {

		// Masking before the shift keeps sign bits out, so the byte 0xA5 gives high 0x0A and low
		// 0x05, which are written as 0x3A and 0x35.
		byte high=(byte) ((0xF0 & b)>>4);
		byte low=(byte) (0x0F & b);
		buf[0]=(byte) (high+0x30);
		buf[1]=(byte) (low+0x30);
	}
	
	/**
	 * 将2个字节数组合并成一个字节
	 * @param buf 表示
	 * @param b 最终字节
	 **/
	private void twoByteToOneByte(byte[] buf,byte[] b) {

		// Reverses oneByteToTwoByte: 0x3A and 0x35 minus 0x30 give 0x0A and 0x05, which combine to
		// 0xA5; only the low four bits of each character count.
		byte high=(byte) (buf[0]-0x30);
		byte low=(byte) (buf[1]-0x30);
		b[0]=(byte) ((high<<4&0xF0)|(low&0x0F));
	}
	
	/**
	 * ln：发给密码键盘的数据总长度<br>
	 * cmd：命令类型<br>
	 * data：发给密码键盘的数据，成功时存放返回的数据<br>
	 * rn:期望从密码键盘返回的数据字节数<br>
	 * return:接收状态值
	 * */
	private serviceEnum oneCommand(byte ln, byte cmd, byte[] data, int rn,int[] status, int msgWaitTime) {

		// A closed port returns before any buffer is touched.
		if (!comOpenFlag) {
			Util.writeLogToSD("readCardService oneCommand comOpenFlag==false");
			Log.w(TAG, "readCardService oneCommand comOpenFlag=false");
			setLastError(serviceEnum.brilavex_com_closed);
			return serviceEnum.brilavex_com_closed;
		}
		int i = 0;
		int nLen=0;

		//按发送与接收长度中较大者清空缓冲区
		if(ln > rn)
			nLen=ln;
		else
			nLen=rn;
		// The XOR slot initCmdData[1+ln] must start at zero because step 3 accumulates into it,
		// and clearing nLen+10 bytes covers that index.
		Util.memset(pbuffer, 0, nLen+10);
		Util.memset(initCmdData, 0, nLen+10);
		Util.memset(resultData, 0, nLen+10);

		//step 1. set the prefix of the pin command
		pbuffer[0] = 0x02;   //起始字符
		//step 2 preparation command
		initCmdData[0] = ln;
		initCmdData[1] = cmd;
		
		if (ln > 1)
		{
			// The payload fills indexes 2..ln, so data must hold at least ln-1 bytes; with ln 1
			// nothing is copied.
			System.arraycopy(data, 0, initCmdData, 2, ln - 1);
		}
		//step 3. generate the checkSum
		for (i = 0; i < (ln + 1); i++)
		{
			// XORs indexes 0..ln (length, command, payload) into index 1+ln; for ln 2, cmd 0x44
			// and payload 0x31 this gives 0x02^0x44^0x31 = 0x77.
			initCmdData[1+ln] = (byte) (initCmdData[1+ln] ^ initCmdData[i]);
		}
		// Only the command and lengths are logged: the data can hold keys and PIN blocks.
		Util.writeLogToSD("oneCommand cmd:" + Util.toHexStringNoSpace(cmd) + " ln:" + ln + " rn:" + rn);
		
		//step 4. data split from 1 byte to 2 ascii bytes performance
		DataSplit(initCmdData, ln + 2, resultData);
		// The ln+2 bytes become (ln+2)*2 characters placed after the start byte; the example above
		// becomes 30 32 34 34 33 31 37 37.
		System.arraycopy(resultData, 0, pbuffer, 1, (ln + 2) * 2);
		//step 5. make the suffix
		pbuffer[1+(ln+2)*2] = 0x03;

		Log.w(TAG, "oneCommand实际发送的命令--密码键盘"
				+ Util.toHexStringNoSpace(cmd) );

		Log.w(TAG, "oneCommand发送数据长度="+((ln+2)*2+10));
		
		//返回数据每字节拆成2个ASCII码，接收长度加倍
		int rlenInfact= mSerialPort.oneCommand(pbuffer, 2+(ln+2)*2, 2+(rn+2)*2, msgWaitTime);
		Log.w(TAG,"实际收到的字节数="+rlenInfact);  
		Log.w(TAG, "oneCommand实际接收到的数据长度" + rlenInfact);
		Util.memset(initCmdData, 0, nLen+10);
		Util.memset(resultData, 0, nLen+10);
		// The lines after this read the reply from pbuffer: its (rn+2)*2 characters after the
		// start byte are merged into rn+2 bytes and written back from index 1, even when the
		// length check below later refuses them.
		System.arraycopy(pbuffer, 1, initCmdData, 0, (rn+2)*2);  //抛弃数据前缀首字节
		DataMerge(initCmdData,(rn+2)*2,resultData);  //把2个ASCII码转为1个字节
		System.arraycopy(resultData,0,pbuffer,1,rn+2);	//数据还原为原始长度
		// The decoded frame is shorter than the received one, so the reply's end byte, still at
		// index 1+(rn+2)*2, is moved up behind it.
		pbuffer[rn+3] = pbuffer[1+(rn+2)*2]; //补上结束符
		Util.writeLogToSD("oneCommand rlenInfact:" + rlenInfact);
		Util.writeLogToSD("oneCommand recv status:" + pbuffer[2]);
		
		// A shorter reply leaves bytes of the sent frame in pbuffer, so it is refused.
		if (rlenInfact > 0 && rlenInfact != 2+(rn+2)*2) {
			setLastError(serviceEnum.brilavex_datalenth_Err);
			return serviceEnum.brilavex_datalenth_Err;
		}
		if (rlenInfact > 0) {
			// 对接收的数据进行有效验证处理
			serviceEnum back = recvDataCheck(pbuffer, rn + 4);
			if (serviceEnum.brilavex_validateCRC_OK == back) {
				// The status sits at index 2 and is masked to 0..255; reply data starts at index
				// 3.
				status[0] = pbuffer[2] & 0xFF;  //命令接收状态
				Util.writeLogToSD("recvDataCheck brilavex_validateCRC_OK pbuffer[2] is:" + pbuffer[2]);
				if (rn > 1) {
					// data is cleared and refilled with the rn-1 reply bytes, so callers read
					// results from the same array they sent from; rn 1 leaves data as it was.
					Arrays.fill(data, (byte) 0);
					System.arraycopy(pbuffer, 3, data, 0, rn - 1);
				}
			} else {
				Util.writeLogToSD("recvDataCheck brilavex_validateCRC_ERROR ");
				// Only failure codes reach setLastError, so getLastError describes the last failed
				// exchange.
				setLastError(back);
			}
			return back;
		} else {
			setLastError(serviceEnum.brilavex_data_null);
			return serviceEnum.brilavex_data_null;
		}
	}

	/**
	 * 获得密码键盘固件硬件的版本信息
	 * return:版本号字符串，失败返回空串
	 * */
	public String getHardwareVersion() {

		byte ln=0x01,cmd=0x30;
		int rn=1+18;//前一个字节是命令区命令字，后18个字节是密码键盘返回的版本
		byte dst[]  =new byte[18];
		String cardnum1="";
		byte[] data;
		// Sizes data to max(ln, rn)-1 so it can carry the payload out and the reply back; the
		// three branches all reduce to that, and the command methods below repeat the pattern.
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			System.arraycopy(data, 0, dst, 0, 18);
			cardnum1=new String(dst);
			// The 18 bytes are decoded with the platform default charset and cut to 16 characters;
			// a failed exchange returns the empty string.
			cardnum1=cardnum1.substring(0, 16);
			Util.writeLogToSD("单片机版本号:" + cardnum1);
			Log.w(TAG,"单片机版本号:" + cardnum1);
			return cardnum1;
		}else{
			Util.writeLogToSD("getHardwareVersion " + "error");
			Log.w(TAG,"getHardwareVersion " + "error");
		}
		return cardnum1;
	}

	/**
	 * 测试密码键盘是否存在
	 * return:布尔值
	 * */
	public boolean TestKeyState() {
		byte[] dst = new byte[1];
		byte ln=0x02, cmd=0x44;
		int rn=0x01+1;//前一个字节是命令区命令字，后一个字节是密码键盘返回的数据
		byte[] data ;
		
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		// Sends payload 0x31 and reports presence only when the single reply data byte is also
		// 0x31; the status byte is not read.
		data[0] = 0x31;
		int [] rst=new int[1];
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			System.arraycopy(data, 0, dst, 0, 1);
			if(dst[0]==0x31)
				return true;
		}
		return false;
	}

	/**
	 * 读取序列号
	 * return:8字节序列号字符串，失败返回空串
	 * */
	public String GetSerialNum() {
		String cardnum1="";
		byte[] dst = new byte[8];
		byte ln=0x01, cmd=0x38;
		int rn=0x08+1;//前一个字节是命令区命令字，后8个字节是序列号
		byte[] data;
		
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			System.arraycopy(data, 0, dst, 0, 8);
			// The 8 reply bytes become a String with the default charset; on failure the empty
			// string is returned.
			cardnum1=new String(dst);
		}
		return cardnum1;
	}
	
	/**
	 * 获取随机数<br>
	 * param:randomLen要生成随机数的长度
	 * return:随机数的十六进制字符串，失败返回空串
	 * */
	public String GetRandom(byte randomLen) {
		String cardnum1="";
		byte[] dst = new byte[0x80];
		byte ln=0x02, cmd=0x39;
		int rn=randomLen+1;//前一个字节是命令区命令字
		byte[] data;
		
		if(randomLen>0x80)
			return cardnum1;
		// A length of zero or less returns the empty string without sending anything.
		if(randomLen<=0)
			return cardnum1;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		// With randomLen 8, rn is 9 and data holds 8 bytes: the requested length goes out in
		// data[0], and the 8 random bytes come back over it.
		data[0] = randomLen;
		int [] rst=new int[1];
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			System.arraycopy(data, 0, dst, 0, randomLen);
			cardnum1=Util.toHexStringWithSpace(dst, randomLen);
			return cardnum1;
		}
		return cardnum1;
	}

	/**
	 * 写入序列号 <br>
	 * param:serialNum要写入的8字节序列号
	 * return:返回的状态值，通讯失败返回-1
	 * */
	public int SetSerialNum(byte[] serialNum) {
		byte ln=0x09, cmd=0x38;
		int rn=0x01;//前一个字节是命令区命令字
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		// serialNum must hold at least 8 bytes, which fill data because ln 9 is the command byte
		// plus 8.
		System.arraycopy(serialNum, 0, data, 0, 8);
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		// A valid reply returns the keypad's status, which may itself report failure; -1 marks
		// only a failed exchange.
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			Util.writeLogToSD("SetSerialNum st[0] is:" + rst[0]);
			return rst[0];
		}
		return -1;
	}
	
	
	/**设置基本控制参数(返回状态值，通讯失败返回-1)
	 * param:基本控制参数*/
	public int SetBasePara(byte ctl) {
		byte ln=0x02, cmd=0x45;
		int rn=0x01;//前一个字节是命令区命令字
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		data[0] = ctl;
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			return rst[0];
		}
		return -1;
	}
	
	/**设置算法特性(返回状态值，通讯失败返回-1)
	 * param1:算法参数1
	 * param2:算法参数2*/
	public int SetAlgorithm(byte p,byte f) {
		byte ln=0x03, cmd=0x46;
		int rn=0x01;//前一个字节是命令区命令字
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		// p and f are the two payload bytes that ln 3 counts after the command byte.
		data[0] = p;
		data[1] = f;
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			return rst[0];
		}
		return -1;
	}
	
	/**指示密码键盘激活工作密钥(返回状态值，通讯失败返回-1)
	 * param1:组号m 
	 * param2:组中序列号n*/
	public int ActiveWorkKey(byte m,byte n) {
		byte ln=0x03, cmd=0x43;
		int rn=0x01;//前一个字节是命令区命令字
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		data[0] = m;
		data[1] = n;
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * StartPinInput <br>
	 * param1:pin_len
	 * param2:disp_md
	 * param3:juman_md
	 * param4:TwoScan_md
	 * param5:wait_time:密码键盘内部等待超时时间
	 * 
	 * */
	public int StartPinInput(byte pinl,byte dispMd,byte jmMd,byte tsMd,byte timeout) {
		byte ln=0x06, cmd=0x35;
		int rn=0x01;//前一个字节是命令区命令字
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		// ln 6 is the command byte plus these five parameters in this order; timeout travels to
		// the keypad as a payload byte and does not change the 100 passed to oneCommand as its
		// wait time.
		data[0] = pinl;
		data[1] = dispMd;
		data[2] = jmMd;
		data[3] = tsMd;
		data[4] = timeout;
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 写入卡号<br>
	 * param:cardNo要写入的12字节卡号
	 * return:返回的状态值，通讯失败返回-1
	 * */
	public int SetCardNo(byte[] cardNo) {
		byte ln=0x0D, cmd=0x34;
		int rn=0x01;//前一个字节是命令区命令字
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		// cardNo must hold at least 12 bytes; ln 0x0D is the command byte plus those 12.
		System.arraycopy(cardNo, 0, data, 0, 12);
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 写入交易金额，长度为10个Bytes<br>
	 * param:transCode要写入的金额
	 * return:返回的状态值，通讯失败返回-1
	 * */
	public int SetTransCode(byte[] transCode) {
		// Uses command byte 0x34 like SetCardNo and GetPinBlock; the three frames differ in ln and
		// payload, and here ln 11 is the command byte plus 10 bytes.
		byte ln=0x0B, cmd=0x34;
		int rn=0x01;//前一个字节是命令区命令字，写入金额
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		System.arraycopy(transCode, 0, data, 0, 10);
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 下载主密钥(返回状态值，通讯失败或长度不支持返回-1)
	 * param1:主密钥组号
	 * param2:主密钥
	 * param3:主密钥长度，8、16或24字节*/
	public int DownloadMainkey(byte mainKeyNum,byte[] tmk,int tmkLen) {
		byte ln=0;
		// ln counts the command byte, the group number and the key, so key lengths 8, 16 and 24
		// give 10, 18 and 26; any other length returns -1 without sending.
		if(tmkLen==8)
			ln=0x0A;
		else if(tmkLen==16)
			ln=0x12;
		else if(tmkLen==24)
			ln=0x1A;
		else
			return -1;
			
		byte cmd=0x32;
		// Because rn equals ln, the reply must be as long as the request, 2+(ln+2)*2 encoded
		// bytes; it overwrites data, and only the status is returned.
		int rn=ln;
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		data[0] = mainKeyNum;
		if(tmkLen==8){
			System.arraycopy(tmk, 0, data, 1, 8);
		}else if(tmkLen==16){
			System.arraycopy(tmk, 0, data, 1, 16);
		}else if(tmkLen==24){
			System.arraycopy(tmk, 0, data, 1, 24);
		}else{
			return -1;
		}
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 下载工作密钥(返回状态值，通讯失败或长度不支持返回-1)
	 * param1:主密钥组号
	 * param2:工作密钥组号
	 * param3:工作密钥
	 * param4:工作密钥长度，8、16或24字节
	 * */
	public int DownloadWorkkey(byte mainKeyNum,byte workKeyNum,byte[] tmk,int tmkLen) {
		byte ln=0;
		// ln here adds the work key group byte, so key lengths 8, 16 and 24 give 11, 19 and 27.
		if(tmkLen==8)
			ln=0x0B;
		else if(tmkLen==16)
			ln=0x13;
		else if(tmkLen==24)
			ln=0x1B;
		else
			return -1;
		byte cmd=0x33;
		int rn=ln;
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		data[0] = mainKeyNum;
		data[1] = workKeyNum;
		if(tmkLen==8){
			System.arraycopy(tmk, 0, data, 2, 8);
		}else if(tmkLen==16){
			System.arraycopy(tmk, 0, data, 2, 16);
		}else if(tmkLen==24){
			System.arraycopy(tmk, 0, data, 2, 24);
		}else{
			return -1;
		}
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 对一组数据进行加密(返回状态值，通讯失败返回-1)
	 * param：需要加密的数据长度为8个字节，加密结果写回该数组
	 * */
	public int DataEncrypt(byte[] dataForEnc) {
		byte ln=9;//命令字加8字节数据
		byte cmd=0x36;
		int rn=9;//数据区用来放加密的结果
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		// dataForEnc must hold at least 8 bytes; the 8 result bytes are copied back into it only
		// on a valid reply.
		System.arraycopy( dataForEnc,0, data, 0, 8);
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			System.arraycopy( data, 0,dataForEnc,0,8);
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 对一组数据进行解密(返回状态值，通讯失败返回-1)
	 * param：需要解密的数据长度为8个字节，解密结果写回该数组
	 * */
	public int DataDecrypt(byte[] dataForDec) {
		byte ln=0x09;
		byte cmd=0x37;
		int rn=9;//数据区用来放解密的结果
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		// Same exchange as DataEncrypt with command 0x37; dataForDec keeps its input when the
		// exchange fails.
		System.arraycopy( dataForDec,0, data, 0, 8);
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			System.arraycopy( data, 0,dataForDec,0,8);
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 计算一组数据的MAC
	 * param1:需要计算的数据，计算出的8字节写回该数组
	 * param2:长度
	 * return:返回的状态值，通讯失败返回-1
	 * */
	public int MacCalculation(byte[] dataForCalc,byte dataLen) {
		// ln is a byte, so dataLen must be 126 or less for ln to stay positive; data is sized
		// max(dataLen, 8) so it holds both the input and the 8-byte result.
		byte ln=(byte) (dataLen+1);
		byte cmd=0x41;
		int rn=9;//命令字加8字节结果
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		System.arraycopy( dataForCalc,0, data, 0, dataLen);
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			// Only the first 8 bytes of dataForCalc are overwritten, and it must be at least 8
			// long even for shorter input.
			System.arraycopy( data, 0,dataForCalc,0,8);
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 获取密码键盘中的SN值(返回状态值，通讯失败返回-1)<br>
	 * param1:返回密码键盘中存放的SN值(8字节)
	 * */
	public int GetSnInKey(byte[] sn) {
		byte ln=0x01, cmd=0x42;
		// rn 14 makes the reply carry 13 data bytes, of which only the first 8 reach sn.
		int rn=0x08+6;
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}

		int [] rst=new int[1];
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			System.arraycopy( data,0,sn,0,8);
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 获取PinBlock数据(返回状态值，通讯失败返回-1)<br>
	 * param：返回的前8个字节
	 * */
	public int GetPinBlock(byte[] pinBlock) {
		byte ln=0x01, cmd=0x34;
		// Sends command 0x34 with no payload; the first 8 of the 13 reply data bytes go to
		// pinBlock.
		int rn=0x08+6;
		byte[] data;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		int [] rst=new int[1];
		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			System.arraycopy( data,0,pinBlock,0,8);
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * 发送复位命令及密码键盘内部进行初始化(返回状态值，通讯失败返回-1)
	 * param1:是否附带重置SN标志
	 * */
	public int ResetAndSelfCheck(boolean bResetSn) {
		byte cmd=0x31;
		byte ln;
		int rn=1;//状态字节，与其他只返回状态的命令相同
		byte[] data;
		int [] rst=new int[1];
		// With rn 1, no reply data is copied, and only the status byte is returned. Setting the SN
		// flag adds one payload byte, 0x38.
		if(bResetSn)
			ln=2;
		else
			ln=1;
		if (rn > ln) {
			data = new byte[rn - 1];
		} else if (rn == ln) {
			data = new byte[rn - 1];
		} else {
			data = new byte[ln - 1];
		}
		if(bResetSn)
			data[0] = 0x38;

		serviceEnum back = oneCommand(ln, cmd, data, rn, rst,100);
		if (back == serviceEnum.brilavex_validateCRC_OK) {
			return rst[0];
		}
		return -1;
	}
	
	/**
	 * OpenPort(密码键盘上电并打开串口，波特率9600)
	 * @param comPath--串口
	 * @return  1 表示成功；
	 * -2-SecurityException；
	 * -3-IOException
	 */
	public  int OpenPort(String comPath) {
		int back;
		back= SerialPortMMJP.PowerOn();  //密码键盘上电
		try {
			// The port opens only after this 2000 ms wait; an interrupt ends the wait early and
			// opening goes ahead.
			Thread.sleep(2000);  //等待上电完成
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		mPath=comPath;
		mBaud=9600;
		// Returns 1 without reopening when a port object already exists.
		back=openCom();
		if(back==1){
			Log.w(TAG, "打开串口成功");
			Util.writeLogToSD("打开串口成功");
		}
		else{
			Log.w(TAG, "打开串口失败");
			Util.writeLogToSD("打开串口失败");
		}
		
		return back;
	}
	
	/**
	 * 关闭串口
	 * */
	public  int ClosePort() {
		int back = 0;
		// Power-off and closing happen only when a port object exists. Dropping the reference makes
		// the next OpenPort create a new one.
		if (mSerialPort != null) {
			back= SerialPortMMJP.PowerOff();
			SerialPortMMJP.close();
			mSerialPort = null;
		}
		// The flag is cleared even when no port object exists; the return value is then 0, and
		// otherwise the PowerOff result.
		comOpenFlag = false;
		Util.writeLogToSD("powerOff = " + back);
		Log.w(TAG, "powerOff = " + back);
		return back;
	}
	
	private int openCom() {
		// An existing port object is reused as is, so a second OpenPort only powers on and waits.
		if (mSerialPort == null) {
			/* Check parameters */
			if ((mPath.length() == 0) || (mBaud == -1)) {
				// An empty path throws InvalidParameterException, which OpenPort does not catch.
				throw new InvalidParameterException();
			}

			/* Open the serial port */
			try {
				Util.writeLogToSD("密码键盘串口" + mPath + "波特率" + mBaud);
				Log.w(TAG, "身份证读卡串口" + mPath + "波特率" + mBaud);
				mSerialPort = new SerialPortMMJP(new File(mPath),mBaud,0);
			} catch (SecurityException e) {
				Log.w(TAG, "串口打开异常SecurityException");
				return -2;  
			}
			catch (IOException e) { 
				Log.w(TAG, "串口打开异常IOException");
				return -3;  
			}
			// comOpenFlag becomes true only here, after the port object is created.
			comOpenFlag = true;

			return 1;
		}
		return 1;
	}
	
	/** 
	 * 关闭串口并释放串口资源
	 * */
	private int realseCom() {
		int back = 0;
		// ClosePort powers off, closes the port and clears mSerialPort.
		ClosePort();
		if (mSerialPort != null) {
			back= SerialPortMMJP.close();
			mSerialPort = null;
		}
		return back;
	}
	
    /**
     * 把long型数据的低4字节转换成byte[]型的
     * @param i
     * @return
     */
    private static byte[] intToByte(long i) {
        // Little-endian: 0x12345678 gives the bytes 0x78, 0x56, 0x34 and 0x12, and the byte casts
        // drop bits above 31.
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(0xff & i);
        bytes[1] = (byte)((0xff00 & i) >> 8);
        bytes[2] = (byte)((0xff0000 & i) >> 16);
        bytes[3] = (byte)((0xff000000 & i) >> 24);
        return bytes;
    }

	static String toHexStringNoSpace(byte b) {
		char[] buffer = new char[2];
		// Shifting and then masking keeps negative bytes in range: 0xAB gives the digits a and b,
		// in lower case.
		buffer[0] = Character.forDigit((b >> 4) & 0x0F, 16);
		buffer[1] = Character.forDigit(b & 0x0F, 16);

		return new String(buffer);
	}

	public static String HexToString(byte[] b, int len) {
		// Two characters per byte with no separator, for example 0x0F and 0xAB give 0FAB.
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < len; i++) {
			buffer.append(toHexStringNoSpace(b[i]));
		}
		// 注意仅仅做大写处理。
		return buffer.toString().toUpperCase();
	} 
	 
	/**
	 * 错误状态记录
	 * @param ErrorNumber 错误码
	 * */
	private void setLastError(serviceEnum ErrorNumber) {
		// A null code leaves the previous text in place; a code with no case of its own falls to
		// default and sets 未知错误.
		if (ErrorNumber != null) {
			switch (ErrorNumber) {
				case brilavex_open_service:// 打开服务
					mLastError = "打开服务";
					break;
				case brilavex_stop_service:// 退出服务
					mLastError = "退出服务";
					break;
				case brilavex_send_data:// 发送数据
					mLastError = "发送数据";
					break;
				case brilavex_get_setting:// 获取设置
					mLastError = "获取设置";
					break;
				case brilavex_system_exit:// 系统退出
					mLastError = "系统退出";
					break;
				case brilavex_show_toast:// 显示TOAST提示
					mLastError = "显示TOAST提示";
					break;
				case brilavex_power_on:// 700C硬件电路上电
					mLastError = "700C硬件电路上电";
					break;
				case brilavex_power_off:// 700C电路掉线
					mLastError = "700C电路掉线";
					break;
				case brilavex_open_com:// 打开串口
					mLastError = "打开串口";
					break;
				case brilavex_close_com:// 关闭串口
					mLastError = "关闭串口";
					break;
				case brilavex_com_closed:// 串口已经关闭
					mLastError = "串口已经关闭";
					break;
				case brilavex_get_version:// 获取单片机驱动版本号
					mLastError = "获取单片机驱动版本号";
					break;
				case brilavex_get_samid:// 获取SAM模块号
					mLastError = "获取SAM模块号";
					break;
				case brilavex_local_mode:// 主机模式
					mLastError = "主机模式";
					break;
				case brilavex_clone_mode:// 丛机模式
					mLastError = "丛机模式";
					break;
				case brilavex_search_card:// 寻卡
					mLastError = "寻卡";
					break;
				case brilavex_select_card:// 选卡
					mLastError = "选卡";
					break;
				case brilavex_read_card:// 读卡
					mLastError = "读卡";
					break;
				case brilavex_init_hardware:// 初始化硬件
					mLastError = "初始化硬件";
					break;
				case brilavex_init_flash:// 初始化FLASH芯片
					mLastError = "初始化FLASH芯片";
					break;
				case brilavex_open_thread:// 打开服务线程
					mLastError = "打开服务线程";
					break;
				case brilavex_close_thread:// 关闭服务线程
					mLastError = "关闭服务线程";
					break;
				case brilavex_protocolheader_OK:// 协议头正确
					mLastError = "协议头正确";
					break;
				case brilavex_protocolheader_Err:// 协议头错误
					mLastError = "协议头错误";
					break;
				case brilavex_datalenth_OK:// 数据长度正确
					mLastError = "数据长度正确";
					break;
				case brilavex_datalenth_Err:// 数据长度错误
					mLastError = "数据长度错误";
					break;
				case brilavex_validateCRC_OK:// 数据校验位正确
					mLastError = "数据校验位正确";
					break;
				case brilavex_validateCRC_Err:// 数据校验位错误
					mLastError = "数据校验位错误";
					break;
				case brilavex_data_null:// 未收到串口数据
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
