package com.brilavex.stubs;

import android.serialport.SerialPortEDZ;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the ID-card reader's native driver (uart_ctl_edz): a Robolectric shadow of SerialPortEDZ's natives
 * over the SerialLine of the opened path. The second argument of a read is a timeout, so a read
 * takes at most the buffer's length. Power calls and closing succeed.
 */
@Implements(SerialPortEDZ.class)
public class ShadowSerialPortEDZ {
    private SerialLine line;

    @Implementation
    protected int _openTty(String strUartCom, int baudRate) {
        line = SerialLine.at(strUartCom);
        return 0;
    }

    @Implementation
    protected static int _closeTty() {
        return 0;
    }

    @Implementation
    protected static int _PowerOn() {
        return 1;
    }

    @Implementation
    protected static int _PowerOff() {
        return 1;
    }

    @Implementation
    protected int _sendMsgToTty(byte[] buf) {
        line.send(buf);
        return buf.length;
    }

    @Implementation
    protected int _receiveMsgFromTty(byte[] buf, int unTimeout) {
        return line.read(buf, buf.length);
    }

    @Implementation
    protected int _clearRecvBuf() {
        return line.clear();
    }
}
