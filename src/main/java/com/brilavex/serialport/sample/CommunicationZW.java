/*
 * Builds packets for a fingerprint module and sends them through the serial port held by
 * mApplication. Each packet has the header EF 01, four FF bytes, a flag, a two-byte length, a body
 * and a two-byte sum. sendFpCmd, sendFpData and sendFpDataEnd build the bytes and pass them to
 * oneCommand, which drains pending input, sends the packet and then reads the reply into the
 * caller's buffer through ReceiveMessage and the shared hashData map. The recvCheck methods then
 * turn that reply into a confirmation code. Every transfer dereferences mApplication, so the
 * constructor that takes an ApplicationZW must be used first.
 */
package com.brilavex.serialport.sample;

import android.os.Environment;
import android.serialport.SerialPortZW;
import android.util.Log;

import com.brilavex.tool.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.HashMap;

public class CommunicationZW {

    private static final String TAG = "Communication";
    public static boolean bErrorProcess=false;
    protected ApplicationZW mApplication;
    protected SerialPortZW mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;

    /**
     * Confirmation codes read from byte 9 of a reply. In the code shown, only ACK_SUCCESS is
     * compared against, by sendFpCmd after the first reply of a multi-step command.
     */
    public static int  ACK_SUCCESS         =  0;            //操作成功
    public static int  ACK_FAIL            =  1;            //操作失败
    public static int  ACK_FULL            =  4;            //指纹库满
    public static int  ACK_NOUSER          =  5;            //用户不存在
    public static int  ACK_USER_EXIST      =  7;            //此用户号已有效
    public static int  ACK_TIMEOUT         =  8;            //超时

    public int communicationPowerOn() throws IOException
    {
        int iPowerOnStatus=-1;
        Log.w(TAG, "communicationPowerOn");
        // Uses a fresh ApplicationZW instead of mApplication, so it works on an instance built
        // with the no-argument constructor. The -1 start value is always replaced by whatever
        // powerOn returns.
        ApplicationZW applicationZW=new ApplicationZW();
        iPowerOnStatus=applicationZW.powerOn();
        return iPowerOnStatus;
    }

    public int oneCommand() throws IOException
    {
        Log.w(TAG, "communicationPowerOn");
        return 0;
    }

    public int communicationPowerOff() throws IOException
    {
        int iPowerOnStatus=-1;
        Log.w(TAG, "communicationPowerOff");
        // Like communicationPowerOn, it goes through a new ApplicationZW rather than mApplication.
        ApplicationZW applicationZW=new ApplicationZW();
        iPowerOnStatus=applicationZW.powerOff();
        return iPowerOnStatus;
    }

    /**
     * openCom, Destroy and every send or receive call mApplication, so they need this constructor.
     * The no-argument one only suits the power methods.
     */
    public CommunicationZW(ApplicationZW app ){
        mApplication      =app;
    }

    public CommunicationZW()
    {

    }

    public int openCom() throws IOException
    {
        // Stays -1 when mApplication.openCom throws a SecurityException or an
        // InvalidParameterException, which are logged and not rethrown. An IOException still
        // propagates.
        int ok=-1;
        try
        {
            ok=mApplication.openCom();
            Log.w(TAG, "In cc.Open() ok = "+ok);
        }catch ( SecurityException e){
            Log.w(TAG, "error_security:"+e);
        }catch (InvalidParameterException e)
        {
            Log.w(TAG, "error_configuration:"+e);
        }
        return ok;
    }

    public void Connect() throws IOException
    {
    }

    public void Destroy() throws IOException
    {
        mApplication.closeSerialPort();
    }

    /**
     * Reused by oneCommand. It is cleared and then replaced by the map that ReceiveMessage
     * returns, which holds nReadBytes and outData only when something was read.
     */
    private HashMap<String,Object> hashData=new HashMap<String,Object>();

