/*
 * Holds serial port settings and owns the fingerprint serial port. The constructors store a path
 * and baud for each model. openFingerprintCom opens the port once and keeps it until
 * closeSerialPort clears it. The power methods call static SerialPortZW functions and don't use
 * the held port.
 */
package com.brilavex.serialport.sample;

import android.app.Application;
import android.serialport.SerialPortZW;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

  public class ApplicationZW extends Application
  {
	public int mModel = 0;
	private static final String TAG = "Application";
	
	String mPath;
	int mBaud = -1;
 
	public ApplicationZW(int model,String temPath,int temBaud, String fPath, int fBaud) {
		mModel = model;
		mPath = temPath;
		mBaud = temBaud;
		
		mFpPath = fPath;
		mFpBaud = fBaud;
	}
	
	
	/**
	 * Model 1 stores the card port and model 2 stores the fingerprint port. Any other model stores
	 * nothing, so both baud fields stay at -1.
	 */
	public ApplicationZW(int model, String path, int baud) {
		if (model ==1) {
			mModel = model;
			mPath = path;
			mBaud = baud;
		} else if (model ==2) {
			mModel = model;
			mFpPath = path;
			mFpBaud = baud;
		}		
	}
	
	public ApplicationZW() {
		Log.w(TAG , "Application");
	}
	
    public SerialPortZW mFpSerialPort = null;
    String mFpPath;
	int mFpBaud = -1;
    public SerialPortZW getFpSerialPort(){
            return mFpSerialPort;
    }
    /**
     * 打开串口
     * @return openFingerprintCom 的结果: 0 成功, -2 串口打开异常
     */
	public int openCom() 
	throws SecurityException, IOException, InvalidParameterException 
		{
		return openFingerprintCom();
	}

    public int openFingerprintCom()
			throws SecurityException, IOException, InvalidParameterException 
	{   	
    	// Opens only when no port is held, so repeated calls return 0 without reopening. An empty
    	// path or a baud of -1 throws InvalidParameterException. A SecurityException returns -2,
    	// while an IOException from SerialPortZW propagates to the caller.
    	if (mFpSerialPort == null)
        {
                if ( (mFpPath.length() == 0) || (mFpBaud == -1)) {
                        throw new InvalidParameterException();
                }
                /* Open the serial port */
                try {
                	Log.w(TAG , "指纹串口"+mFpPath + "波特率" + mFpBaud);
                	mFpSerialPort = new SerialPortZW(new File(mFpPath), mFpBaud);
    		   	} catch (SecurityException e) {
    		   		Log.w(TAG , "串口打开异常SecurityException");
    		   		return -2;
    			}
        }
        return 0;
	}
	
    
	public void closeSerialPort() 
	{
		if (mFpSerialPort != null) {
	                mFpSerialPort.closeTty();
	                // Clearing the reference lets the next openFingerprintCom open the port again.
	                mFpSerialPort = null;
	        }
	}

	public int powerOn() {
		return SerialPortZW.PowerOn();
	}
	
	public int powerOff() {
		return SerialPortZW.PowerOff();
	}

}
