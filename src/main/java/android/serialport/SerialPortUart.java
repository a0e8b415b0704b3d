package android.serialport;

import java.io.File;
import java.util.Arrays;

/**
 * What SerialPortMMJP and SerialPortEDZ share: the access check of the device node and the
 * command-and-reply exchange over the natives of each driver.
 */
public abstract class SerialPortUart {

    private static final int POLL_MS = 10;

    /**
     * If the node is not readable and writable, a chown and chmod through su are tried; any
     * failure, including a missing su or a nonzero exit, becomes SecurityException.
     */
    protected SerialPortUart(File device) throws SecurityException {
        if (device.canRead() && device.canWrite()) {
            return;
        }
        try {
            Process su = Runtime.getRuntime().exec("/system/bin/su");
            // Only this app's user gets the node, not every app.
            su.getOutputStream().write(("chown " + android.os.Process.myUid() + " " + device.getAbsolutePath()
                    + "\nchmod 600 " + device.getAbsolutePath() + "\nexit\n").getBytes());
            int exit = su.waitFor();
            su.destroy();
            if (exit != 0 || !device.canRead() || !device.canWrite()) {
                throw new SecurityException();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SecurityException();
        }
    }

    protected abstract int sendMsgToTty(byte[] pucSendMsgBuf);

    protected abstract int receiveMsgFromTty(byte[] pucReceiveMsgBuf, int unTimeout);

    protected abstract int clearRecvBuf();

    /**
     * Drops pending input, sends buf[0..sendLen), then reads the reply into buf from index 0 until
     * recvLen bytes have come or waitTime ms have passed. Returns the count read, 0 when nothing
     * came.
     */
    public int oneCommand(byte[] buf, int sendLen, int recvLen, int waitTime) {
        clearRecvBuf();
        sendMsgToTty(Arrays.copyOf(buf, sendLen));
        int got = 0;
        int waited = 0;
        while (got < recvLen) {
            byte[] part = new byte[recvLen - got];
            int n = receiveMsgFromTty(part, POLL_MS);
            if (n > 0) {
                System.arraycopy(part, 0, buf, got, n);
                got += n;
            } else if (waited >= waitTime) {
                break;
            } else {
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    break;
                }
                waited += POLL_MS;
            }
        }
        return got;
    }
}
