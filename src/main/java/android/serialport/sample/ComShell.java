/*
 * Drives a card reader over a serial port: the constructor opens the port through Application and
 * Communication, and each public command builds a payload, frames it with sendCommand, waits a
 * fixed time, reads a reply of an expected length and decodes it. Every command runs the same
 * sequence: cc.ReceiveMessage2(0x0100), sendCommand, Thread.sleep, hashData.clear,
 * cc.ReceiveMessage, then GetDataFromHash on a non-empty reply. Most replies are judged by bytes
 * 12 and 13 being zero and byte 14 being a status, where 0x90 is success and 0x41 is an error
 * whose code sits in byte 15. Int-returning commands give 144 on success, the 0x41 code as 0..255,
 * or -1 for a missing or unexpected reply, while byte-array commands report the same outcomes
 * through their first byte.
 */
package android.serialport.sample;

import android.content.Context;
import android.util.Log;

import com.brilavex.serialport.sample.Common;
import com.brilavex.serialport.sample.Files;
import com.brilavex.tool.Util;

import java.io.IOException;
import java.util.HashMap;

/**
 * Holds one serial connection in cc and the latest reply map in hashData, both used by every
 * command method; each command finishes its whole send and receive before returning.
 */
public class ComShell {
	private Communication cc;
	private boolean bInit =false; 
	private byte[] pNo=new byte[32];
	private byte[] pCmdB=new byte[36];
	private byte[] pCmdD=new byte[1280];
	public byte[] samid=new byte[8];
	public static String tmpStr="";
	/**
	 * Static, so the Files object made by the latest Init call on any instance replaces the one
	 * set by earlier instances.
	 */
	private static Files ioFile;
	public long gRq;
	public long gBh;
	private Context context;	
	/**
	 * Each command clears this map and then replaces it with the map returned by
	 * cc.ReceiveMessage; a reply is read from its "outData" and "nReadBytes" entries.
	 */
	private HashMap<String, Object> hashData = new HashMap<String, Object>();

