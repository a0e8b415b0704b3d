/*
 * Holds a serial path and baud rate, creates one SerialPortSBK from them on the first
 * getSerialPort call and returns that same port on later calls. closeSerialPort closes the port
 * and clears the field, so the next getSerialPort opens a new one.
 */
package android.serialport.sample;

import android.serialport.SerialPortFinder;
import android.serialport.SerialPortSBK;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class Application extends android.app.Application {

    public SerialPortFinder mSerialPortFinder = new SerialPortFinder();

    private SerialPortSBK mSerialPort = null;
    String mPath;
    /**
     * -1 means the baud rate is not set, and getSerialPort rejects it.
     */
    int mBaud = -1;

    public Application(String Path,int Baud)
    {
        this.mPath = Path;
        this.mBaud = Baud;
    }
    public SerialPortSBK getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            /* Check parameters */
            if ( (mPath.length() == 0) || (mBaud == -1)) {
                // An empty path or unset baud is rejected here; a null path throws
                // NullPointerException from length() instead.
                throw new InvalidParameterException();
            }

            // If the constructor throws, the field stays null and the next call tries again.
            mSerialPort = new SerialPortSBK(new File(mPath), mBaud);
        }

        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            // The closeTty result is ignored, and the field is cleared even if closing failed.
            mSerialPort.closeTty();
            mSerialPort = null;
        }
    }
}
