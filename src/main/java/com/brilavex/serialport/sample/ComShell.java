/*
 * Drives a fingerprint module over a serial link. The setters store port paths, bauds and a model
 * number. ComInit then builds an ApplicationZW for that model, wraps it in a CommunicationZW held
 * in cc and opens the port, so ComInit must run before any EM method or Destroy, since they all
 * use cc. Each EM method packs a command code and its parameter bytes, with 16-bit numbers sent
 * high byte first, and passes them to sendFpCmd, whose status it returns. Methods that take rlen
 * and recvBuff leave the module's reply in the caller's buffer.
 */
package com.brilavex.serialport.sample;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class ComShell
{
	public byte[] wzTxt = new byte[256];
	private static final String TAG = "ComShell";
	private static final String mVersion = "1.0";
	/**
	 * Defaults to 2, which ComInit maps to the fingerprint port settings.
	 */
	private int mModel = 0x02;
    private CommunicationZW cc;
    public byte[] samid = new byte[8];
    private static byte lxTable[][] =
        {
            { 1, 2, 4, 3, 6, 5, 0, 7 }, { 4, 2, 1, 6, 5, 0, 3, 7 },
            { 2, 5, 4, 6, 0, 3, 1, 7 }, { 5, 1, 0, 4, 2, 6, 3, 7 },
            { 3, 5, 1, 0, 6, 2, 4, 7 }, { 5, 0, 2, 3, 4, 6, 1, 7 },
            { 6, 3, 5, 2, 1, 4, 0, 7 } };
	Context mContext = null;
	String mCardPath ;
	int mCardBaud ;
	
	String mFingerComPath;
	int mFingerComBaud;
	private Context context;
	
	private boolean mBFinger = false;
	
	public void setContext(Context context) {
		this.context = context;
	}
	public void setCardPath(String cardPath) {
		mCardPath = cardPath;
	}
	
	public void setCardBaud(int cardBaud) {
		mCardBaud = cardBaud;
	}
	
	public void setFingerComPath(String fingerComPath) {
		mFingerComPath = fingerComPath;
		mBFinger = true;
	}
	
	public void setFingerComBaud(int fingerComBaud) {
		mFingerComBaud = fingerComBaud;
	}
	
	public void setModel(int Model) {
		mModel = Model;
	}
	public int getModel() {
		return mModel;
	}
	public int ComInit()
    {
        // Common.Init runs before the port is built. Model 1 passes the card settings, model 2 the
        // fingerprint settings and model 3 both. The result is that of cc.openCom(), or -1 if
        // building or opening throws.
        Common.Init(context);
        try
        {
        	ApplicationZW app = null; 
        	
        	switch (mModel) {
			case 0x01:
				Log.w(TAG , "Model = 1");
				
				//要注意判断是用serialpairs中哪一组
				app = new ApplicationZW(mModel, mCardPath, mCardBaud);
				break;
			case 0x02:
				Log.w(TAG , "Model = 2");
				app = new ApplicationZW(mModel, mFingerComPath, mFingerComBaud);
				break;
			case 0x03:
				Log.w(TAG , "Model = 3");
				app = new ApplicationZW(mModel, mCardPath, mCardBaud, mFingerComPath, mFingerComBaud);
				break;
			default:
				break;
			}
            cc = new CommunicationZW(app);
            return cc.openCom();
        } catch (SecurityException e)
        {
            e.printStackTrace();
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }
	
	public int setPowerModel(boolean bPowerModel) {
		
		int iRetValue = 0;
		// Uses a fresh CommunicationZW built with no ApplicationZW rather than cc. True selects
		// power-on and false selects power-off.
		try {
			if (bPowerModel) {
				iRetValue = new CommunicationZW().communicationPowerOn();
			} else {
				iRetValue = new CommunicationZW().communicationPowerOff();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.w("ComShell", "communicationPowerOn result = "+ iRetValue);
		return iRetValue;
	}
	
	public void Destroy() throws IOException
    {
        // Needs cc, so ComInit must have run first.
        cc.Destroy();
    }
    
    public ComShell(Context context)
    {
        this.context = context;
    }
	
    /**
     *
     * @param b
     * @return 返回16进制字符串
     */
    static String toHexStringNoSpace(byte b)
    {
        // 创建一个长度为两个字符的字符数组
        char buffer[] = new char[2];
        // 获取高半字节
        buffer[0] = Character.forDigit((b >> 4) & 0x0F, 16);
        // 获取低半字节
        buffer[1] = Character.forDigit(b & 0x0F, 16);
        
        // The mask after the shift removes the sign bits of a negative byte. For (byte)0xAB, b >>
        // 4 is -6 and -6 & 0x0F is 0x0A, so the result is "ab", in lower case as
        // Character.forDigit gives it.
        return new String(buffer);
    }
	
    private byte reason;
    public long gRq;
    public long gBh;
    public static String tmpStr = "";
    
    /**
     * 读取图像 1
     * @return 执行结果的错误码 0 表示成功
     */
    public int EMGetImage()
    {
        int nRet = 0;
    	final byte cmdType = 0x01;
    	final int paraLen = 0;
        byte[] para = new byte[12];
        final int rlen = 12;
        byte[] recvBuff = new byte[rlen];
        // Command 0x01 carries no parameters, and its 12-byte reply stays local, so only the
        // status reaches the caller.
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }
    
    /**
     * 生成特征 2
     * @bufferID 特征缓冲区号
     * @return 执行结果的错误码 0 表示成功
     */
    public int EMGenChar(byte bufferID)
    {
        int nRet = 0;
        final byte cmdType = 0x02;
        final int paraLen = 1;
        byte[] para = new byte[1];
        para[0] = bufferID;
        final int rlen = 12;
        byte[] recvBuff = new byte[rlen];
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }
    
    /**
     * 以CharBufferA或CharBufferB中的特征文件搜索整个指静纹库
     * @param bufferId 缓冲区号
     * @param startPage 开始页
     * @param endPage 结束页
     * @return 错误码
     */
    public int EMSearch(byte bufferId,int rlen,byte[] recvBuff,int startPage,int endPage)
    {
        int nRet = 0;
        final byte cmdType = 0x04;
        final int paraLen = 5;
        byte[] para = new byte[paraLen];
        // The module is given a start page and a page count, not an end page. For example,
        // startPage 0 and endPage 1000 give pageNum 1000 and para = bufferId, 0x00, 0x00, 0x03,
        // 0xE8. A start above the end makes pageNum negative, and only its low 16 bits are sent.
        int pageNum = endPage - startPage;
        para[0] = bufferId;
        /* 搜索起始页 */
        para[1] = (byte) ((startPage >> 8) & 0xFF);
        para[2] = (byte) (startPage & 0xFF);
        /* 搜索页数 */
        para[3] = (byte) ((pageNum >> 8) & 0xFF);
        para[4] = (byte) (pageNum & 0xFF);
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }
    
    /**
     * 将CharBufferA或CharBufferB中的文件合成模板，合成模板存入ModelBuffer
     * @return 错误码
     */
    public int EMRegModel()
    {
        int nRet = 0;

        final byte cmdType = 0x05;
        final int paraLen = 0;
        byte[] para = new byte[1];

        final int rlen = 12;
        byte[] recvBuff = new byte[rlen];

        nRet = cc.sendFpCmd( cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }
    
    /**
     *
     * @param pageId 指纹存储页码
     * @param bufferId 缓冲区号
     * @return 返回指令码，0为成功
     */
    public int EMStoreTemplate(byte bufferId, int pageId)
    {
        int nRet = 0;
        final byte cmdType = 0x06;
        final int paraLen = 3;
        byte[] para = new byte[3];
        para[0] = bufferId;
        // pageId is sent as two bytes, high byte first, so only 0..65535 fit. For pageId 300 the
        // bytes are 0x01 and 0x2C.
        para[1] = (byte) ((pageId >> 8) & 0xFF);
        para[2] = (byte) (pageId & 0xFF);
        final int rlen = 12;
        byte[] recvBuff = new byte[rlen];
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }
    
    /**
     * 将指定页码的模板读入缓冲区
     */
    public int EMLoadTemplate(byte bufferID, int pageId)
    {
        int nRet = 0;
        final byte cmdType = 0x07;
        final int paraLen = 3;
        byte[] para = new byte[3];
        para[0] = bufferID;
        // Uses the same page encoding as EMStoreTemplate.
        para[1] = (byte) ((pageId >> 8) & 0xFF);
        para[2] = (byte) (pageId & 0xFF);
        final int rlen = 12;
        byte[] recvBuff = new byte[rlen];

        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }
    
    /**
     * 下载模板到缓冲区，数据分4包、每包128字节发送
     */
    public int EMDownTemplate(byte bufferId, int slen, byte[] sendBuff)
    {
        int nRet = 0;
        final byte cmdType = 0x09;
        final int paraLen = 1;
        byte[] para = new byte[1];
        para[0] = bufferId;
        final int rlen = 12;
        byte[] recvBuff = new byte[12];

        final int tlen = 128;
        byte[] tBuff = new byte[tlen];

        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        // The data phase starts only if the module accepts command 0x09. sendBuff must hold at
        // least 512 bytes, which are sent as four 128-byte slices taken from offsets 0, 128, 256
        // and 384.
        if (nRet == CommunicationZW.ACK_SUCCESS)
        {
            for (int i = 0; i < 4; i++)
            {
                System.arraycopy(sendBuff, i * 128, tBuff, 0, tlen);

                // Only the fourth slice passes true as the last argument of sendFpData.
                if (i != 3)
                {
                    nRet = cc.sendFpData(tlen, tBuff, 0, recvBuff, false);
                } else
                {
                    nRet = cc.sendFpData(tlen, tBuff, 0, recvBuff, true);
                }
                Log.w("777", "sendFpData nRet is:" + nRet);
                // The first failing packet ends the transfer and its status is returned; later
                // slices are not sent.
                if (nRet != CommunicationZW.ACK_SUCCESS)
                {
                    return nRet;
                }
            }

            return nRet;
        } else
        {
            return nRet;
        }
    }
    
    /**
     * 从指定页码起删除若干个模板
     */
    public int EMDeleteTemplate(int pageId, int tempNum)
    {
        int nRet = 0;
        final byte cmdType = 0x0C;
        final int paraLen = 4;
        byte[] para = new byte[4];
    
        // Both numbers are sent high byte first. For example, pageId 10 and tempNum 5 give 0x00,
        // 0x0A, 0x00, 0x05.
        para[0] = (byte) ((pageId >> 8) & 0xFF);
        para[1] = (byte) (pageId & 0xFF);
        para[2] = (byte) ((tempNum >> 8) & 0xFF);
        para[3] = (byte) (tempNum & 0xFF);
        final int rlen = 12;
        byte[] recvBuff = new byte[rlen];
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }

    /**
     * 读取有效模板个数
     * @return 模板个数，失败返回-1
     */
    public int EMValidTemplateNum()
    {
        int nRet = 0;
        final byte cmdType = 0x1D;
        final int paraLen = 0;
        byte[] para = new byte[1];
        final int rlen = 12+2;
        byte[] recvBuff = new byte[rlen];
        int templateNum = 0;
        short[] num = new short[2];
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        if(nRet == CommunicationZW.ACK_SUCCESS)
        {
            templateNum = recvBuff[10]*256+recvBuff[11];
            // Bytes 10 and 11 are read as an unsigned big-endian count. Java bytes are signed, so
            // negative values get 256 added. For example, 0x01 and (byte)0xF4 (-12) give 1 and
            // 244, so the count is 1*256 + 244 = 500.
            if(recvBuff[10]<0)
            {
                num[0] = (short) (256+recvBuff[10]);
            }else
            {
                num[0] = recvBuff[10];
            }
            if(recvBuff[11] < 0)
            {
                num[1] = (short)(256+recvBuff[11]);
            }else
            {
                num[1] = recvBuff[11] ;
            }
            templateNum = num[0]*256+num[1];
        } else
        {
            // A failed command returns -1, so the module's own error code is not passed on.
            templateNum = -1;
        }
        nRet = templateNum;
        return nRet;
    }
    
    /**
     * 比对特征缓冲区中的特征文件
     * @param rlen
     * @param recvBuff
     * @return
     */
    public int EMMatch(int rlen, byte[] recvBuff)
    {
        int nRet = 0;

        final byte cmdType = 0x03;
        final int paraLen = 0;
        byte[] para = new byte[12];

        // The caller chooses rlen and receives the whole reply in recvBuff.
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }
    
    /**
     * 上传缓冲区中的特征模板
     * @param bufferId
     * @param rlen
     * @param recvBuff
     * @return
     */
    public int EMUpTemplate(byte bufferId, int rlen, byte[] recvBuff)
    {
        int nRet = 0;
        final byte cmdType = 0x08;
        final int paraLen = 1;
        byte[] para = new byte[1];
        para[0] = bufferId;
        // The reply, sized by the caller's rlen, lands in recvBuff.
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }

    /**
     * 上传图像
     */
    public int EMUpImag(int rlen,byte[] recvBuff)
    {
        int nRet = 0;
        final byte cmdType = 0x0A;
        final int paraLen = 0;
        byte[] para = new byte[1];
        // The caller sizes rlen and recvBuff for the image reply.
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }

    /**
     * 删除Flash指静纹库中的所有模板
     * @return 错误码
     */
    public int EMEmpty()
    {
        int nRet = 0;
        final byte cmdType = 0x0D;
        final int paraLen = 0;
        byte[] para = new byte[1];
        final int rlen = 12;
        byte[] recvBuff = new byte[rlen];
        nRet = cc.sendFpCmd( cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }

    /**
     * 获取随机码
     * @param rlen
     * @param recvBuff
     * @return
     */
    public int EMGetRandomCode(int rlen,byte[] recvBuff)
    {
        int nRet = 0;
        final byte cmdType = 0x14;
        final int paraLen = 0;
        byte[] para = new byte[1];
        // The reply is left in the caller's recvBuff.
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }

    /**
     * 读系统基本参数
     * @return 错误码 0 读系统基本参数成功 !=0 读系统基本参数失败
     */
    public int EMReadSysPara()
    {
        int nRet = 0;
        final byte cmdType = 0x0F;
        final int paraLen = 0;
        byte[] para = new byte[1];
        // Expects a 28-byte reply. That reply stays local, so callers get only the status.
        final int rlen = 28;
        byte[] recvBuff = new byte[rlen];
        nRet = cc.sendFpCmd( cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }

    /**
     * 模块功能设置, 写寄存器 0x0E
     * @param regId 写寄存器寄存器号
     * @param value 写寄存器参数内容
     * @return 错误码 0 写寄存器成功 !=0 写寄存器失败
     */
    public int EMSetReg(byte regId, byte value)
    {
        int nRet = 0;
        final byte cmdType = 0x0E;
        final int paraLen = 2;
        byte[] para = new byte[paraLen];
        // Sends two parameter bytes: the register number first, then the value.
        para[0] = regId;
        para[1] = value;
        final int rlen = 12;
        byte[] recvBuff = new byte[rlen];
        nRet = cc.sendFpCmd(cmdType, paraLen, para, rlen, recvBuff);
        return nRet;
    }

    /**
     * 获取版本号
     * @return
     */
    public String getVersion()
    {
        return mVersion;
    }

    /* 生成BMP图像文件头 */
    public byte[] MakeBmpHead()
    {
        // The result is 1078 bytes: this fixed 54-byte header followed by a 1024-byte palette.
        byte[] inf =
                {(byte) 0x42, (byte) 0x4D, (byte) 0x36, (byte) 0x24,
                        (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x36, (byte) 0x04,
                        (byte) 0x00, (byte) 0x00, (byte) 0x28, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                        (byte) 0x00, (byte) 0x00, (byte) 0x20, (byte) 0x01,
                        (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00,
                        (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x20,
                        (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00};//54

        // Builds 256 four-byte palette entries whose three colour bytes all equal the entry index,
        // giving a grey ramp, with the fourth byte set to 0. color wraps from 127 to -128, which
        // is stored as 0x80, so the entries still run from 0x00 to 0xFF.
        byte[] rgb = new byte[1024];
        byte color = 0;

        for (int i = 0; i < 1024; i += 4)
        {
            rgb[i] = rgb[i + 1] = rgb[i + 2] = color;
            rgb[i + 3] = 0;
            color++;
        }
        byte[] bmpHead = new byte[54 + 1024];

        System.arraycopy(inf, 0, bmpHead, 0, 54);
        System.arraycopy(rgb, 0, bmpHead, 54, 1024);
        return bmpHead;
    }
    
	public void oneCommTest(byte []send, int senLen, byte[] recv, int recvLen, int timeout)
	{
		try {
			// Runs oneCommand on a fresh CommunicationZW built with no ApplicationZW. An
			// IOException is printed, not thrown.
			new CommunicationZW().oneCommand();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
}
