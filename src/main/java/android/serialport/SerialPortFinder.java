package android.serialport;

/**
 * Lists the serial devices of the terminal. Application only keeps one; nothing calls a member
 * of it yet.
 */
public class SerialPortFinder {
}