    /**
     * Returns the number of bytes read, -1 when the send failed, nothing arrived or the read
     * failed, and 0 when recvLen is not positive. sendLen only decides whether to send; the whole
     * sendBuff array goes out.
     */
    public int oneCommand(byte [] sendBuff,int sendLen, byte [] recvBuff,int recvLen)
    {
        int ok=-1;

        if(sendLen>0)
        {
            try
            {
                // The no-argument ReceiveMessage asks receiveMsgFromTty for 2 bytes into a scratch
                // buffer, logs them and drops them. It catches every exception, so this step
                // cannot abort the send.
                ReceiveMessage();			//	先清空接收缓冲区
                SendMessage(sendBuff,sendLen );
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return -1;
            }
        }

        if(recvLen>0)
        {
            hashData.clear();
            try
            {
                hashData=this.ReceiveMessage(recvBuff,recvLen);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // The map is empty when receiveMsgFromTty returned 0 or less or threw. Bytes that did
            // arrive were written straight into the caller's recvBuff by the read itself.
            if(0==hashData.size())
            {
                return -1;
            }
            // The read already filled the caller's array. This copy goes to a new array that is
            // held only in the local parameter.
            recvBuff = this.GetDataFromHash(hashData);
            ok = this.GetBytesFromHash(hashData);
            return ok;
        }
        return 0;
    }

    /**
     * Always returns an empty map, because hm is never filled. Only its side effect of consuming
     * input matters.
     */
    public HashMap<String,Object> ReceiveMessage() throws IOException, InterruptedException
    {
        int nReadBytes = 0;
        byte[] rData=new byte[8192];
        HashMap<String,Object> hm=new HashMap<String,Object>();

        try
        {
            nReadBytes=mApplication.getFpSerialPort().receiveMsgFromTty(rData,2);
            Log.w("ReceiveMessage2 ", "nReadBytes:" + nReadBytes);
            Log.w("ReceiveMessage2", "rData is:" + Util.toHexStringWithSpace(rData, nReadBytes));
        }
        catch (Exception e)
        {
            Log.w("ReceiveMessage2 ", "Exception:" +e);
        }

        return hm;
    }

    public HashMap<String,Object> ReceiveMessage(byte [] recvBuff,int recvLen) throws IOException, InterruptedException
    {
        int nReadBytes = 0;
        HashMap<String,Object> hm=new HashMap<String,Object>();

        try
        {
            // The reply lands in the caller's array. A positive count is recorded together with a
            // reference to that same array, so an empty map means nothing was read.
            nReadBytes=mApplication.getFpSerialPort().receiveMsgFromTty(recvBuff,recvLen);

            if(nReadBytes>0)
            {
                hm.put("nReadBytes",nReadBytes);
                hm.put("outData",recvBuff);
            }
        }
        catch (Exception e)
        {
            Log.w("ReceiveMessage ", "Exception:" +e);
        }

        return hm;
    }


    public void SendMessage(byte[] message) throws IOException
    {
        mApplication.getFpSerialPort().sendMsgToTty(message);
    }

    public void SendMessage(byte[] message, int len) throws IOException
    {
        mApplication.getFpSerialPort().sendMsgToTty(message);
    }

    /**
     * Copies the first nReadBytes of outData into an array of exactly that length. If the copy
     * fails, the failure is printed and the array stays zero-filled.
     */
    private byte[] GetDataFromHash(HashMap<String, Object> hashData)
    {
        byte[] tmpData=new byte[this.GetBytesFromHash(hashData)];

        try
        {
            Util.memcpy(tmpData,0,(byte[])hashData.get("outData"),0,this.GetBytesFromHash(hashData));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return tmpData;
    }
    /**
     * Goes through String.valueOf and parseInt, so a missing key would parse "null" and throw
     * NumberFormatException. oneCommand only calls it after checking that the map is not empty.
     */
    private int GetBytesFromHash(HashMap<String, Object> hashData)
    {
        int nReadBytes = Integer.parseInt(String.valueOf(hashData.get("nReadBytes")));
        return nReadBytes;
    }

    /**
     * 发送通用指纹命令
     * @param cmdType 想要发送的指令码
     * @param paraLen 想要发送的参数长度
     * @param para 想要发送的参数
     * @param rlen 期望接收的数据长度
     * @param recvBuff 接收到的数据
     * @return 应答确认码，出错返回-1
     */

    public int sendFpCmd(byte cmdType, int paraLen, byte[] para,int rlen, byte[] recvBuff)//下命令
    {
        int i;
        int byParity=0;
        int rlenInfact=0;

        // pkgLen counts the command byte, the parameters and the two sum bytes. Example: paraLen 2
        // gives pkgLen 5 and a 14-byte packet, which is 9 header bytes plus 5.
        int pkgLen=paraLen+3;
        byte[] senddd=new byte[paraLen+12];
        boolean bMoreStep=false;
        // Flag 01 at byte 6 marks a command packet, as against flags 02 and 08 used by the data
        // senders.
        senddd[0]=(byte)0xef;
        senddd[1]=(byte)0x01;
        senddd[2]=(byte)0xff;
        senddd[3]=(byte)0xff;
        senddd[4]=(byte)0xff;
        senddd[5]=(byte)0xff;
        senddd[6]=(byte)0x01;
        senddd[7]=(byte)((pkgLen>>8)&0xff);
        senddd[8]=(byte)(pkgLen&0xff);
        senddd[9]=cmdType;
        if(paraLen>0)
        {
            System.arraycopy(para,0,senddd,10,paraLen);
        }
        byParity=0;
        // Sums flag, both length bytes, command and parameters as unsigned values, as sendFpData
        // does. Example: command 0x08 with no parameters gives 01+00+03+08 = 0x0C, sent as 00 0C.
        for(i=0;i<paraLen+4;i++)
        {
            byParity=byParity+(senddd[6+i]&0xff);
        }
        senddd[paraLen+10]=(byte) ((byParity>>8)&0xff);
        senddd[paraLen+11]=(byte) (byParity&0xff);

        // Commands 0x08 and 0x0a take the multi-step path: first a 12-byte acknowledgement, then a
        // series of 139-byte data packets.
        if(cmdType==0x08 || cmdType==0x0a)
        {
            bMoreStep=true;
        }

        Log.w(TAG, "sendFpCmd 发送的数据:"+Util.toHexStringWithSpace(senddd, 12));

        if(!bMoreStep)//不多步操作，即第一类指令
        {
            rlenInfact=this.oneCommand(senddd, paraLen+12,recvBuff,rlen);
            Log.w(TAG, "rlen ："+rlen+"rlenInfact ："+rlenInfact);
            Log.w(TAG, "sendFpCmd 接收的数据"+Util.toHexStringWithSpace(recvBuff, rlenInfact));
        }
        else    //多步操作，即第二类指令
        {
            Log.w(TAG, "sendFpCmdddd bMoreStep = true");
            //接收第一条ack，12字节
            rlenInfact=this.oneCommand(senddd, 12,recvBuff,12);
            if((rlenInfact==12)&&(recvCheck12byte(recvBuff, rlenInfact)==ACK_SUCCESS))
            {

                // Each data packet is 139 bytes: 9 header bytes, then 128 payload bytes copied
                // from offset 9, then 2 sum bytes.
                byte[]  tRecvBuff=new byte[128+11];
                int	count = 0;								// 初始化计数器
                int		tLen =  128+11;

                // Allows at most 300 packets. recvBuff must hold count*128+128 bytes, which is up
                // to 38400 for 300 packets, or arraycopy throws. If 300 packets pass without flag
                // 08, rlenInfact is 139 and the checks below return -1.
                while(count < 300){
                    for(i=0;i<128+11;i++){
                        tRecvBuff[i] = 0;
                    }
                    // A sendLen of 0 skips both the flush and the send, so only a read happens.
                    rlenInfact = this.oneCommand(senddd, 0, tRecvBuff, tLen );	// 每次接收一个139字节的数据包

                    if( rlenInfact != tLen )
                    {
                        return -1;								// 长度不对 返回error
                    }

                    int nRet = recvCheck139byte( tRecvBuff, rlenInfact );

                    // Flag 08 ends the transfer and 02 means more packets follow. A successful
                    // multi-step command returns 0 here, not a confirmation code.
                    if( nRet == 0 ){
                        System.arraycopy( tRecvBuff, 9, recvBuff, count * 128, 128 );
                        return 0;
                    }
                    else if( nRet == 1 ){
                        System.arraycopy( tRecvBuff, 9, recvBuff, count * 128, 128 );
                        count++;								// 接收下一包
                    }
                    else if( nRet == -1 ){
                        return -1;								// 数据错误
                    }
                }
            }
        }

        // Reached by single-step commands, and by multi-step ones whose acknowledgement was short
        // or not a success. In the second case a 12-byte reply gives its failure code here, and
        // any other length returns -1 below.
        if( rlenInfact == 12 )// 12个字节的回应包
        {
            System.arraycopy( recvBuff, 0, recvBuff, 0, rlenInfact );


            return recvCheck12byte( recvBuff, rlenInfact );
        }
        else if( rlenInfact > 12  &&  bMoreStep == false &&  rlenInfact == rlen ) // 12 + 0 + 8 的包
        {
            System.arraycopy( recvBuff, 0, recvBuff, 0, rlenInfact );

            return recvCheck1220byte( recvBuff, rlenInfact );
        }
        return -1;
    }


    public int sendFpData(int dataLen, byte[] data,int rlen, byte[] recvBuff,boolean endPkg)//下特征
    {
        long byParity=0;
        // The packet is 9 header bytes, then the data, then 2 sum bytes. endPkg picks flag 08 for
        // the last packet and 02 for the others.
        int pkgLen=dataLen+2;
        byte[] senddd=new byte[dataLen+11];
        senddd[0]=(byte)0xef;
        senddd[1]=(byte)0x01;
        senddd[2]=(byte)0xff;
        senddd[3]=(byte)0xff;
        senddd[4]=(byte)0xff;
        senddd[5]=(byte)0xff;
        if(!endPkg)
        {
            senddd[6]=(byte)0x02;
        }
        else
        {
            senddd[6]=(byte)0x08;
        }
        senddd[7]=(byte)((pkgLen>>8)&0xff);
        senddd[8]=(byte)(pkgLen&0xff);
        System.arraycopy(data,0,senddd,9,dataLen);
        byParity=0;
        // Negative bytes get 256 added so the sum is unsigned. Example: flag 02, length 00 04 and
        // data 80 7F give 2+0+4+128+127 = 0x105, sent as 01 05.
        for(int i=0;i<dataLen+3;i++)
        {
            if(senddd[6+i]<0)
                byParity=byParity+256+senddd[6+i];
            else
                byParity=byParity+senddd[6+i];
        }
        senddd[dataLen+9]=(byte) ((byParity&0xff00)>>8);
        senddd[dataLen+10]=(byte) (byParity&0xff);

        Log.w(TAG, "sendFpData 发送的数据"+Util.toHexStringWithSpace(senddd, dataLen+11));
        int rlenInfact=this.oneCommand(senddd, dataLen+11,recvBuff,rlen);
        Log.w(TAG, "sendFpData 接收的数据"+Util.toHexStringWithSpace(recvBuff, rlenInfact));
        Log.w(TAG, "rlenInfact ："+rlenInfact);
        // A result of 0 only comes from oneCommand when rlen is not positive, meaning no reply was
        // asked for. A failed send or an empty read arrives as -1.
        if(rlenInfact==12)
        {
            System.arraycopy(recvBuff,0,recvBuff,0, rlenInfact);
            return recvCheck12byte(recvBuff,rlenInfact);
        }
        else if(rlenInfact==0)
        {
            return 0;
        }
        return -1;
    }

    /**
     * Always flags the last packet (08). The checksum is the unsigned sum that sendFpData uses.
     */
    public int sendFpDataEnd(int dataLen, byte[] data,int rlen, byte[] recvBuff)//下指纹终包
    {
        int pkgLen=dataLen+2;
        byte[] senddd=new byte[dataLen+11];
        senddd[0]=(byte)0xef;
        senddd[1]=(byte)0x01;
        senddd[2]=(byte)0xff;
        senddd[3]=(byte)0xff;
        senddd[4]=(byte)0xff;
        senddd[5]=(byte)0xff;
        senddd[6]=(byte)0x08;
        senddd[7]=(byte)((pkgLen>>8)&0xff);
        senddd[8]=(byte)(pkgLen&0xff);
        System.arraycopy(data,0,senddd,9,dataLen);
        int byParity=0;
        for(int i=0;i<dataLen+3;i++)
        {
            // Example: flag 08, length 00 03 and data FF give 08+00+03+FF = 0x10A, sent as 01 0A.
            byParity=byParity+(senddd[6+i]&0xff);
        }
        senddd[dataLen+9]=(byte) ((byParity>>8)&0xff);
        senddd[dataLen+10]=(byte) (byParity&0xff);

        Log.w(TAG, "sendFpCmd 发送的数据"+Util.toHexStringWithSpace(senddd, 8));
        int rlenInfact=this.oneCommand(senddd, dataLen+11,recvBuff,rlen);
        Log.w(TAG, "sendFpCmd 接收的数据"+Util.toHexStringWithSpace(recvBuff, rlenInfact));
        Log.w(TAG, "rlenInfact ："+rlenInfact);
        // Only a 12-byte acknowledgement is accepted, so unlike sendFpData an rlen of 0 gives -1.
        if(rlenInfact==12){
            System.arraycopy(recvBuff,0,recvBuff, 0,rlenInfact);
            return recvCheck12byte(recvBuff,rlenInfact);
        }
        return -1;
    }

    /**
     * Writes buff to fp.bmp at the root of external storage, replacing any earlier file. Any
     * exception is printed, not thrown.
     */
    private void SaveBmp(byte[] buff)
    {
        String xmlName = ( Environment.getExternalStorageDirectory().getPath() + "/" + "fp.bmp" );
        File myXmlFile = new File(xmlName);

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(myXmlFile);
            fos.write(buff);
            fos.flush();
            fos.close();
            fos = null;
            Log.w(TAG, "SaveBmp over...");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks only EF 01 at the start and the flag at byte 6: 08 returns 0 (last packet), 02
     * returns 1 (more follow), and any other value returns -1.
     */
    private int	 recvCheck139byte(byte[] recvBuff, int rlenInfact)
    {
        if( recvBuff[0] == (byte)0xef && recvBuff[1] == 1 && recvBuff[6] == 8 )
        {
            return 0;
        }
        else if( recvBuff[0] == (byte)0xef && recvBuff[1] == 1 && recvBuff[6] == 2 )
        {
            return 1;
        }
        else
            return -1;
    }
    //接收到12个字节
    private int	recvCheck12byte(byte[] recvBuff, int rlenInfact)
    {
        if( (recvBuff[0] != (byte)0xef) ||  (recvBuff[1] != (byte)0x01) ||  (recvBuff[6] != (byte)0x07)  )
        {
            recvBuff = null;
            return -1;
        }
        return recvBuff[9];

    }
    //接收到12+len+8个字节
    private int	recvCheck1220byte( byte[] recvBuff, int rlenInfact )
    {
        if( (recvBuff[0] != (byte)0xef) ||  (recvBuff[1] != (byte)0x01) ||  (recvBuff[6] != (byte)0x07) )
        {
            recvBuff = null;
            return -1;
        }
        return recvBuff[9];
    }
    //接收到多于8个字节
    private int recvCheckMore8byte( byte[] recvBuff, int rlenInfact )
    {
        Log.w(TAG, "In recvCheckMore8byte....");
        if( (recvBuff[0] != (byte)0xF5) &&  (recvBuff[7] != (byte)0xF5)  )
        {
            recvBuff = null;
            return -1;
        }
        byte	byParity = 0;
        for( int i = 0; i < rlenInfact - 3; i++ )
            byParity ^= recvBuff[i + 1];
        if( byParity == recvBuff[rlenInfact - 2])
        {
            return 0;
        }
        return -2;
    }

};
