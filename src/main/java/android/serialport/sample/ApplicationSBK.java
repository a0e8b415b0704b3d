/*
 * Caches one SerialPortSBK built from a stored path and baud rate: getSerialPort creates it on
 * first use and then returns that same instance, and closeSerialPort closes it and clears the
 * field so the port can be reopened.
 */
package android.serialport.sample;

import android.serialport.SerialPortSBK;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class ApplicationSBK extends android.app.Application {

    private SerialPortSBK mSerialPort = null;
    String mPath;
    /**
     * -1 marks an unset baud rate, which getSerialPort refuses.
     */
    int mBaud = -1;

    public ApplicationSBK(String Path, int Baud)
    {
        this.mPath = Path;
        this.mBaud = Baud;
    }
    public SerialPortSBK getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            /* Check parameters */
            if ( (mPath.length() == 0) || (mBaud == -1)) {
                throw new InvalidParameterException();
            }

            // A SecurityException here leaves the field null, so a later call tries to open the
            // port again.
            mSerialPort = new SerialPortSBK(new File(mPath), mBaud);
        }

        return mSerialPort;
    }

    public void closeSerialPort() {
        // Calling this when no port exists does nothing, so repeated calls are harmless.
        if (mSerialPort != null) {
            mSerialPort.closeTty();
            mSerialPort = null;
        }
    }
}
