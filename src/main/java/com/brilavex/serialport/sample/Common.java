/*
 * Keeps all of its state in static fields, so Init must run first to create the file helper used
 * by GetX, RegisterBTDevice and GetData. RegisterBTDevice hashes a device number, wraps it with a
 * random key through GetEnc into a 36-byte block, and saves it as 72 uppercase hex characters in
 * IDRegister.lic. GetX reads that file and undoes the wrapping. The blocks share one layout: 32
 * encrypted bytes scattered by a spread-table row, the key-table offset in bytes 16 and 35, and
 * the row number in byte 34 with its complement in byte 17. GetData decrypts a 1280-byte block,
 * checks a digit sum and writes the text and picture parts to files.
 */
package com.brilavex.serialport.sample;

import android.content.Context;

import com.brilavex.tool.Util;

import java.security.SecureRandom;
import java.util.Random;

public class Common {
    /**
     * Holds X. RegisterBTDevice replaces this reference with its 16-byte hash array.
     */
    private static byte[] xBuffer = new byte[32];
    private static byte[] mBuffer = new byte[32];
    private static byte[] iBuffer = new byte[32];
    /**
     * Key that GetDataBuffer decrypts with.
     */
    private static byte[] hBuffer = new byte[32];
    private static byte[] m_glbBackA = new byte[36];
    /**
     * Picture buffer shared by every GetData call; only the first 1024 bytes are filled or
     * written.
     */
    private static byte[] BMPDATA = new byte[40000];
    private static Context context;
    private static Files ioFile;
    private static final byte m_glbTestX[] = new byte[]{(byte)0xf8,0x77,0x35,(byte)0xcd,(byte)0xc3,(byte)0xd5,(byte)0xb0,0x33,(byte)0xfc,0x62,(byte)0xa9,(byte)0x8b,(byte)0xa7,(byte)0xfd,(byte)0xf2,0x04};

    public Common(Context context) {
    }

    /**
     * Must be called before any method that reads or writes files, since ioFile is null until
     * then.
     */
    public static void Init(Context ct){
    	context = ct;
    	ioFile = new Files(context);
	}

    /// 随机生成随机数

    private static void GetR(byte[] key) {
        SecureRandom rand = new SecureRandom();
        // Only 16 bytes are filled. nextInt() % 256 lies in −255..255, and the byte cast keeps the
        // low 8 bits, so every byte value can occur.
        for (int i = 0; i < 16; i++)
            key[i] = (byte) (rand.nextInt() % 256);
    }

    /// 解密获取X
    private static globalEnum GetX(byte[] x) throws Exception{
    	int nRet=0;
    	byte[] cbuf = new byte[76];
        byte[] Data = new byte[36];
        byte[] RY = new byte[32];
        byte[] Kr = new byte[32];
    	
    	// The file must hold exactly 72 hex characters (36 bytes). Writing the terminator at index
    	// 72 fits because cbuf has 76 slots.
    	nRet = ioFile.ReadByteToBuf("IDRegister.lic", cbuf);
    	if(nRet!=72) return globalEnum.GetXError_ReadFileError;
    	cbuf[nRet]='\0';
		
        nRet = Util.BCDtoHex(cbuf, nRet, Data);
        if(nRet!=36) return globalEnum.GetXError_BCDError;
        
        // nK is an offset into RandomGene. The 4672 cap covers GetEnc's range of 576..4671.
        int nK = Util.HexToInt(Data[16]) * 256 + Util.HexToInt(Data[35]);
        if (nK > 4672) return globalEnum.GetXError;
        // Data[17] 必须是 Data[34] 的按位取反
        if ((Data[34] | Data[17]) != -1 || (Data[34] ^ Data[17]) != -1)
            return globalEnum.GetXError2;
        // For example, Data[34] = 0x5A requires Data[17] = 0xA5. nF picks the spread-table row
        // used to gather the 32 scattered bytes.
        int nF = Util.HexToInt(Data[34]);
        for (int i = 0; i < 32; i++)
        {
            int n = SpreadGene.m_glbArraySpreadGene[nF][i];
            // Shifting indices above 15 by two skips slots 16 and 17: index 16 lands at 18 and
            // index 31 at 33. This leaves bytes 16, 17, 34 and 35 for nK and nF.
            if (n > 15) n = n + 2;
            RY[i] = Data[n];
        }
        Util.memset(Kr, 0, 32);
    	Util.memcpy(Kr, 0, RandomGene.m_glbArrayRandomGene, nK, 16);
        // After this step the low half of RY is the random key and the high half is X encrypted
        // under it, matching the block GetEnc builds.
        AESlib.My_DeEncrypt_Func(RY, 32, Kr);
        //// 以RY为密钥解密高16字节, 再写回RY
        byte[] tmpRY = new byte[16];
        Util.memcpy(tmpRY, 0, RY, 16, 16);
        AESlib.My_DeEncrypt_Func(tmpRY, 16, RY);
        Util.memcpy(RY, 16, tmpRY, 0, 16);
        for (int i = 0; i < 16; i++)
            x[i] = RY[16+i];
        return globalEnum.GetXSuccess;
    }

