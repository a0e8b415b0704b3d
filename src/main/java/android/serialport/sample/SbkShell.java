/*
 * Sends card-reader commands over a serial link and decodes the replies. The constructor opens the
 * port through ApplicationSBK and CommunicationSBK, and Destroy closes it. Each public command
 * method builds a payload and calls ReceiveMessage2 with 256. It then frames and sends the payload
 * with sendCommand, sleeps a fixed time, reads a reply of known length into the shared hashData
 * and checks the status bytes at reply indices 12 to 15. Integer results are 144 when the status
 * is 0x90, the unsigned error code when the status is 0x41, and -1 otherwise; the byte-array
 * variants write into a result buffer instead.
 */
package android.serialport.sample;

import android.content.Context;
import android.util.Log;

import com.brilavex.serialport.sample.Common;
import com.brilavex.serialport.sample.Files;
import com.brilavex.tool.Util;

import java.io.IOException;
import java.util.HashMap;

public class SbkShell {
	private boolean bInit = false;				// 是否已初始化标识

	private byte[] pNo = new byte[32];
	private byte[] pCmdB = new byte[36];
	private byte[] pCmdD = new byte[1280];

	public byte[] samid = new byte[8];

	public static String tmpStr = "";
	/**
	 * Static, so every instance shares it, and each Init call replaces it.
	 */
	private static Files ioFile;

	public long gRq;
	public long gBh;

	private Context context;
	private CommunicationSBK cc;
	/**
	 * Every command method clears and replaces this map, so overlapping commands on one instance
	 * can overwrite each other's reply.
	 */
	private HashMap<String, Object> hashData = new HashMap<String, Object>();
	
