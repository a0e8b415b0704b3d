package com.brilavex.stubs;

import android.serialport.SerialPortSBK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the contact card reader's native driver (uart_ctl_sbk): a Robolectric shadow of
 * SerialPortSBK's natives over the SerialLine of the opened path. The second argument of a read
 * is a timeout, so a read takes at most the buffer's length.
 */
@Implements(SerialPortSBK.class)
public class ShadowSerialPortSBK {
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
    protected int _sendMsgToTty(byte[] buf) {
        line.send(buf);
        return buf.length;
    }

    @Implementation
    protected int _receiveMsgFromTty(byte[] buf, int unTimeout) {
        return line.read(buf, buf.length);
    }

    @Implementation
    protected int _clearRecvBuf(byte[] buf, int unTimeout) {
        return line.clear();
    }
}
