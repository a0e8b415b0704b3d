package android.serialport.sample;

import android.serialport.SerialPortSBK;
import android.util.Log;

import com.brilavex.tool.Util;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The layer between ComShell and the contact card reader's port: sends frames, empties the
 * receive buffer and reads replies over the SerialPortSBK that Application opens.
 */
public class Communication {

    private static final String TAG = "Communication";
    private static final int RECV_TIMEOUT = 100;
    public static boolean bErrorProcess = false;
    protected Application mApplication;
    protected SerialPortSBK mSerialPort;

    /**
     * Opens the port through the application; an error there reaches the caller.
     */
    public Communication(Application app) throws SecurityException, IOException, InvalidParameterException {
        this(app.getSerialPort());
        mApplication = app;
    }

    protected Communication(SerialPortSBK port) {
        mSerialPort = port;
    }

    public void Destroy() throws IOException {
        mApplication.closeSerialPort();
    }

    public void SendMessage(byte[] message) throws IOException {
        mSerialPort.sendMsgToTty(message);
    }

    /**
     * Sends only the first len bytes of message.
     */
    public void SendMessage(byte[] message, int len) throws IOException {
        mSerialPort.sendMsgToTty(Arrays.copyOf(message, len));
    }

    /**
     * Empties the port's receive buffer before a command.
     */
    public void ReceiveMessage2(int len) {
        mSerialPort.clearRecvBuf(new byte[len], RECV_TIMEOUT);
    }

    /**
     * Reads up to len bytes. The map holds "nReadBytes" and "outData" when bytes came, and is
     * empty otherwise.
     */
    public HashMap<String, Object> ReceiveMessage(int len) {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        byte[] rData = new byte[len];
        int nReadBytes = mSerialPort.receiveMsgFromTty(rData, RECV_TIMEOUT);
        Log.w(TAG, "ReceiveMessage:" + Util.toHexStringWithSpace(rData, nReadBytes));
        if (nReadBytes > 0) {
            hm.put("nReadBytes", nReadBytes);
            hm.put("outData", rData);
        }
        return hm;
    }
}
