/*
 * Opens a serial device node through a native library and exposes thin wrappers for open, close,
 * send, receive and clear. The constructor first makes sure the node is readable and writable,
 * then passes a weak reference to itself to native_setup, waits 200 ms and opens the tty at the
 * given baud rate. The static initializer loads the library when the class is initialized, so the
 * natives are bound before the constructor runs. postEventFromNative receives the reference given
 * to native_setup and returns early once the port object has been collected.
 */
package android.serialport;

import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

public class SerialPortSBK {
	
	private static final String TAG = "uart_ctl";
	private final native void native_setup(Object serialport_this);
	
	public SerialPortSBK(File device,  int baudrate)
			throws SecurityException {
		// If the node is not readable and writable, a chown and chmod through su are tried; any
		// failure, including a missing su or a nonzero exit, becomes SecurityException.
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
				// waitFor blocks until su exits, and access is checked again afterwards because a
				// zero exit alone does not prove the node became usable.
				int exit = su.waitFor();
				su.destroy();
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
		// The port is handed to native code through a WeakReference, so that handle does not stop
		// the object from being garbage collected.
		native_setup(new WeakReference<SerialPortSBK>(this));
        try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The openTty result is only logged, so a failed open does not make the constructor fail;
		// callers must check the port by other means.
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
	
	public int sendMsgToTty(byte[] pucSendMsgBuf)
	{
		return _sendMsgToTty(pucSendMsgBuf);
	}
	
	/**
	 * The caller owns the buffer; the timeout is passed to native code unchanged.
	 */
	public int receiveMsgFromTty(byte[] pucReceiveMsgBuf, int unTimeout)
	{
		return _receiveMsgFromTty(pucReceiveMsgBuf,unTimeout);
	}
	
	public int clearRecvBuf(byte[] pucReceiveMsgBuf, int unTimeout)
	{
		return _clearRecvBuf(pucReceiveMsgBuf,unTimeout);
	}

	private native int _openTty(String strUartCom, int BaudRate);
	private native int _closeTty();
	private native int _sendMsgToTty(byte[] pucSendMsgBuf);
	private native int _receiveMsgFromTty(byte[] pucReceiveMsgBuf, int unTimeout);
	private native int _clearRecvBuf(byte[] pucReceiveMsgBuf, int unTimeout);
	private static void postEventFromNative(Object tty_ref,
			int what, int arg1, int arg2, Object obj){
		// The cast is unchecked and relies on tty_ref being the WeakReference passed to
		// native_setup.
		SerialPortSBK t = ((WeakReference<SerialPortSBK>)tty_ref).get();
		if(t==null){
			return;
		}
	}
	static{
		System.loadLibrary("uart_ctl_sbk");
	}
}
