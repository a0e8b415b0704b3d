package com.brilavex.stubs;

import android.serialport.SerialPortZW;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the fingerprint module's native driver (uart_ctl_fp): a Robolectric shadow of
 * SerialPortZW's natives over the SerialLine of the opened path. CommunicationZW passes the count
 * it expects as the second argument of a read, so a read takes at most that many bytes. It keeps
 * whether the module is powered, as its last power call left it.
 */
@Implements(SerialPortZW.class)
public class ShadowSerialPortZW {
    public static boolean powered;
    private SerialLine line;

    @Implementation
    protected int _openTty(String strUartCom, int baudRate) {
        line = SerialLine.at(strUartCom);
        return 0;
    }

    @Implementation
    protected int _closeTty() {
        return 0;
    }

    @Implementation
    protected static int _PowerOn() {
        powered = true;
        return 1;
    }

    @Implementation
    protected static int _PowerOff() {
        powered = false;
        return 1;
    }

    @Implementation
    protected int _sendMsgToTty(byte[] buf) {
        line.send(buf);
        return buf.length;
    }

    @Implementation
    protected int _receiveMsgFromTty(byte[] buf, int count) {
        return line.read(buf, count);
    }

    @Implementation
    protected int _clearRecvBuf() {
        return line.clear();
    }
}
