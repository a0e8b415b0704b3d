package android.serialport;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * UART wrapper over the native driver of the ID-card reader; the driver holds one port, so power
 * and closing are static.
 */
public class SerialPortEDZ extends SerialPortUart
{
    private static final String TAG = "uart_ctl_edz";

    private final native void native_setup(Object serialport_this);

    /**
     * flags is kept for the callers' signature; the driver opens the node in its own mode.
     * IOException when the driver cannot open the port.
     */
    public SerialPortEDZ(File device, int baudrate, int flags)
            throws SecurityException, IOException {
        super(device);
        // Native code gets only a weak reference, so it does not keep this object from being
        // collected.
        native_setup(new WeakReference<SerialPortEDZ>(this));
        int nRet = _openTty(device.getAbsolutePath(), baudrate);
        Log.w(TAG, "openTty nRet is:" + nRet);
        if (nRet < 0) {
            throw new IOException("openTty " + device.getAbsolutePath() + " returned " + nRet);
        }
    }

    public static int PowerOn()
    {
        return _PowerOn();
    }

    public static int PowerOff()
    {
        return _PowerOff();
    }

    public static int close()
    {
        return _closeTty();
    }

    @Override
    protected int sendMsgToTty(byte[] pucSendMsgBuf)
    {
        return _sendMsgToTty(pucSendMsgBuf);
    }

    @Override
    protected int receiveMsgFromTty(byte[] pucReceiveMsgBuf, int unTimeout)
    {
        return _receiveMsgFromTty(pucReceiveMsgBuf, unTimeout);
    }

    @Override
    protected int clearRecvBuf()
    {
        return _clearRecvBuf();
    }

    private native int _openTty(String strUartCom, int BaudRate);
    private native static int _closeTty();
    private native static int _PowerOn();
    private native static int _PowerOff();
    private native int _sendMsgToTty(byte[] pucSendMsgBuf);
    private native int _receiveMsgFromTty(byte[] pucReceiveMsgBuf, int unTimeout);
    private native int _clearRecvBuf();

    static {
        System.loadLibrary("uart_ctl_edz");
    }
}
