/*
 * Tests ReadCardShell against scripted replies from the ID-card reader on a temporary port.
 * Replies are built by reply: AA AA AA 96, address 69, a two-byte length, three status bytes, data
 * and an XOR checksum. Each test scripts a sequence, calls the reader and checks the written
 * requests, boolean results, returned maps and getLastError. Card reads run search, select and
 * read in that order, each consuming one reply. The picture tests check, through ShadowWlt, what
 * GetPic and GetPicByBuff pass to the decoder.
 */
package com.brilavex.service;

import static com.brilavex.testing.Bytes.concat;
import static com.brilavex.testing.Bytes.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilavex.stubs.SerialLine;
import com.brilavex.stubs.ShadowWlt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The ID-card reader's jobs through ReadCardShell and SerialPortEDZ, with replies scripted. */
@RunWith(RobolectricTestRunner.class)
public class ReadCardShellTest {
    /**
     * An empty reply stands for the reader staying silent.
     */
    private static final byte[] NONE = new byte[0];
    private File port;
    private ReadCardShell reader;

    @Before
    public void open() throws Exception {
        port = File.createTempFile("ttyID", null);
        reader = new ReadCardShell();
        // DevOn returns 1 on success; DevClose returns 0 and a missing path gives -2.
        assertEquals(1, reader.DevOn(port.getPath()));
    }

    @After
    public void close() {
        reader.DevClose();
        port.delete();
    }

    private SerialLine script(byte[]... replies) {
        return SerialLine.script(port.getPath(), replies);
    }

    /** AA AA AA 96, address 69, length, status 00 00 st, data, XOR of bytes 5 on. */
    private static byte[] reply(int status, byte[] data) {
        // Overhead is 11 bytes. The length field counts data + 4 (three status bytes and the
        // checksum), and the XOR runs from the length field on, leaving out the address byte. For
        // example, reply(0x9F, 4 zero bytes) has length 0008 and checksum 08 ^ 9F = 0x97.
        byte[] f = new byte[11 + data.length];
        System.arraycopy(hex("AAAAAA9669"), 0, f, 0, 5);
        f[5] = (byte) ((data.length + 4) >> 8);
        f[6] = (byte) (data.length + 4);
        f[9] = (byte) status;
        System.arraycopy(data, 0, f, 10, data.length);
        for (int i = 5; i < f.length - 1; i++)
            f[f.length - 1] ^= f[i];
        return f;
    }

    private static byte[] filled(int n, int value) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /** A card reply: the lengths, then text, photo and the rest, each filled with its own value. */
    private static byte[] card(int lengths, int... parts) {
        // Starts with `lengths` zero bytes, then appends each (count, fill) pair; card(4, 256,
        // 0x54, 1024, 0x57) is 4 zeros, 256 bytes of 0x54 and 1024 of 0x57.
        byte[] d = new byte[lengths];
        for (int i = 0; i < parts.length; i += 2)
            d = concat(d, filled(parts[i], parts[i + 1]));
        return d;
    }

    @Test
    public void requestFramesAndClosedPort() {
        SerialLine line = script(reply(0x9F, new byte[4]), reply(0x90, hex("313233")));
        assertTrue(reader.searchCard());
        assertArrayEquals(hex("AAAAAA96 69 0003 2001 22"), line.last());
        assertEquals("123", reader.getHardwareVersion().trim());
        assertArrayEquals(hex("AAAAAA96 0A 0003 FF20 DC"), line.last());
        assertEquals(0, reader.DevClose());
        // After DevClose, calls fail with the closed-port message.
        assertFalse(reader.searchCard());
        assertEquals("串口已经关闭", reader.getLastError());
        assertEquals(-2, new ReadCardShell().DevOn(port.getPath() + ".missing"));
    }

    @Test
    public void replyChecksAndTheLastError() {
        byte[] header = reply(0x9F, new byte[4]);
        // Byte 3 of the header is changed, then the length field is set to 9, then index 14, the
        // checksum byte, is flipped; silence comes last, matching the order of errors below.
        header[3] = (byte) 0x95;
        byte[] length = reply(0x9F, new byte[4]);
        length[6] = 9;
        byte[] parity = reply(0x9F, new byte[4]);
        parity[14] ^= 1;
        script(header, length, parity, NONE);
        String[] errors = {"协议头错误", "数据长度错误", "数据校验位错误", "未收到串口数据"};
        for (String error : errors) {
            assertFalse(reader.searchCard());
            assertEquals(error, reader.getLastError());
        }
    }

    @Test
    public void searchAndFindNeedStatus9FAndSelectNeeds90() {
        byte[] found = reply(0x9F, new byte[4]);
        byte[] ok = reply(0x90, new byte[8]);
        // Search and find need status 9F and fail on 80; select needs 90 and fails on the final 9F
        // reply.
        SerialLine line = script(found, reply(0x80, new byte[4]), found, ok, ok, found);
        assertTrue(reader.searchCard());
        assertFalse(reader.searchCard());
        assertTrue(reader.IsFindId2());
        assertFalse(reader.IsFindId2());
        assertTrue(reader.selectCard());
        // 00 ^ 03 ^ 20 ^ 02 = 0x21.
        assertArrayEquals(hex("AAAAAA96 69 0003 2002 21"), line.last());
        assertFalse(reader.selectCard());
    }

