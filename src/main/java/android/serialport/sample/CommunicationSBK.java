/*
 * Sends and reads through Communication on the port that ApplicationSBK opens, and closes that
 * port through the same application.
 */
package android.serialport.sample;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Communication over the port that ApplicationSBK opens, for SbkShell.
 */
public class CommunicationSBK extends Communication {

    protected ApplicationSBK mApplicationSBK;

    public CommunicationSBK(ApplicationSBK app) throws SecurityException, IOException, InvalidParameterException {
        super(app.getSerialPort());
        mApplicationSBK = app;
    }

    /**
     * Closing goes through ApplicationSBK, which opened this port.
     */
    @Override
    public void Destroy() throws IOException {
        mApplicationSBK.closeSerialPort();
    }
}
