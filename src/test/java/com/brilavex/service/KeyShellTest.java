/*
 * Tests KeyShell over a temporary port with the pad's replies scripted. Every frame goes through
 * wire: 02, each byte as two characters, an XOR byte, then 03. request and reply build the inner
 * message, whose first byte counts the command or status byte plus the data. Tests compare written
 * frames, pass the pad's status through as the return value, and check which refused replies leave
 * which getLastError message. logs() lets tests check that key, data and PIN bytes appear in
 * neither the system log nor the SD-card log, in spaced hex or in wire characters.
 */
package com.brilavex.service;

import static com.brilavex.testing.Bytes.concat;
import static com.brilavex.testing.Bytes.hex;
import static com.brilavex.testing.Bytes.xor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.brilavex.stubs.SerialLine;
import com.brilavex.stubs.ShadowSerialPortMMJP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The PIN pad's jobs through KeyShell and SerialPortMMJP, with the pad's replies scripted. */
@RunWith(RobolectricTestRunner.class)
public class KeyShellTest {
    /**
     * Status byte of a successful reply; methods returning int pass it back unchanged.
     */
    private static final int OK = 0x04;
    private File port;
    private KeyShell pad;

    @Before
    public void open() throws Exception {
        port = File.createTempFile("ttyPIN", null);
        pad = new KeyShell();
        assertEquals(1, pad.OpenPort(port.getPath()));
    }

    @After
    public void close() {
        pad.ClosePort();
        port.delete();
    }

    private SerialLine script(byte[]... replies) {
        return SerialLine.script(port.getPath(), replies);
    }

    /** 02, each byte of raw and of its XOR as two characters (nibble + 0x30), 03. */
    private static byte[] wire(byte[] raw) {
        byte[] all = concat(raw, new byte[] {xor(raw, 0, raw.length)});
        byte[] w = new byte[all.length * 2 + 2];
        w[0] = 0x02;
        for (int i = 0; i < all.length; i++) {
            // Nibble + 0x30 maps 0 to 9 onto '0' to '9' and A to F onto ':' to '?', so A1 is sent
            // as 3A 31.
            w[1 + 2 * i] = (byte) (((all[i] >> 4) & 0x0F) + 0x30);
            w[2 + 2 * i] = (byte) ((all[i] & 0x0F) + 0x30);
        }
        w[w.length - 1] = 0x03;
        return w;
    }

    private static byte[] request(int cmd, String data) {
        byte[] d = hex(data);
        // The first byte is the data length + 1 for the command byte.
        return wire(concat(new byte[] {(byte) (d.length + 1), (byte) cmd}, d));
    }

    private static byte[] reply(int status, byte[] data) {
        return wire(concat(new byte[] {(byte) (data.length + 1), (byte) status}, data));
    }

    /** The system log and the SD-card log so far, in upper case. */
    private static String logs() throws Exception {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            all.append(item.msg).append('\n');
        // A missing log file is skipped rather than failing the test.
        File sd = new File(Environment.getExternalStorageDirectory(), "serialport_log.txt");
        if (sd.exists())
            all.append(new String(Files.readAllBytes(sd.toPath()), UTF_8));
        // Upper case, so the hex searches match whichever case the logs use.
        return all.toString().toUpperCase();
    }

    @Test
    public void hardwareVersionKeepsTheFirst16Of18Characters() {
        // The reply carries 18 characters; getHardwareVersion keeps the first 16.
        SerialLine line = script(reply(OK, "PP-V2.10-20261216".concat("X").getBytes()));
        assertEquals("PP-V2.10-2026121", pad.getHardwareVersion());
        assertArrayEquals(hex("02 30 31 33 30 33 31 03"), line.last());
    }

    @Test
    public void keyStateIsTrueOnlyWhenThePadEchoes31() {
        // TestKeyState sends 0x44 with data 31 and is true only for a reply of 31.
        SerialLine line = script(reply(OK, hex("31")), reply(OK, hex("30")));
        assertTrue(pad.TestKeyState());
        assertArrayEquals(request(0x44, "31"), line.last());
        assertFalse(pad.TestKeyState());
    }

