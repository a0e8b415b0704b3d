/*
 * Drives a serial device through a native library, much like the SBK port, but also exposes static
 * PowerOn and PowerOff calls. The constructor powers the device on before anything else, gains
 * read and write access to the node through su if needed, registers a weak reference to itself
 * with native code, waits 200 ms and then opens the tty. The instance methods wrap private
 * natives, and clearRecvBuf here takes no buffer or timeout. The static initializer loads the
 * library when the class is initialized, which also covers the static power calls made without any
 * instance. postEventFromNative resolves the weak reference and returns when the port has been
 * collected.
 */
package android.serialport;

import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

public class SerialPortZW
{
    private static final String TAG = "uart_ctl_fp";

    private final native void native_setup(Object serialport_this);

    public SerialPortZW(File device,  int baudrate)
            throws SecurityException {
        // Power is switched on before the access check and the open; its return value is ignored,
        // so a power failure only shows up later as a failed open.
        PowerOn();
        if(device.canRead() == false || device.canWrite()==false)
        {
            try
            {
                Process su = null;
                // Only this app's user gets the node, not every app.
                String cmd = "chown " + android.os.Process.myUid() + " " + device.getAbsolutePath() + "\n"
                        +"chmod 600 " + device.getAbsolutePath() + "\n"
                        +"exit\n";
                su = Runtime.getRuntime().exec("/system/bin/su");
                su.getOutputStream().write(cmd.getBytes());
                int exit = su.waitFor();
                su.destroy();
                // A zero exit is not enough here: the node must also be readable and writable
                // afterwards, or SecurityException is thrown.
                if(exit != 0 || device.canRead() == false || device.canWrite() == false)
                {
                    throw new SecurityException();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                throw new SecurityException();
            }
        }
        // The weak reference passed here is the one postEventFromNative later unwraps.
        native_setup(new WeakReference<SerialPortZW>(this));

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // As with the SBK port, the open result is logged and not checked.
        int nRet = openTty(device.getAbsolutePath(),baudrate);

        Log.w("uartctl", "openTty nRet is:"+nRet);
    }

    public int openTty(String strUartCom, int BaudRate)
    {
        return _openTty(strUartCom,BaudRate);
    }

    public int closeTty()
    {
        Log.w("uartctl", "closeTty 00");
        return _closeTty();
    }

    /**
     * Static, so the device can be powered on or off without creating a port.
     */
    public static int PowerOn()
    {
        Log.w("uartctl", "closeTty 00");
        return _PowerOn();
    }

    public static int PowerOff()
    {
        Log.w("uartctl", "_PowerOff 00");
        return _PowerOff();
    }

    public int sendMsgToTty(byte[] pucSendMsgBuf)
    {
        return _sendMsgToTty(pucSendMsgBuf);
    }

    public int receiveMsgFromTty(byte[] pucReceiveMsgBuf, int unTimeout)
    {
        return _receiveMsgFromTty(pucReceiveMsgBuf,unTimeout);
    }

    /**
     * Unlike the SBK port, clearing takes no caller buffer or timeout.
     */
    public int clearRecvBuf()
    {
        return _clearRecvBuf();
    }

    private native int _openTty(String strUartCom, int BaudRate);
    private native int _closeTty();
    private native static int _PowerOn();
    private native static int _PowerOff();
    private native int _sendMsgToTty(byte[] pucSendMsgBuf);
    private native int _receiveMsgFromTty(byte[] pucReceiveMsgBuf, int unTimeout);
    private native int _clearRecvBuf();
    private static void postEventFromNative(Object tty_ref,
                                            int what, int arg1, int arg2, Object obj){
        // tty_ref must be the WeakReference given to native_setup, or the unchecked cast fails.
        SerialPortZW t = ((WeakReference<SerialPortZW>)tty_ref).get();
        if(t==null){
            return;
        }
    }
    static{
        System.loadLibrary("uart_ctl_fp");
    }
}