	/**
	 * If opening the port throws, the error is printed and thrown on to the caller.
	 */
	public SbkShell(Context context,String devPath,int HandRate) throws IOException {
		this.context=context;
		Common.Init(context);
		try {
			ApplicationSBK app = new ApplicationSBK(devPath,HandRate);
			cc = new CommunicationSBK(app);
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
	
	/**
	 * Passes straight to the communication object; after this the instance has no usable port.
	 */
	public void Destroy() throws IOException{
		cc.Destroy();
	}
	
    /**
     * Copies the first nReadBytes bytes of "outData" into a new array of exactly that size. The
     * command methods compare the array's length with the expected reply size. A failure inside
     * memcpy is only printed, which leaves a zero-filled array. A failure while sizing the array
     * is thrown on to the caller.
     */
    private byte[] GetDataFromHash(HashMap<String, Object> hashData)
    {
    	byte[] tmpData = new byte[GetBytesFromHash(hashData)];
    	try {
    		Util.memcpy(tmpData,0,(byte[]) hashData.get("outData"), 0,GetBytesFromHash(hashData));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return tmpData;
    }
    
    /**
     * The count is parsed from its string form, so the map must hold "nReadBytes" as a value whose
     * text is a decimal integer.
     */
    private int GetBytesFromHash(HashMap<String, Object> hashData)
    {
    	return Integer.parseInt(String.valueOf(hashData.get("nReadBytes")));
    }
    
    /**
     * Returns INITIAL_SUCCESS whenever the Files constructor returns; no other outcome is produced
     * here.
     */
    public globalEnum Init() throws IOException, InterruptedException {  //此命令仅用于初始化文件
		ioFile = new Files(context);
		bInit = true;
		return globalEnum.INITIAL_SUCCESS;
	}
    

    
    /**
     * Little-endian split of the low 32 bits; for example, 0x01020304 gives {04, 03, 02, 01}.
     */
    private static byte[] intToByte(long i) {
    	byte[] bytes = new byte[4] ;
    	bytes[0] = (byte) (0xffL & i) ;
    	bytes[1] = (byte) ((0xff00L & i) >> 8) ;
    	bytes[2] = (byte) ((0xff0000L & i) >> 16) ;
    	bytes[3] = (byte) ((0xff000000L & i) >> 24) ;
    	return bytes;
    }
    
	/**
	 * Frame layout: five header bytes, then a big-endian length at 5 and 6, cmdType at 7, cmd
	 * big-endian at 8 and 9, the bytes 01 00, the payload from index 12, and an XOR parity byte
	 * right after it. sbm is not used in building the frame. The buffer is 1024 bytes, so dataLen
	 * may be at most 1010. A send IOException is only logged, and the method returns 0 in every
	 * case.
	 */
	private int sendCommand(byte cmdType, int cmd, int sbm, byte[] data, int dataLen){
		int nRet = 0;
		byte[] senddd = new byte[1024];
        int len = 6 + dataLen;
		senddd[0] = 0x73;
		senddd[1] = 0x64;
		senddd[2] = 0x73;
		senddd[3] = 0x65;
		senddd[4] = 0x73;
		// The length counts the bytes from cmdType through parity, so it is 6 + dataLen; with one
		// payload byte it is 7, written as 00 07.
		senddd[5] = (byte)((len >> 8) & 0xff);
		senddd[6] = (byte)(len & 0xff);
		senddd[7] = cmdType;
		senddd[8] = (byte)((cmd >> 8) & 0xff);
		senddd[9] = (byte)(cmd & 0xff);
		senddd[10] = 0x01;
		senddd[11] = 0x00;
		System.arraycopy(data, 0, senddd, 12, dataLen);
		
		//计算校验
		int nSize = 7 + dataLen;
		// The XOR runs over indices 7 through 13 + dataLen, so it covers cmdType through the
		// payload. The last two indices are still zero at that point and do not change the result.
		byte byParity = 0x00;
		for(int i=0;i<nSize;i++){
			byParity = (byte)(byParity^senddd[7+i]);
		}
		
		// The count passed to SendMessage ends at the parity byte; with dataLen 1, 14 bytes are
		// sent and the parity sits at index 13.
		nSize = 12 + dataLen + 1;//包括最后一个校验字节
		senddd[nSize-1] = byParity;//校验字节
		senddd[nSize] = 0x00;//结束字节
        Log.w("sbk sendCommand", "senddd is:"+ Util.toHexStringWithSpace(senddd, nSize));
        try {
        	if (nSize==0) {
        		cc.SendMessage(senddd);
    		}else{
    			cc.SendMessage(senddd,nSize);
    		}
        	
		} catch (IOException e) {
			Log.w("sendCommand", "sendCommand SendMessage error:"+e);
			e.printStackTrace();
		}
        return nRet;
	}
	
	/**
	 * Sends test command 0xDD80 with a fixed five-byte payload and accepts only a 17-byte reply.
	 * Unlike the card commands, it checks header bytes 0 and 1 and reads the success status at
	 * index 16.
	 */
	public int ConnectAndTest() throws IOException, InterruptedException{  //连接并测试
		
		int nRet = -1;
		byte[] data = new byte[17];
		byte cmdType = 4;
		int cmd = 0xDD80;
		int sbm = 256;
		byte[] sendData = new byte[5];
		sendData[0] = 0x12;
		sendData[1] = 0x34;
		sendData[2] = 0x56;
		sendData[3] = 0x78;
		sendData[4] = (byte)0x90;

		int dataLen = 5;
		// As in every command here, this is called with 256 before the frame goes out.
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);
		Util.writeLogToSD("After sendCommand CheckCardStatus");

			Thread.sleep(50);
			hashData.clear();
			hashData = cc.ReceiveMessage(17);
			if (hashData.size() == 0) {
				Util.writeLogToSD("CheckCardStatus ReceiveMessage len is 0"); 
				return -1;
			}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		if (dataLen!=17) {Log.w("ConnectAndTest", "error dataLen -1");return -1;}
		// A reply byte of 0x90 reads as -112 in Java, so the (byte)0x90 comparison is the one that
		// matches it.
		if (data[0] == 0x73 && data[1] == 0x64 &&(data[16] == 0x90 | data[16] == (byte)0x90)) {
			if (data[16] <0) {
				nRet = 256 + data[16];
			}else {
				nRet = data[16];
			}
		    // Returns 0x90 (144) as a constant; nRet is set above but not returned on this path.
		    return 0x90;
		}else if(data[0] == 0x73 && data[1] == 0x64 &&data[14] == 0x41){
			if (data[15] <0) {
				nRet = 256 + data[15];
			}else {
				nRet = data[15];
			}	
			return nRet;
		}else {
			Log.w("ConnectAndTest", "else error -1");
			return -1;
		}
	}

	/**
	 * Queries card slot kzh with 0xBB07. A 17-byte reply may carry either status, giving 144 for
	 * 0x90 or the unsigned code for 0x41. A 16-byte reply is accepted only with 0x90.
	 */
	public int CheckCardStatus(byte kzh) throws IOException, InterruptedException{  //探测卡状态
		
		int nRet = -1;
		byte[] data = new byte[17];
		byte cmdType = 0x02;//CommandType2
		int cmd = 0xBB07;
		int sbm = 256;
		byte[] sendData = new byte[1];
		sendData[0] = kzh;
		int dataLen = 1;
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);

			Thread.sleep(50);
			hashData.clear();
			hashData = cc.ReceiveMessage(17);
			if (hashData.size() == 0) {
				Util.writeLogToSD("CheckCardStatus ReceiveMessage len is 0"); 
				return -1;
			}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		if (dataLen==17) {
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
				if (data[14] <0) {
					nRet = 256 + data[14];
				}else {
					nRet = data[14];
				}
			    return nRet;
			}else if(data[12] == 0x00 && data[13] == 0x00 &&data[14] == 0x41){
            	Log.w("CheckCardStatus", "error 0x41");
				if (data[15] <0) {
					nRet = 256 + data[15];
				}else {
					nRet = data[15];
				}	
				return nRet;
			}else {
				Log.w("CheckCardStatus", "error else -1");
				return -1;
			}
		}else if(dataLen==16){
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
                Log.w("CheckCardStatus", "CheckCardStatus ok");

				if (data[14] <0) {
					nRet = 256 + data[14];
				}else {
					nRet = data[14];
				}
			    return nRet;
			}else {
				Log.w("CheckCardStatus", "CheckCardStatus error 90");
				return -1;
			}
		}else {Log.w("CheckCardStatus", "error dataLen -1");return -1;}
	}

	/**
	 * Hot reset with 0xBB0A. Only a 17-byte reply is decoded, giving 144 on 0x90 or the unsigned
	 * code after 0x41; any other reply gives -1.
	 */
	public int CardHotReset(byte kzh) throws IOException, InterruptedException{  //卡热复位
		
		int nRet = -1;
		byte[] data = new byte[17];
		byte cmdType = 0x02;//CommandType2
		int cmd = 0xBB0A;
		int sbm = 256;
		byte[] sendData = new byte[1];
		sendData[0] = kzh;
		int dataLen = 1;
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);

		Thread.sleep(50);
		hashData.clear();
		hashData = cc.ReceiveMessage(17);
		if (hashData.size() == 0) {
			Util.writeLogToSD("CardHotReset ReceiveMessage len is 0"); 
			return -1;
		}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		if (dataLen==17) {
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
				if (data[14] <0) {
					nRet = 256 + data[14];
				}else {
					nRet = data[14];
				}
			    return nRet;
			}else if(data[12] == 0x00 && data[13] == 0x00 &&data[14] == 0x41){
            	Log.w("CardHotReset", "error 0x41");
				if (data[15] <0) {
					nRet = 256 + data[15];
				}else {
					nRet = data[15];
				}	
				return nRet;
			}else {
				Log.w("CardHotReset", "error else -1");
				return -1;
			}
		}else {Log.w("CardHotReset", "error dataLen -1");return -1;}
	}

	/**
	 * Returns a new 512-byte buffer in all cases. Index 0 holds 0x90 on success, the raw error
	 * byte after 0x41, or -1 (0xFF) on any other failure. An error code of 0xFF therefore cannot
	 * be told apart from a failure.
	 */
	public byte[] CardColdReset(byte kzh) throws IOException, InterruptedException{  //卡冷复位

		int nRet = -1;
		byte[] data = new byte[17];
		byte cmdType = 0x02;//CommandType2
		int cmd = 0xBB0E;
		int sbm = 256;
		byte[] sendData = new byte[1];
		sendData[0] = kzh;
		int dataLen = 1;
		byte[] returnData = new byte[512];
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);

		// Waits 500 ms, longer than the 50 ms used by most commands, before reading the reply.
		Thread.sleep(500);
		hashData.clear();
		// The reply is read as 33 bytes, and only that exact length is decoded.
		hashData = cc.ReceiveMessage(33);
		if (hashData.size() == 0) {
            returnData[0] = -1;
			return returnData;
		}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		if (dataLen==33) {
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
            	Log.w("CardColdReset", "ok");
				if (data[14] <0) {
					nRet = 256 + data[14];
				}else {
					nRet = data[14];
				}
				// Copies the status byte and the 18 bytes after it, indices 14 through 32, which
				// end at the reply's last byte.
				System.arraycopy(data, 14, returnData, 0, 19);
                return returnData;
			}else if(data[12] == 0x00 && data[13] == 0x00 &&data[14] == 0x41){
            	Log.w("CardColdReset", "error 0x41");
				if (data[15] <0) {
					nRet = 256 + data[15];
				}else {
					nRet = data[15];
				}
                returnData[0] = data[15];
				return returnData;
			}else {
                returnData[0] = -1;
				return returnData;
			}
		}else {Log.w("CardColdReset", "error dataLen -1");
            returnData[0] = -1;
            return returnData;
        }
	}
	
	/**
	 * Sends one APDU to slot kzh with 0xBB10. The payload is kzh, CLA, INS, P1, P2, then Lc and
	 * Data when Lc is non-zero, then Le when LE is positive. The result goes into the caller's
	 * returnData, whose index 0 is 0x90 on success, the raw code after 0x41, or -1 otherwise.
	 */
	public void SendCmdToCard(byte kzh,APDU_Commands apduCmd,byte[] returnData) throws IOException, InterruptedException {//发送指令给卡
        int expectDataLen = apduCmd.LE;

        int lcLen = 0;
        int leLen = 0;
        // LC is read unsigned, 0..255. LE is written as its low byte only.
        int lcVal = 0x00;
        lcVal = apduCmd.LC & 0xFF;
        if (lcVal > 0){
            lcLen = 1;
        }
        if (apduCmd.LE > 0){
            leLen = 1;
        }
        // For example, LC 3 and LE 8 give 4 + 1 + 3 + 1 = 9 card bytes and a 10-byte payload: kzh,
        // CLA, INS, P1, P2, 03, three data bytes, 08. apduCmd.Data must hold at least lcVal bytes.
        int cardCmdLen = 4 + lcLen + lcVal + leLen;

        byte[] data = new byte[512];
        byte cmdType = 0x02;//CommandType2
        int cmd = 0xBB10;
        int sbm = 256;
        byte[] sendData = new byte[1+cardCmdLen];
        sendData[0] = kzh;
        sendData[1] = apduCmd.CLA;
        sendData[2] = apduCmd.INS;
        sendData[3] = apduCmd.P1;
        sendData[4] = apduCmd.P2;
        if (lcLen > 0){
        	sendData[5] = (byte)lcVal;
        	for (int j = 0; j < lcVal; j++) {
        		sendData[6+j] = apduCmd.Data[j];
            }
            if (leLen > 0){
            	sendData[6+lcVal] = (byte)apduCmd.LE;
            }
        }

        // lcLen is 0 only when lcVal is 0, so this loop copies nothing and Le, if any, lands at
        // index 5.
        if (lcLen == 0){
        	for (int j = 0; j < lcVal; j++) {
        		sendData[5+j] = apduCmd.Data[j];
            }
            if (leLen > 0){
            	sendData[5+lcVal] = (byte)apduCmd.LE;
            }
        }
        int dataLen = 1+cardCmdLen;
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);

        //部分指令需要更长的等待时间
        if (sendData[1] == (byte)0xBF){
		    // The tests run in order, so a CLA of 0xBF waits 300 ms even when INS is 0xC0 or 0xFA.
		    // Those two INS values wait 1000 ms, and anything else waits 50 ms.
		    Thread.sleep(300);
        }else if (sendData[2] == (byte)0xC0){
            Thread.sleep(1000);
        }else if (sendData[2] == (byte)0xFA){
		    Thread.sleep(1000);
        }else {
		    Thread.sleep(50);
        }

		hashData.clear();
		// This flag is static, so setting it affects every instance. No code in this class clears
		// it again.
		CommunicationSBK.bErrorProcess = true;
		// The expected size is the 17-byte reply frame plus LE response bytes; LE 8 asks for 25
		// bytes.
		hashData = cc.ReceiveMessage(17+expectDataLen);

		if (hashData.size() == 0) {
            Log.w("SendCmdToCard", "ashData.size() == 0");
            returnData[0] = -1;
		    return;
		}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		// Any reply of 17 bytes or more is decoded, since the response data makes it longer than
		// 17.
		if (dataLen==17 || dataLen>17) {
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
                // Copies 1 + LE + 2 bytes from index 14: the status byte, LE data bytes and two
                // more. With LE 8 that is 11 bytes, ending at reply index 24. A shorter reply gives
                // what it holds. returnData must hold LE + 3 bytes.
                System.arraycopy(data, 14, returnData, 0, Math.min(1+expectDataLen+2, dataLen-14));
			    return;
			}else if(data[12] == 0x00 && data[13] == 0x00 &&data[14] == 0x41){
				// The raw signed code byte is stored, so a code of 0xFF looks the same as the -1
				// failure marker.
				returnData[0] = data[15];
				return;
			}else {
				Log.w("SendCmdToCard", "error else -1");
                returnData[0] = -1;
                return;
			}
		}else {
            Log.w("SendCmdToCard", "error dataLen -1");
            returnData[0] = -1;
            return;
        }
	}

    /**
     * Sets the card baud with 0xBB08 and a two-byte payload. Here success arrives as a 16-byte
     * reply with 0x90 and gives 144. A 17-byte reply is decoded only for 0x41, giving the unsigned
     * code, and anything else gives -1.
     */
    public int SetCardBaud(byte kzh,byte baud) throws IOException, InterruptedException{  //设置波特率

		int nRet = -1;
		byte[] data = new byte[17];
		byte cmdType = 0x02;//CommandType2
		int cmd = 0xBB08;
		int sbm = 256;
		byte[] sendData = new byte[2];
		sendData[0] = kzh;
		sendData[1] = baud;
		int dataLen = 2;
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);

			Thread.sleep(50);
			hashData.clear();
			hashData = cc.ReceiveMessage(17);
			if (hashData.size() == 0) {
				return -1;
			}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		Log.w("SetCardBaud", "data.length is:"+data.length);
		if (dataLen==17) {
			Log.w("SetCardBaud", "return buf is:"+ Util.toHexStringWithSpace(data, dataLen));
			if (data[12] == 0x00 && data[13] == 0x00 &&data[14] == 0x41) {
            	Log.w("SetCardBaud", "SetCardBaud error 0x41");
				if (data[15] <0) {
					nRet = 256 + data[15];
				}else {
					nRet = data[15];
				}	
				return nRet;
			}else {
	            Log.w("SetCardBaud", "SetCardBaud error else");
				return -1;
			}
		}else if(dataLen==16){
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
            	Log.w("SetCardBaud", "SetCardBaud ok");
				if (data[14] <0) {
					nRet = 256 + data[14];
				}else {
					nRet = data[14];
				}
			    return nRet;
			}else {
	            Log.w("SetCardBaud", "SetCardBaud error 90");
				return -1;
			}
		}else{
			Log.w("SetCardBaud", "SetCardBaud ReceiveMessage error");
			return -1;
		}
	}
	
	/**
	 * Sets the working voltage with 0xBB09. Replies are decoded as in SetCardBaud: 16 bytes with
	 * 0x90 give 144, 17 bytes with 0x41 give the unsigned code, and anything else gives -1.
	 */
	public int SetCardVolt(byte kzh,byte volt) throws IOException, InterruptedException{  //设置工作电压

		int nRet = -1;
		byte[] data = new byte[17];
		byte cmdType = 0x02;//CommandType2
		int cmd = 0xBB09;
		int sbm = 256;
		byte[] sendData = new byte[2];
		sendData[0] = kzh;
		sendData[1] = volt;
		int dataLen = 2;
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);
		Util.writeLogToSD("After sendCommand SetCardVolt");
		Thread.sleep(50);
		hashData.clear();
		hashData = cc.ReceiveMessage(17);
		if (hashData.size() == 0) {
			Util.writeLogToSD("SetCardVolt ReceiveMessage len is 0"); 
			return -1;
		}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		if (dataLen==17) {
			Log.w("SetCardVolt", "return buf is:"+ Util.toHexStringWithSpace(data, dataLen));
			if (data[12] == 0x00 && data[13] == 0x00 &&data[14] == 0x41) {
            	Log.w("SetCardVolt", "SetCardVolt error 0x41");
				if (data[15] <0) {
					nRet = 256 + data[15];
				}else {
					nRet = data[15];
				}	
				return nRet;
			}else {
            	Log.w("SetCardVolt", "SetCardVolt error else");
				return -1;
			}
		}else if(dataLen==16){
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
            	Log.w("SetCardVolt", "SetCardVolt ok");
				if (data[14] <0) {
					nRet = 256 + data[14];
				}else {
					nRet = data[14];
				}
			    return nRet;
			}else {
				Log.w("SetCardVolt", "SetCardVolt error 90");
				return -1;
			}
		}else{
			Log.w("SetCardVolt", "SetCardVolt ReceiveMessage error");
			return -1;
		}
	}
	
	/**
	 * Powers down slot kzh with 0xBB0F. Replies are decoded as in SetCardBaud, so 144 means the
	 * 16-byte success reply was seen.
	 */
	public int CardVoltDown(byte kzh) throws IOException, InterruptedException{  //卡下电

		int nRet = -1;
		byte[] data = new byte[17];
		byte cmdType = 0x02;//CommandType2
		int cmd = 0xBB0F;
		int sbm = 256;
		byte[] sendData = new byte[1];
		sendData[0] = kzh;
		int dataLen = 1;
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);
		Util.writeLogToSD("After sendCommand CardVoltDown");

		Thread.sleep(50);
		hashData.clear();
		hashData = cc.ReceiveMessage(17);
		if (hashData.size() == 0) {
			Util.writeLogToSD("CardVoltDown ReceiveMessage len is 0"); 
			return -1;
		}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		if (dataLen==17) {
			if (data[12] == 0x00 && data[13] == 0x00 &&data[14] == 0x41) {
            	Log.w("CardVoltDown", "CardVoltDown error 0x41");
				if (data[15] <0) {
					nRet = 256 + data[15];
				}else {
					nRet = data[15];
				}	
				return nRet;
			}else {
            	Log.w("CardVoltDown", "CardVoltDown error else");
            	return -1;
			}
		}else if(dataLen==16){
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
            	Log.w("CardVoltDown", "CardVoltDown ok");
				if (data[14] <0) {
					nRet = 256 + data[14];
				}else {
					nRet = data[14];
				}
			    return nRet;
			}else {
            	Log.w("CardVoltDown", "CardVoltDown error 90");
				return -1;
			}
		}else{
            Log.w("CardVoltDown", "CardVoltDown ReceiveMessage error");
			return -1;
		}
	}
	
	/**
	 * Sets the contactless card type with 0xBB06 and a two-byte payload. Replies are decoded as in
	 * SetCardBaud.
	 */
	public int SetTouchCardType(byte kzh,byte cardType) throws IOException, InterruptedException{  //感应卡类型设置
		
		int nRet = -1;
		byte[] data = new byte[17];
		byte cmdType = 0x02;//CommandType2
		int cmd = 0xBB06;
		int sbm = 256;
		byte[] sendData = new byte[2];
		sendData[0] = kzh;
		sendData[1] = cardType;
		int dataLen = 2;
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);
		Util.writeLogToSD("After sendCommand SetTouchCardType");
		Thread.sleep(50);
		hashData.clear();
		hashData = cc.ReceiveMessage(17);
		if (hashData.size() == 0) {
			Util.writeLogToSD("SetTouchCardType ReceiveMessage len is 0");
			return -1;
		}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		if (dataLen==17) {
			Log.w("SetTouchCardType", "return buf is:"+ Util.toHexStringWithSpace(data, dataLen));
			if (data[12] == 0x00 && data[13] == 0x00 &&data[14] == 0x41) {
            	Log.w("SetTouchCardType", "SetTouchCardType error 0x41");
				if (data[15] <0) {
					nRet = 256 + data[15];
				}else {
					nRet = data[15];
				}	
				return nRet;
			}else {
            	Log.w("SetTouchCardType", "SetTouchCardType error else");
            	return -1;
			}
		}else if(dataLen==16){
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
            	Log.w("SetTouchCardType", "SetTouchCardType ok");
				if (data[14] <0) {
					nRet = 256 + data[14];
				}else {
					nRet = data[14];
				}
			    return nRet;
			}else {
            	Log.w("SetTouchCardType", "SetTouchCardType error 90");
				return -1;
			}
		}else{
            Log.w("SetTouchCardType", "SetTouchCardType ReceiveMessage error");
			return -1;
		}
	}
	
	/**
	 * Sends command type 4, code 0xDD50, with a fixed six-byte payload. Replies are decoded as in
	 * SetCardBaud: 16 bytes with 0x90 give 144, and 17 bytes with 0x41 give the unsigned code.
	 */
	public int DeviceRing() throws IOException, InterruptedException{  //设备蜂鸣
		
		int nRet = -1;
		byte[] data = new byte[17];
		byte cmdType = 0x04;
		int cmd = 0xDD50;
		int sbm = 256;
		byte[] sendData = new byte[6];
		sendData[0] = 0x03;
		sendData[1] = 0x00;
		sendData[2] = 0x09;
		sendData[3] = 0x00;
		sendData[4] = 0x09;
		sendData[5] = 0x00;

		int dataLen = 6;
		cc.ReceiveMessage2(sbm);
		sendCommand(cmdType,cmd,sbm,sendData,dataLen);
		Util.writeLogToSD("After sendCommand DeviceRing");
		Thread.sleep(50);
		hashData.clear();
		hashData = cc.ReceiveMessage(17);
		if (hashData.size() == 0) {
			Util.writeLogToSD("DeviceRing ReceiveMessage len is 0");
			return -1;
		}
		data = this.GetDataFromHash(hashData);
		dataLen = data.length;
		if (dataLen==17) {
			Log.w("DeviceRing", "return buf is:"+ Util.toHexStringWithSpace(data, dataLen));
			if (data[12] == 0x00 && data[13] == 0x00 &&data[14] == 0x41) {
            	Log.w("DeviceRing", "DeviceRing error 0x41");
				if (data[15] <0) {
					nRet = 256 + data[15];
				}else {
					nRet = data[15];
				}	
				return nRet;
			}else {
            	Log.w("DeviceRing", "DeviceRing error else");
				return -1;
			}
		}else if(dataLen==16){
			if (data[12] == 0x00 && data[13] == 0x00 &&(data[14] == 0x90 | data[14] == (byte)0x90)) {
            	Log.w("DeviceRing", "DeviceRing ok");
				if (data[14] <0) {
					nRet = 256 + data[14];
				}else {
					nRet = data[14];
				}
			    return nRet;
			}else {
            	Log.w("DeviceRing", "DeviceRing error 90");
				return -1;
			}
		}else{
			Log.w("DeviceRing", "DeviceRing ReceiveMessage error");
			return -1;
		}
	}
	

    /**
     * Masking each nibble with 0x0F keeps negative bytes in range; -1 gives "ff". forDigit yields
     * lowercase letters.
     */
    static String toHexStringNoSpace(byte b) {
		char buffer [] = new char[2];
		buffer[0] = Character.forDigit((b >>4) & 0x0F, 16);
		buffer[1] = Character.forDigit(b & 0x0F, 16);
		return new String(buffer);
	}

    /**
     * Joins the first nLen bytes as two-digit hex and uppercases the result, so {0x0A, (byte)0xFF}
     * gives "0AFF". nLen must not exceed b.length, and 0 gives an empty string.
     */
    public static String HexToString(byte[] b, int nLen){
    	String aes_hex = ""; 
    	StringBuffer buffer = new StringBuffer();
    	for (int n = 0; n < nLen; n ++ ) {  
    		buffer.append(toHexStringNoSpace(b[n]));  
    	}  
    	aes_hex = buffer.toString();
    	aes_hex = aes_hex.toUpperCase();
    	return aes_hex;
    }
}