    @Test
    public void serialNumbersAndRandom() {
        SerialLine line = script(reply(OK, "SN123456".getBytes()), reply(OK, new byte[0]),
                reply(OK, "KEYSN001extra".getBytes()), reply(OK, hex("0A1B2CFF")));
        assertEquals("SN123456", pad.GetSerialNum());
        assertArrayEquals(request(0x38, ""), line.last());
        assertEquals(OK, pad.SetSerialNum("ABCDEFGH".getBytes()));
        assertArrayEquals(request(0x38, "4142434445464748"), line.last());
        byte[] sn = new byte[8];
        assertEquals(OK, pad.GetSnInKey(sn));
        assertArrayEquals("KEYSN001".getBytes(), sn);
        // Each byte is formatted as two upper-case hex digits and a space, trailing space kept,
        // with FF read unsigned.
        assertEquals("0A 1B 2C FF ", pad.GetRandom((byte) 4));
        assertArrayEquals(request(0x39, "04"), line.last());
    }

    @Test
    public void refusalsBeforeAnythingIsSent() {
        // No replies are scripted; each refusal below must happen before anything is written.
        SerialLine line = script();
        assertEquals("", pad.GetRandom((byte) 0));
        assertEquals("", pad.GetRandom((byte) -3));
        assertEquals(-1, pad.DownloadMainkey((byte) 1, new byte[32], 12));
        assertEquals(-1, pad.DownloadWorkkey((byte) 1, (byte) 2, new byte[32], 32));
        assertTrue(line.sent().isEmpty());
    }

    @Test
    public void parametersKeysAndReset() throws Exception {
        byte[] key = hex("00112233445566778899AABBCCDDEEFF");
        SerialLine line = script(reply(OK, new byte[0]), reply(OK, new byte[0]), reply(0x15, new byte[0]),
                reply(OK, new byte[17]), reply(OK, new byte[10]), reply(OK, new byte[0]));
        assertEquals(OK, pad.SetBasePara((byte) 0x12));
        assertArrayEquals(request(0x45, "12"), line.last());
        assertEquals(OK, pad.SetAlgorithm((byte) 1, (byte) 0x20));
        assertArrayEquals(request(0x46, "0120"), line.last());
        // Status 0x15 from the pad is returned as is.
        assertEquals(0x15, pad.ActiveWorkKey((byte) 2, (byte) 3));
        assertArrayEquals(request(0x43, "0203"), line.last());
        assertEquals(OK, pad.DownloadMainkey((byte) 1, key, 16));
        assertArrayEquals(request(0x32, "01 00112233445566778899AABBCCDDEEFF"), line.last());
        assertEquals(OK, pad.DownloadWorkkey((byte) 1, (byte) 2, key, 8));
        // With length 8, only the first 8 of the 16 key bytes follow the two key numbers.
        assertArrayEquals(request(0x33, "0102 0011223344556677"), line.last());
        assertEquals(OK, pad.ResetAndSelfCheck(true));
        assertArrayEquals(request(0x31, "38"), line.last());
        // 30 30 31 31 32 32 33 33 is the wire form of key bytes 00 11 22 33.
        assertFalse(logs().contains("00 11 22 33 44 55 66 77"));
        assertFalse(logs().contains("30 30 31 31 32 32 33 33"));
    }

    @Test
    public void encryptDecryptAndMacWriteEightBytesBack() {
        SerialLine line = script(reply(OK, hex("1111111111111111")), reply(OK, hex("2222222222222222")),
                reply(OK, hex("3333333333333333")));
        byte[] block = hex("0102030405060708");
        // The eight reply bytes overwrite the block in place.
        assertEquals(OK, pad.DataEncrypt(block));
        assertArrayEquals(request(0x36, "0102030405060708"), line.last());
        assertArrayEquals(hex("1111111111111111"), block);
        assertEquals(OK, pad.DataDecrypt(block));
        assertArrayEquals(request(0x37, "1111111111111111"), line.last());
        assertArrayEquals(hex("2222222222222222"), block);
        byte[] mac = hex("AABBCCDDEEFF00112233");
        assertEquals(OK, pad.MacCalculation(mac, (byte) 10));
        assertArrayEquals(request(0x41, "AABBCCDDEEFF00112233"), line.last());
        // Only the first eight of the ten bytes are overwritten; 22 33 remain.
        assertArrayEquals(hex("3333333333333333 2233"), mac);
    }