    @Test
    public void samIdAfterSixIgnoredVersionRequests() {
        // 87D61200 read little-endian is 1234567 and 39300000 is 12345; they appear as 8 and 10
        // digits in the SAM id.
        byte[] sam = hex("0102 0304 87D61200 39300000 FFFFFFFF");
        // Six version requests are expected whether or not they are answered, then the SAM request
        // with checksum 03 ^ 12 ^ FF = 0xEE.
        SerialLine line = script(reply(0x90, hex("313233")), NONE, NONE, NONE, NONE, NONE, reply(0x90, sam));
        assertEquals("01234567-0000012345", reader.getSAMID());
        List<byte[]> sent = line.sent();
        assertEquals(7, sent.size());
        for (int i = 0; i < 6; i++)
            assertArrayEquals(hex("AAAAAA96 0A 0003 FF20 DC"), sent.get(i));
        assertArrayEquals(hex("AAAAAA96 69 0003 12FF EE"), sent.get(6));
        assertEquals(1234567, reader.gRq);
        assertEquals(12345, reader.gBh);
    }

    @Test
    public void readCardGivesTextAndPhotoWithoutBitmap() {
        // Search, select and read consume one reply each; the fourth reply, 80, makes the second
        // ReadCard return null at the search step.
        script(reply(0x9F, new byte[4]), reply(0x90, new byte[8]),
                reply(0x90, card(4, 256, 0x54, 1024, 0x57)), reply(0x80, new byte[4]));
        HashMap<String, Object> data = reader.ReadCard();
        assertArrayEquals(filled(256, 0x54), (byte[]) data.get("txt"));
        assertArrayEquals(filled(1024, 0x57), (byte[]) data.get("wlt"));
        assertFalse(data.containsKey("bmpData"));
        // ReadCard gives the decoder a licence file named Termb.Lic.
        assertEquals("Termb.Lic", new File(ShadowWlt.lastArgs.get(1)).getName());
        assertNull(reader.ReadCard());
    }

    @Test
    public void readCardWithFingerprints() {
        SerialLine line = script(reply(0x9F, new byte[4]), reply(0x90, new byte[8]),
                reply(0x90, card(6, 256, 0x54, 1024, 0x57, 1024, 0x46)));
        // An argument of 0 returns null without writing anything.
        assertNull(reader.ReadCardWithFp(0));
        assertTrue(line.sent().isEmpty());
        HashMap<String, Object> data = reader.ReadCardWithFp(1);
        assertArrayEquals(filled(256, 0x54), (byte[]) data.get("txt"));
        assertArrayEquals(filled(1024, 0x57), (byte[]) data.get("wlt"));
        assertArrayEquals(filled(1024, 0x46), (byte[]) data.get("fingerData"));
        // Read request with checksum 00 ^ 03 ^ 30 ^ 10 = 0x23.
        assertArrayEquals(hex("AAAAAA96 69 0003 3010 23"), line.last());
    }

    @Test
    public void picturesReachTheDecoderWithCodeAndLicenceAndAreRefused() throws Exception {
        reader.gRq = 0;
        reader.gBh = 0;
        // The decoder's refusal code is returned unchanged; lastArgs[0] is the code as hex and
        // lastArgs[1] is the licence directory plus Termb.Lic.
        assertEquals(ShadowWlt.LICENCE_REFUSED, reader.GetPicByBuff(new byte[1024], "/lic/", new byte[38862]));
        byte[] code0 = hex(ShadowWlt.lastArgs.get(0));
        assertEquals("/lic/Termb.Lic", ShadowWlt.lastArgs.get(1));

        reader.gRq = 0x11223344L;
        reader.gBh = 0x55667788L;
        assertEquals(ShadowWlt.LICENCE_REFUSED, reader.GetPic("/wlt/", "/lic/"));
        // GetPic passes the photo path (directory plus zp.wlt), the code, then the licence path.
        assertEquals(Arrays.asList("/wlt/zp.wlt", ShadowWlt.lastArgs.get(1), "/lic/Termb.Lic"), ShadowWlt.lastArgs);
        byte[] code1 = hex(ShadowWlt.lastArgs.get(1));
        // The code is the SAM id (gRq, gBh little-endian) under a mask of the time: the same mask
        // in both calls leaves the id itself between the two codes.
        byte[] sid = hex("44332211 88776655");
        for (int i = 0; i < 8; i++) {
            if (i != 3)
                assertEquals(sid[i], (byte) (code0[i] ^ code1[i]));
        }
        // Byte 3 is checked by subtraction instead of XOR: 0x11 is sid[3], so that byte adds the
        // id byte to the mask.
        assertEquals(0x11, (byte) (code1[3] - code0[3]));
    }
}