    /// /////////////////////GetEnc////////////////////////
    private static globalEnum GetEnc(byte[] pInData, byte[] pInRand, byte[] pOutValue) throws Exception{
        // Inverse of GetX. The 16-byte X is encrypted under the random key pInRand. The random key
        // and the encrypted X together form 32 bytes, which are encrypted again with a table key
        // and scattered into the 36-byte pOutValue.
        byte[] Ka = new byte[32];
        byte[] x = new byte[32];
        byte[] m = new byte[32];
        Random rand = new Random();

        Util.memcpy(x, 0, pInData, 0, 16);
        Util.memcpy(m, 0, pInRand, 0, 16);
        byte[] out = pOutValue;
        // Encrypts X with the random key. The result is placed in m's upper half, while m's lower
        // half keeps the random key.
        AESlib.My_Encrypt_Func(x, 16, m);
        for (int i = 0; i < 16; i++)
            m[16+i] = x[i];
        int tmp = rand.nextInt();
        tmp = Math.abs(tmp);
        // |nextInt| mod 4096 + 576 gives 576..4671, so a 16-byte key read at nK stays below the
        // decoders' 4672 limit.
        int nK = tmp % 4096;
        nK += 576;

        Util.memset(Ka, 0, 32);
    	Util.memcpy(Ka, 0, RandomGene.m_glbArrayRandomGene, nK, 16);
        AESlib.My_Encrypt_Func(m, 32, Ka);
        int tmp2 = rand.nextInt();
        tmp2 = Math.abs(tmp2);
        int nF = tmp2 % 256;
        int n = 0;
        for (int i = 0; i < 32; i++) {
            n = SpreadGene.m_glbArraySpreadGene[nF][i];
            if (n > 15)
                n = n + 2;
            out[n] = m[i];
        }
        // Splits nK across two bytes. For example, nK = 1000 gives out[16] = 3 and out[35] = 232,
        // since 3 × 256 + 232 = 1000.
        out[16] = (byte) (nK / 256);
        out[35] = (byte) (nK % 256);
        out[34] = (byte) nF;
        // Stores the complement of nF, for example 0x5A paired with 0xA5, which satisfies the
        // check in GetX and GetDnc.
        out[17] = (byte) (nF ^ 255);
        return globalEnum.GetEncSuccess;
    }

    /// /////////////////GetDnc////////////////////

    private static globalEnum GetDnc(byte[] pInValue, byte[] pOutData, byte[] pOutRand) throws Exception {
        // Unscrambles a 36-byte block the same way GetX does. It then decrypts the low 16 bytes
        // using the high 16 as the key, returning the low half in pOutData and the high half in
        // pOutRand.
        byte[] RY = new byte[32];
        byte[] Kr = new byte[32];
        byte[] Data = new byte[36];
        Util.memcpy(Data, 0, pInValue, 0, 36);
        byte[] x = pOutData;
        byte[] m = pOutRand;
        int nK = Util.HexToInt(Data[16]) * 256 + Util.HexToInt(Data[35]);
        if (nK > 4672)
            return globalEnum.GetDncError;
        if ((Data[34] | Data[17]) != -1 || (Data[34] ^ Data[17]) != -1)
            return globalEnum.GetDncError;
        // Parsing the byte's hex text yields a row index from 0 to 255.
        int nF = Integer.parseInt(Util.toHexStringNoSpace(Data[34]), 16);
        for (int i = 0; i < 32; i++) {
            int n = SpreadGene.m_glbArraySpreadGene[nF][i];
            if (n > 15) n = n + 2;
            RY[i] = Data[n];
        }
        Util.memset(Kr, 0, 32);
    	Util.memcpy(Kr, 0, RandomGene.m_glbArrayRandomGene, nK, 16);
    	AESlib.My_DeEncrypt_Func(RY, 32, Kr);
        byte[] randKey = new byte[16];
    	Util.memcpy(randKey, 0, RY, 16, 16);
        AESlib.My_DeEncrypt_Func(RY, 16, randKey);
        for (int i = 0; i < 16; i++){
        	x[i] = RY[i];
        	m[i] = RY[16+i];
        }
    	Util.memcpy(pOutData, 0, RY, 0, 16);
    	Util.memcpy(pOutRand, 0, RY, 16, 16);        
        return globalEnum.GetDncSuccess;
    }