    @Test
    public void pinEntry() throws Exception {
        SerialLine line = script(reply(OK, new byte[0]), reply(OK, new byte[0]), reply(OK, new byte[0]),
                reply(OK, hex("A1A2A3A4A5A6A7A8 0000000000")));
        assertEquals(OK, pad.SetCardNo("622848001234".getBytes()));
        // The card number is sent as its ASCII characters under command 0x34, as is the
        // transaction code; GetPinBlock sends 0x34 with no data.
        assertArrayEquals(request(0x34, "363232383438303031323334"), line.last());
        assertEquals(OK, pad.SetTransCode("0000012345".getBytes()));
        assertArrayEquals(request(0x34, "30303030303132333435"), line.last());
        assertEquals(OK, pad.StartPinInput((byte) 6, (byte) 1, (byte) 0, (byte) 0, (byte) 30));
        // The five parameters are sent in call order; 30 becomes 1E.
        assertArrayEquals(request(0x35, "060100001E"), line.last());
        byte[] pinBlock = new byte[8];
        assertEquals(OK, pad.GetPinBlock(pinBlock));
        assertArrayEquals(request(0x34, ""), line.last());
        // The PIN block is the first eight reply bytes; the five trailing zeros are ignored.
        assertArrayEquals(hex("A1A2A3A4A5A6A7A8"), pinBlock);
        assertFalse(logs().contains("A1 A2 A3 A4"));
        // 3A 31 3A 32 3A 33 is the wire form of A1 A2 A3.
        assertFalse(logs().contains("3A 31 3A 32 3A 33"));
    }

    @Test
    public void repliesWithABadStartByteXorOrLengthAreRefused() {
        byte[] badStart = reply(OK, new byte[0]);
        // The start byte must be 02.
        badStart[0] = 0x05;
        byte[] badXor = reply(OK, hex("1111111111111111"));
        // The second-to-last byte is the low character of the XOR byte.
        badXor[badXor.length - 2] ^= 1;
        // A 24-byte frame is cut to 20, losing its end before the 03.
        byte[] cut = Arrays.copyOf(reply(OK, hex("1111111111111111")), 20);
        script(badStart, badXor, cut);
        assertEquals(-1, pad.SetBasePara((byte) 1));
        // Each refused reply returns -1 and sets a message naming the check that failed.
        assertEquals("协议头错误", pad.getLastError());
        byte[] block = new byte[8];
        assertEquals(-1, pad.DataEncrypt(block));
        assertEquals("数据校验位错误", pad.getLastError());
        assertEquals(-1, pad.DataEncrypt(block));
        assertEquals("数据长度错误", pad.getLastError());
    }

    @Test
    public void errorPathsAndTheLastError() {
        script(new byte[0]);
        // Before any exchange, getLastError holds a default message.
        assertEquals("未知错误", pad.getLastError());
        assertEquals(-1, pad.SetBasePara((byte) 1));
        assertEquals("未收到串口数据", pad.getLastError());
        // Once closed, commands return -1 and GetSerialNum returns an empty string, without using
        // the line.
        assertEquals(1, pad.ClosePort());
        assertFalse(ShadowSerialPortMMJP.open);
        assertEquals(-1, pad.SetBasePara((byte) 1));
        assertEquals("", pad.GetSerialNum());
        assertEquals("串口已经关闭", pad.getLastError());
        assertEquals(-2, new KeyShell().OpenPort(port.getPath() + ".missing"));
    }
}
