package com.brilavex.stubs;

import android.serialport.SerialPortMMJP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the PIN pad's native driver (uart_ctl_mmjp): a Robolectric shadow of SerialPortMMJP's natives
 * over the SerialLine of the opened path. The second argument of a read is a timeout, so a read
 * takes at most the buffer's length. Power calls and closing succeed; it keeps whether the port
 * is open, as the last open or close left it.
 */
@Implements(SerialPortMMJP.class)
public class ShadowSerialPortMMJP {
    public static boolean open;
    private SerialLine line;

    @Implementation
    protected int _openTty(String strUartCom, int baudRate) {
        line = SerialLine.at(strUartCom);
        open = true;
        return 0;
    }

    @Implementation
    protected static int _closeTty() {
        open = false;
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