    /// 注册模块
    public static globalEnum RegisterBTDevice(byte[] pNo) throws Exception{
        // A null pNo returns RegisterPNOEmpty before anything is generated or written.
        byte[] ckey = new byte[16];
        byte[] R = new byte[32];
        byte[] Value = new byte[36];
        byte[] sValue = new byte[76];
        if (pNo != null) {
            // X 取 pNo 的 MD5 (16字节)
        	Util.memcpy(ckey, 0, MD5lib.ToMD5(pNo, ckey), 0, 16);
        	Util.memcpy(xBuffer, 0, ckey, 0, ckey.length);
        	// From here xBuffer refers to the 16-byte hash array itself.
        	xBuffer = ckey;
        } else
            return globalEnum.RegisterPNOEmpty;
        GetR(R);
        globalEnum ge = GetEnc(xBuffer, R, Value);
        if(ge != globalEnum.GetEncSuccess)
        	return globalEnum.Register_GetEnc_Error;
        Util.memset(sValue, 0, 76);
        // Each of the 36 bytes becomes two lowercase hex digits (a byte of −1 gives "ff"). The
        // text is uppercased when written, giving the 72 characters GetX requires.
        for(int i=0;i<36;i++){
        	sValue[2*i] = String.format("%02x", Value[i]).getBytes()[0];
        	sValue[2*i+1] = String.format("%02x", Value[i]).getBytes()[1];
        }
        String hex = new String(sValue,0,72);
        ioFile.WriteStringToFile("IDRegister.lic", hex.toUpperCase(), false);
        return globalEnum.RegisterSuccess;
    }

    /**
     * Returns success without reading its arguments.
     */
    public static globalEnum GetCmdA(byte[] pCmdA, int data_len) throws Exception{
    	return globalEnum.GetCmdASuccess;
    }

    /**
     * Returns success without reading its argument.
     */
    public static globalEnum GetCmdC(byte[] pCmdB) throws Exception{
        int nRet = 0;
        return globalEnum.GetCmdC_Success;
    }

    /**
     * Decrypts 1280 bytes of pData in place with hBuffer, so the caller's buffer is changed. It
     * then requires the HexToInt values at odd offsets 31–35, 37–51, 123–157, 189–203 and 221–255
     * to sum to zero. On success the first 256 bytes go to txt and the next 1024 to pic.
     */
    private static globalEnum GetDataBuffer(byte[] pData, byte[] txt, byte[] pic) throws Exception{
    	AESlib.My_DeEncrypt_Func(pData, 1280, hBuffer);
    	byte[] pTxt = new byte[1280];
    	Util.memcpy(pTxt, 0, pData, 0, 1280);
        int nAdd = 0;
        nAdd += Util.HexToInt(pTxt[31]);
        nAdd += Util.HexToInt(pTxt[33]);
        nAdd += Util.HexToInt(pTxt[35]);
        for (int i = 37; i < 52; i += 2)
            nAdd += Util.HexToInt(pTxt[i]);
        for (int i = 123; i < 158; i += 2)
            nAdd += Util.HexToInt(pTxt[i]);
        for (int i = 189; i < 204; i += 2)
            nAdd += Util.HexToInt(pTxt[i]);
        for (int i = 221; i <= 255; i += 2)
            nAdd += Util.HexToInt(pTxt[i]);
        // A nonzero sum returns before txt or pic are touched.
        if(nAdd!=0) return globalEnum.GetDataBuffer_Validation_Error;

        Util.memcpy(txt, 0, pData, 0, 256);
        
        Util.memcpy(pic, 0, pData, 256, 1024);
        return globalEnum.GetDataBufferSuccess;
    }

    
    
    /**
     * Writes the 256 text bytes to wz.txt and the 1024 picture bytes to zp.wlt. If GetDataBuffer
     * fails, its code is returned and no file is written.
     */
    public static globalEnum GetData(byte[] pData) throws Exception{
    	byte[] txt = new byte[256];
    	globalEnum ge = GetDataBuffer(pData, txt, BMPDATA);
    	if(ge==globalEnum.GetDataBufferSuccess){
    		ioFile.WriteByteToFile("wz.txt", txt, 0, 256, false);
        
    		//写照片文件
    		ioFile.WriteByteToFile("zp.wlt", BMPDATA, 0, 1024, false);  
        return globalEnum.GetDataSuccess;
    	}
    	return ge;
    }
}