	/**
	 * Common.Init runs before the port is opened, so it has run even when opening fails. Any
	 * exception from Application or Communication is printed and rethrown unchanged, so the caller
	 * never receives an instance without cc.
	 */
	public ComShell(Context context,String path,int baud) throws IOException{
		this.context=context;
		Common.Init(context);
		{
			try {
				Application app = new Application(path, baud);
				cc = new Communication(app);
			} catch (SecurityException e) {
				e.printStackTrace();
				throw e;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Closes the connection through cc; nothing in this class reopens it.
	 */
	public void Destroy() throws IOException
	{
		cc.Destroy();		
	}

	/**
	 * Sizes the result by nReadBytes and copies that many bytes from outData, so the array length
	 * is the count actually read, not the count requested. If the copy throws, the exception is
	 * printed and a zero-filled array of that length is returned.
	 */
	private byte[] GetDataFromHash(HashMap<String,Object> hashData)
	{
		byte[] dst = new byte[GetBytesFromHash(hashData)];
		byte[] tmpData;
		try
		{
			tmpData = (byte[]) hashData.get("outData");
			Util.memcpy(dst, 0, tmpData, 0, GetBytesFromHash(hashData));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return dst;
	}

	/**
	 * The stored value is turned to text and parsed, so an Integer 17 and a String "17" both give
	 * 17.
	 */
	private int GetBytesFromHash(HashMap<String,Object> hashData)
	{
		int len;

		len = Integer.parseInt((String.valueOf(hashData.get("nReadBytes"))));

		return len;
	}

	/**
	 * Only creates the Files helper and sets bInit; it does not touch the port and returns
	 * INITIAL_SUCCESS on every call.
	 */
	public globalEnum Init() throws IOException, InterruptedException
	{
		ioFile = new Files(context);		
		bInit = true;
		return globalEnum.INITIAL_SUCCESS;
	}

	/**
	 * Packs the low 32 bits little-endian, low byte first: 0x12345678 gives 78 56 34 12.
	 */
	private static byte[] intToByte(long i){
		byte[] bytes = new byte[4];
		  bytes[0] = (byte) (0xff & i);       
		  bytes[1] = (byte) ((0xff00 & i) >> 8);       
		  bytes[2] = (byte) ((0xff0000 & i) >> 16);       
		  bytes[3] = (byte) ((0xff000000 & i) >> 24);
		return bytes;       
		}

	/**
	 * Frame layout: five fixed header bytes, a two-byte big-endian length, command_type, the
	 * two-byte big-endian command, the fixed pair 01 00, the payload, then one XOR parity byte.
	 * For the five-byte ConnectAndTest payload the length field is 00 0B and 18 bytes are sent.
	 */
	private int sendCommand(byte  command_type, int  command,int sbm, byte[] data, int datalen)
	{
		int nRet=0;
		byte[] senddd = new byte[1024];
		int nSendTotalLen;
		// The length field counts type, command, the 01 00 pair, the payload and the parity byte,
		// i.e. 6 plus the payload.
		nSendTotalLen=6+datalen;
		senddd[0] =0x73;
		senddd[1] =0x64;
		senddd[2]=0x73;
		senddd[3]=0x65;
		senddd[4]=0x73;
		senddd[5]=(byte)((nSendTotalLen>>8)&0xff);
		senddd[6]=(byte)(nSendTotalLen&0xff);
		senddd[7]=command_type;
		senddd[8]=(byte)((command>>8)&0xff);
		senddd[9]=(byte)(command &0xff);
		senddd[10] = 0x01;
		senddd[11] = 0x00;
		// senddd has 1024 bytes and index 13+datalen is written below, so datalen must not exceed
		// 1010.
		System.arraycopy(data, 0, senddd, 12, datalen);
		int i;
		byte byParity;
		int n;
		byParity = 0;
		// The loop covers indices 7 through 13+datalen; the last two are still zero from
		// allocation, so only bytes 7..11+datalen change the parity.
		n=7+datalen;
		// XOR parity over the command type, command, flags and payload
		for(i=0; i<n; ++i)
		{
			byParity ^= senddd[i+7];
		}
		// Parity goes right after the payload; the zero written after it is not sent, since
		// 12+datalen+1 bytes are passed to SendMessage.
		i = 12+datalen;
		senddd[i] = byParity;
		senddd[i+1] = 0;

		Log.w("sbk sendCommand", "senddd is:"+Util.toHexStringWithSpace(senddd, 12+datalen+1));
		try {
			if (12+datalen+1 == 0)
			{
				cc.SendMessage(senddd);
			}
			else
			{
				cc.SendMessage(senddd, 12+datalen+1);
			}
		} catch (IOException e) {
			Log.w("sendCommand", "sendCommand SendMessage error:"+e);
			e.printStackTrace();
		}
		// nRet is never changed, so 0 is returned even when SendMessage threw; that failure is
		// only logged.
		return nRet;
	}
	
	/**
	 * Sends command type 0x04, command 0xDD80 with a fixed five-byte payload and expects a 17-byte
	 * reply. Unlike the other commands it checks the first two header bytes and takes success from
	 * byte 16, returning 0x90 (144); a 0x41 in byte 14 returns byte 15 as 0..255, anything else
	 * -1.
	 */
	public int ConnectAndTest() throws IOException, InterruptedException
	{
		byte[] data = new byte[17];
		byte command_type = 0x04;
		int command = 0xdd80;
		int nRet;
		int sbm = 0x0100;
		byte[] sendData = new byte[5];

        sendData[0] = 0x12;
        sendData[1] = 0x34;
        sendData[2] = 0x56;
        sendData[3] = 0x78;
        sendData[4] = (byte)0x90;
        int datalen = 5;	

		// Called with the same argument before every send in this class, always ahead of
		// sendCommand.
		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		Util.writeLogToSD("After sendCommand CheckCardStatus");

		// Fixed wait before reading; the reply length asked for next is 17 bytes.
		Thread.sleep(50);

		hashData.clear();
		hashData = cc.ReceiveMessage(17);

		// An empty map means nothing was read, reported as -1.
		if (hashData.size() == 0)
		{
			nRet = -1;
			Util.writeLogToSD("CheckCardStatus ReceiveMessage len is 0");
			return nRet;
		}

		data = GetDataFromHash(hashData); // 17
		int dataLen = data.length;
		
		if (dataLen == 17 )
		{
			if (data[0] == 0x73 && data[1] == 0x64  &&
				(data[16] == 0x90 || data[16] == (byte)0x90))
			{
				// nRet is worked out but the success branch returns the constant 0x90.
				if (data[16] < 0) nRet = 256 + data[16];
				else nRet = data[16];
				return 0x90;
			}
			else if (data[0] == 0x73 && data[1] == 0x64  &&
				data[14] == 0x41)      // 错误
			{
				// Error codes come back unsigned: a byte of (byte)0xE1, which is -31, gives 256-31
				// = 225.
				if (data[15] < 0) nRet = 256 + data[15];
				else nRet = data[15];
				return nRet;
			}
			else
			{
				Log.w("ConnectAndTest", "else error -1");
				return -1;
			}
		}
		else
		{
			Log.w("ConnectAndTest", "error dataLen -1");
			return -1;
		}
	}

	/**
	 * Sends 0xBB07 with the single byte kzh. A 17-byte reply may carry 0x90 or 0x41; a 16-byte
	 * reply counts only when it carries 0x90.
	 */
	public int CheckCardStatus( byte kzh) throws IOException, InterruptedException
	{
		byte[] data = new byte[17];
		byte command_type = 0x02;
		int command = 0xBB07;
		int nRet;
		int sbm = 0x0100;
		byte[] sendData = new byte[1];

		sendData[0] = kzh;
		int datalen = 1; 	

		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		Thread.sleep(50);

		hashData.clear();
		hashData = cc.ReceiveMessage(17);

		if (hashData.size() == 0)
		{
			nRet = -1;
			Util.writeLogToSD("CheckCardStatus ReceiveMessage len is 0");
			return nRet;
		}

		data = GetDataFromHash(hashData); // 17
		int dataLen = data.length;

		if (dataLen == 17)
		{
			if (data[12] == 0x00 && data[13] == 0x00 &&
				(data[14] == 0x90 || data[14] == (byte)0x90))
			{
				// (byte)0x90 is -112 as a Java byte, so nRet becomes 256-112 = 144.
				if (data[14] < 0) nRet = 256 + data[14];
				else nRet = data[14];
				return nRet;
			}
			else if (data[12] == 0x00 && data[13] == 0x00 &&
				data[14] == 0x41)
			{
				Log.w("CheckCardStatus", "error 0x41");
				if (data[15] < 0) nRet = 256 + data[15];
				else nRet = data[15];
				return nRet;
			}
			else
			{
				Log.w("CheckCardStatus", "error else -1");
				return -1;
			}
		}
		else if(dataLen == 16)
		{
			if (data[12] == 0x00 && data[13]== 0x00 &&
				(data[14] == 0x90 || data[14] == (byte)0x90))
			{
				Log.w("CheckCardStatus", "CheckCardStatus ok");
				if (data[14] < 0) nRet = 256 + data[14];
				else nRet = data[14];
				return nRet;
			}
			else
			{
				Log.w("CheckCardStatus", "CheckCardStatus error 90");
				return -1;
			}
		}
		else
		{
			Log.w("CheckCardStatus", "error dataLen -1");
			return -1;
		}
	}

	/**
	 * Same exchange as CheckCardStatus with command 0xBB0A, but only a 17-byte reply is accepted;
	 * a 16-byte one gives -1.
	 */
	public int CardHotReset(byte kzh) throws IOException, InterruptedException
	{
		byte[] data = new byte[17];
		byte command_type = 0x02;
		int command = 0xBB0A;
		int nRet;
		int sbm = 0x0100;
		byte[] sendData = new byte[1];

		sendData[0] = kzh;
		int datalen = 1; 	

		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		Thread.sleep(50);

		hashData.clear();
		hashData = cc.ReceiveMessage(17);

		if (hashData.size() == 0)
		{
			Util.writeLogToSD("CardHotReset ReceiveMessage len is 0");
			nRet = -1;
			return nRet;
		}

		data = GetDataFromHash(hashData); // 17
		int dataLen = data.length;

		if (dataLen == 17)
		{
			if (data[12] == 0x00 && data[13] == 0x00 &&
				(data[14] == 0x90 || data[14] == (byte)0x90))
			{
				if (data[14] < 0) nRet = 256 + data[14];
				else nRet = data[14];
				return nRet;
			}
			else if (data[12] == 0x00 && data[13] == 0x00 &&
				data[14] == 0x41)
			{
				Log.w("CardHotReset", "error 0x41");
				if (data[15] < 0) nRet = 256 + data[15];
				else nRet = data[15];
				return nRet;
			}
			else
			{
				Log.w("CardHotReset", "error else -1");
				return -1;
			}
		}
		else
		{
			Log.w("CardHotReset", "error dataLen -1");
			return -1;
		}
	}

	/**
	 * Sends 0xBB0E, waits 500 ms and expects 33 bytes. The result is a 512-byte buffer whose first
	 * byte is 0x90 on success, the 0x41 error code on error, or 0xFF when the reply is missing, of
	 * another length or of another status.
	 */
	public byte[] CardColdReset(byte kzh) throws IOException, InterruptedException
	{
		byte[] data = new byte[17];
		byte command_type = 0x02;
		int command = 0xBB0E;
		int nRet;
		int sbm = 0x0100;
		byte[] sendData = new byte[1];

		sendData[0] = kzh;
		int datalen = 1;
		byte[] returnData = new byte[512];

		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		Thread.sleep(500);

		hashData.clear();
		hashData = cc.ReceiveMessage(33);

		if (hashData.size() == 0)
		{
			returnData[0] = (byte)0xFF;
			return returnData;
		}

		data = GetDataFromHash(hashData);
		int dataLen = data.length;

		if (dataLen == 33)
		{
			if (data[12] == 0x00 && data[13] == 0x00 &&
				(data[14] == 0x90 || data[14] == (byte)0x90))
			{
				Log.w("CardColdReset", "ok");
				if (data[14] < 0)
					nRet = 256 + data[14];
				else
					nRet = data[14];

				// Copies bytes 14..32 of the 33-byte reply: the 0x90 status followed by the 18
				// bytes after it.
				System.arraycopy(data, 14, returnData, 0, 19);
				return returnData;
			}
			else if (data[12] == 0x00 && data[13]== 0x00 &&
				data[14] == 0x41)
			{
				Log.w("CardColdReset", "error 0x41");
				if (data[15] < 0) nRet = 256 + data[15];
				else nRet = data[15];
				// Only the error code is set; the remaining 511 bytes stay zero.
				returnData[0] = data[15];
				return returnData;
			}
			else
			{
				returnData[0] = (byte)0xFF;
				return returnData;
			}
		}
		else
		{
			Log.w("CardColdReset", "error dataLen -1");
			returnData[0] = (byte)0xFF;
			return returnData;
		}
	}

	/**
	 * Wraps an APDU as payload kzh, CLA, INS, P1, P2, then Lc and data when LC is non-zero, then
	 * Le when LE is positive, and sends it as command 0xBB10. The reply is expected to be 17 plus
	 * LE bytes and is decoded into returnData, whose first byte carries 0x90, the 0x41 error code
	 * or 0xFF.
	 */
	public void SendCmdToCard(byte kzh, APDU_Commands apduCmd, byte[] returnData) throws IOException,InterruptedException
	{
		int i;
		int lcLen = 0;
		int leLen = 0;
		int lcVal = 0;
		int expectDataLen = apduCmd.LE;

		// LC is read unsigned, so data lengths up to 255 get their Lc byte.
		lcVal = apduCmd.LC & 0xFF; 

		if( lcVal > 0)
			lcLen = 1;

		if( apduCmd.LE > 0)
			leLen = 1;

		// Example: LC=2 and LE=0x10 give 4+1+1+2 = 8 APDU bytes, so sendData is kzh plus 8 bytes:
		// kzh CLA INS P1 P2 02 d0 d1 10.
		int cardCmdLen = 1 + 3 +leLen +lcLen+ lcVal;
		byte[] data = new byte[512];
		byte command_type = 0x02;
		int command = 0xBB10;
		int sbm = 0x0100;
		byte[] sendData = new byte[1+cardCmdLen];

		sendData[0] = kzh;

		sendData[1+0] = apduCmd.CLA;
		sendData[1+1] = apduCmd.INS;
		sendData[1+2] = apduCmd.P1;
		sendData[1+3] = apduCmd.P2;

		if (lcLen > 0)
		{
			sendData[1+4] = (byte)lcVal;
			for (i = 0; i < lcVal; i++)
				sendData[1+4+1+i] = apduCmd.Data[i];  
			if (leLen > 0)
				sendData[1+4+1+lcVal] = (byte)apduCmd.LE;
		}

		// Reached only when lcVal is 0, so the data loop copies nothing and Le, if present, lands
		// at index 5, right after P2.
		if (lcLen == 0)
		{		// 没有  Lc 域
			for (i = 0; i < lcVal; i++)
				sendData[1+4+0+i] = apduCmd.Data[i];
			if (leLen > 0)
				sendData[1+4+0+lcVal] = (byte)apduCmd.LE;
		}

		int datalen = 1+cardCmdLen;

		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		// sendData[1] is CLA and sendData[2] is INS: CLA 0xBF waits 300 ms, INS 0xC0 or 0xFA waits
		// 1000 ms, every other command 50 ms.
		if (sendData[1] == (byte)0xBF)  
            Thread.sleep(300);
        else if (sendData[2] == (byte)0xC0)  
            Thread.sleep(1000);
        else if (sendData[2] == (byte)0xFA)  
            Thread.sleep(1000);
        else
            Thread.sleep(50);
         
        hashData.clear();
		// This is a static field, so it is set for the Communication class as a whole; nothing in
		// this class sets it back.
		Communication.bErrorProcess = true;
		// Example: LE=0x10 asks for 33 bytes.
		hashData = cc.ReceiveMessage(17+expectDataLen);

		if (hashData.size() == 0)
		{
			Log.w("SendCmdToCard", "ashData.size() == 0");
			returnData[0] = (byte)0xFF;
			return;
		}

		data = GetDataFromHash(hashData);
		int dataLen = data.length;
		
		// Replies shorter than 17 bytes are rejected with 0xFF; longer ones are accepted because
		// they carry data.
		if (dataLen == 17 || dataLen > 17)
		{
			if (data[12] == 0x00 && data[13]== 0x00 &&
				(data[14] == 0x90 || data[14] == (byte)0x90))
			{
				// Copies status, LE data bytes and two more, or as many as a shorter reply holds.
				// returnData must hold at least LE+3 bytes.
				System.arraycopy(data, 14, returnData, 0, Math.min(1+expectDataLen+2, dataLen-14));  
				return;
			}
			else if (data[12] == 0x00 && data[13]== 0x00 &&
				data[14] == 0x41)
			{
				returnData[0] = data[15];
				return;
			}
			else
			{
				Log.w("SendCmdToCard", "error else -1");
				returnData[0] = (byte)0xFF;
				return;
			}
		}
		else
		{
			Log.w("SendCmdToCard", "error dataLen -1");
			returnData[0] = (byte)0xFF;
			return;
		}
	}	

	/**
	 * Sends 0xBB08 with kzh and the baud byte. Success is recognised only as a 16-byte reply with
	 * 0x90; a 17-byte reply is read only for the 0x41 error code, anything else there gives -1.
	 */
	public int SetCardBaud(byte kzh, byte baud) throws IOException, InterruptedException
	{
		byte[] data = new byte[17];
		byte command_type = 0x02;
		int command = 0xBB08;
		int nRet;
		int sbm = 0x0100;
		byte[] sendData = new byte[2];

		sendData[0] = kzh;
		sendData[1] = baud;

		int datalen = 2;	

		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		Thread.sleep(50);

		hashData.clear();
		hashData = cc.ReceiveMessage(17);

		if (hashData.size() == 0)
		{
			nRet = -1;
			return nRet;
		}

		data = GetDataFromHash(hashData); // 17
		int dataLen = data.length;

		Log.w("SetCardBaud", "data.length is:"+data.length);
		if (dataLen == 17)
		{
			Log.w("SetCardBaud", "return buf is:"+Util.toHexStringWithSpace(data, dataLen));
			if (data[12] == 0x00 && data[13] == 0x00 &&
				data[14] == 0x41)
			{
				Log.w("SetCardBaud", "SetCardBaud error 0x41");
				if (data[15] < 0) nRet = 256 + data[15];
				else nRet = data[15];
				return nRet;
			}
			else
			{
				Log.w("SetCardBaud", "SetCardBaud error else");
				return -1;
			}
		}
		else if(dataLen ==16)
		{
			if (data[12] == 0x00 && data[13]== 0x00 &&
				(data[14] == 0x90 || data[14] == (byte)0x90))
			{
				Log.w("SetCardBaud", "SetCardBaud ok");
				if (data[14] < 0) nRet = 256 + data[14];
				else nRet = data[14];
				return nRet;
			}
			else
			{
				Log.w("SetCardBaud", "SetCardBaud error 90");
				return -1;
			}
		}
		else
		{
			Log.w("SetCardBaud", "SetCardBaud ReceiveMessage error");
			return -1;					
		}
	}

	/**
	 * Same exchange and reply rules as SetCardBaud, with command 0xBB09 and the volt byte as
	 * payload.
	 */
	public int SetCardVolt(byte kzh, byte volt) throws IOException, InterruptedException
	{
		byte[] data = new byte[17];
		byte command_type = 0x02;
		int command = 0xBB09;
		int nRet;
		int sbm = 0x0100;
		byte[] sendData = new byte[2];

		sendData[0] = kzh;
		sendData[1] = volt;
		int datalen = 2;	

		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		Util.writeLogToSD("After sendCommand SetCardVolt");

		Thread.sleep(50);

		hashData.clear();
		hashData = cc.ReceiveMessage(17);

		if (hashData.size() == 0)
		{
			Util.writeLogToSD("SetCardVolt ReceiveMessage len is 0");
			nRet = -1;
			return nRet;
		}

		data = GetDataFromHash(hashData); // 17
		int dataLen = data.length;

		if (dataLen == 17)
		{
			Log.w("SetCardVolt", "return buf is:"+Util.toHexStringWithSpace(data, dataLen));
			if (data[12] == 0x00 && data[13]== 0x00 &&
				data[14] == 0x41)
			{
				Log.w("SetCardVolt", "SetCardVolt error 0x41");
				if (data[15] < 0) nRet = 256 + data[15];
				else nRet = data[15];
				return nRet;
			}
			else
			{
				Log.w("SetCardVolt", "SetCardVolt error else");
				return -1;
			}
		}
		else if(dataLen ==16)
		{
			if (data[12] == 0x00 && data[13]== 0x00 &&
				(data[14] == (byte)0x90 || data[14] == 0x90))
			{
				Log.w("SetCardVolt", "SetCardVolt ok");
				if (data[14] < 0) nRet = 256 + data[14];
				else nRet = data[14];
				return nRet;
			}
			else
			{
				Log.w("SetCardVolt", "SetCardVolt error 90");
				return -1;
			}
		}
		else
		{
			Log.w("SetCardVolt", "SetCardVolt ReceiveMessage error");
			return -1;					
		}
	}

	/**
	 * Same reply rules as SetCardBaud, with command 0xBB0F and kzh as the only payload byte.
	 */
	public int CardVoltDown(byte kzh) throws IOException, InterruptedException
	{
		byte[] data = new byte[17];
		byte command_type = 0x02;
		int command = 0xBB0F;
		int nRet;
		int sbm = 0x0100;
		byte[] sendData = new byte[1];

		sendData[0] = kzh;
		int datalen = 1; 	

		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		Util.writeLogToSD("After sendCommand CardVoltDown");

		Thread.sleep(50);

		hashData.clear();
		hashData = cc.ReceiveMessage(17);

		if (hashData.size() == 0)
		{
			Util.writeLogToSD("CardVoltDown ReceiveMessage len is 0");
			nRet = -1;
			return nRet;
		}

		data = GetDataFromHash(hashData); // 17
		int dataLen = data.length;

		if (dataLen == 17)
		{
			if (data[12] == 0x00 && data[13]== 0x00 &&
				data[14] == 0x41)
			{
				Log.w("CardVoltDown", "CardVoltDown error 0x41");
				if (data[15] < 0) nRet = 256 + data[15];
				else nRet = data[15];
				return nRet;
			}
			else
			{
				Log.w("CardVoltDown", "CardVoltDown error else");
				return -1;
			}
		}
		else if(dataLen ==16)
		{
			if (data[12] == 0x00 && data[13]== 0x00 &&
				(data[14] == (byte)0x90 || data[14] == 0x90))
			{
				Log.w("CardVoltDown", "CardVoltDown ok");
				if (data[14] < 0) nRet = 256 + data[14];
				else nRet = data[14];
				return nRet;
			}
			else
			{
				Log.w("CardVoltDown", "CardVoltDown error 90");
				return -1;
			}
		}
		else
		{
			Log.w("CardVoltDown", "CardVoltDown ReceiveMessage error");
			return -1;					
		}
	}

	/**
	 * Same reply rules as SetCardBaud, with command 0xBB06 and payload kzh then cardType.
	 */
	public int SetTouchCardType(byte kzh,byte cardType) throws IOException, InterruptedException
	{
		byte[] data = new byte[17];
		byte command_type = 0x02;
		int command = 0xBB06;
		int nRet;
		int sbm = 0x0100;
		byte[] sendData = new byte[2];

		sendData[0] = kzh;
		sendData[1] = cardType;
		int datalen = 2;	

		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		Util.writeLogToSD("After sendCommand SetTouchCardType");

		Thread.sleep(50);

		hashData.clear();
		hashData = cc.ReceiveMessage(17);

		if (hashData.size() == 0)
		{
			Util.writeLogToSD("SetTouchCardType ReceiveMessage len is 0");
			nRet = -1;
			return nRet;
		}

		data = GetDataFromHash(hashData); // 17
		int dataLen = data.length;

		if (dataLen == 17)
		{
			Log.w("SetTouchCardType", "return buf is:"+Util.toHexStringWithSpace(data, dataLen));
			if (data[12] == 0x00 && data[13] == 0x00 &&
				data[14] == 0x41)
			{
				Log.w("SetTouchCardType", "SetTouchCardType error 0x41");
				if (data[15] < 0) nRet = 256 + data[15];
				else nRet = data[15];
				return nRet;
			}
			else
			{
				Log.w("SetTouchCardType", "SetTouchCardType error else");
				return -1;
			}
		}
		else if(dataLen ==16)
		{
			if (data[12] == 0x00 && data[13]== 0x00 &&
				(data[14] == (byte)0x90 || data[14] == 0x90))
			{
				Log.w("SetTouchCardType", "SetTouchCardType ok");
				if(data[14]<0) nRet=256+data[14];
				else nRet=data[14];
				return nRet;				
			}
			else
			{
				Log.w("SetTouchCardType", "SetTouchCardType error 90");
				return -1;
			}
		}
		else
		{
			Log.w("SetTouchCardType", "SetTouchCardType ReceiveMessage error");
			return -1;					
		}
	}

	/**
	 * Sends command type 0x04, command 0xDD50 with a fixed six-byte payload; replies are judged as
	 * in SetCardBaud, success being a 16-byte reply carrying 0x90.
	 */
	public int DeviceRing() throws IOException, InterruptedException
	{
		byte[] data = new byte[17];
		byte command_type = 0x04;
		int command = 0xDD50;
		int nRet;
		int sbm = 0x0100;
		byte[] sendData = new byte[6];

        sendData[0] = 0x03;
        sendData[1] = 0x00;
        sendData[2] = 0x09;
        sendData[3] = 0x00;
        sendData[4] = 0x09;
        sendData[5] = 0x00;
        int datalen = 6;	

		cc.ReceiveMessage2(0x0100);

		sendCommand(command_type, command, sbm, sendData, datalen);

		Util.writeLogToSD("After sendCommand DeviceRing");

		Thread.sleep(50);

		hashData.clear();
		hashData = cc.ReceiveMessage(17);

		if (hashData.size() == 0)
		{
			Util.writeLogToSD("DeviceRing ReceiveMessage len is 0");
			nRet = -1;
			return nRet;
		}

		data = GetDataFromHash(hashData); // 17
		int dataLen = data.length;

		if (dataLen == 17)
		{
			Log.w("DeviceRing", "return buf is:"+Util.toHexStringWithSpace(data, dataLen));
			if (data[12] == 0x00 && data[13] == 0x00 &&
				data[14] == 0x41)
			{
				Log.w("DeviceRing", "DeviceRing error 0x41");
				if (data[15] < 0) nRet = 256 + data[15];
				else nRet = data[15];
				return nRet;
			}
			else
			{
				Log.w("DeviceRing", "DeviceRing error else");
				return -1;
			}
		}
		else if(dataLen ==16)
		{
			if (data[12] == 0x00 && data[13]== 0x00 &&
				(data[14] == (byte)0x90 || data[14] == 0x90))
			{
				Log.w("DeviceRing", "DeviceRing ok");
				if(data[14]<0) nRet=256+data[14];
				else nRet=data[14];
				return nRet;				
			}
			else
			{
				Log.w("DeviceRing", "DeviceRing error 90");
				return -1;
			}
		}
		else
		{
			Log.w("DeviceRing", "DeviceRing ReceiveMessage error");
			return -1;					
		}
	}

	/**
	 * The mask after the shift drops the sign bits, so (byte)0x9A gives "9a"; Character.forDigit
	 * yields lowercase letters.
	 */
	static String toHexStringNoSpace(byte b)
	{
		char[] buffer = new char[2];
		buffer[0] = Character.forDigit((b>>4) & 0xf, 16);
		buffer[1] = Character.forDigit(b & 0xf, 16);
		return new String(buffer);
	}

	/**
	 * Joins the first len bytes as two-digit hex with no separators, uppercased: {0x90, 0x00} with
	 * len 2 gives "9000". len must not exceed b.length.
	 */
	public static String HexToString(byte[] b, int len)
	{
		StringBuffer sb = new StringBuffer();
	
		for(int i =0;i<len;i++){
			sb.append(toHexStringNoSpace(b[i]));
		}
		return sb.toString().toUpperCase();
	}
}
