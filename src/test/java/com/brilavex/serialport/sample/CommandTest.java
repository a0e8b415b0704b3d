/*
 * Checks the byte frames Command builds, and which replies its parsers accept or refuse, against
 * frames assembled by hand. Every frame starts with HEAD, then a two-byte length, the command or
 * status bytes, any payload and a trailing XOR checksum. framed fills that checksum in the same
 * way the parsers check it. The parsers are expected to return an empty array, not throw, when the
 * checksum, a header byte, the length field or the frame size is off.
 */
package com.brilavex.serialport.sample;

import static com.brilavex.testing.Bytes.concat;
import static com.brilavex.testing.Bytes.hex;
import static com.brilavex.testing.Bytes.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** The frames Command builds and the replies it accepts and refuses. */
public class CommandTest {
    /**
     * Prefix shared by every frame built or parsed in these tests; checksums start right after it.
     */
    private static final byte[] HEAD = hex("AAAAAAAA9AA9");

    /** A frame with its last byte set to the XOR of bytes 6 to the one before it. */
    private static byte[] framed(byte[] f) {
        f[f.length - 1] = xor(f, 6, f.length - 1);
        return f;
    }

    /**
     * Counts up from start and wraps through the byte cast, so filled(36, 0x80) gives 0x80 to 0xA3
     * and a shifted or cut copy fails the comparison.
     */
    private static byte[] filled(int n, int start) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (start + i);
        return b;
    }

    @Test
    public void fixedCommandsCarryTheirChecksum() {
        // Worked checksum: 00 ^ 03 ^ 00 ^ 15 = 0x16; likewise 00 ^ 03 ^ 01 ^ 30 = 0x32 on the next
        // line.
        assertArrayEquals(hex("AAAAAAAA9AA9 0003 0015 16"), Command.GetPNoCommand());
        assertArrayEquals(hex("AAAAAAAA9AA9 0003 0130 32"), Command.GetStartSynchronizedCommand());
        assertArrayEquals(hex("AAAAAAAA9AA9 0003 0131 33"), Command.GetEndSynchronizedCommand());
        // Response frames are ten bytes with no checksum byte; true and false differ in both bytes
        // after the length.
        assertArrayEquals(hex("AAAAAAAA9AA9 0002 0002"), Command.GetResponseCommand(true));
        assertArrayEquals(hex("AAAAAAAA9AA9 0002 0103"), Command.GetResponseCommand(false));
    }

    @Test
    public void mAndHCommandsWrap36Bytes() {
        byte[] m = filled(36, 0x80);
        byte[] cmd = Command.GetMCommand(m);
        // 47 = 6 head + 2 length + 2 command + 36 payload + 1 checksum, and the length field
        // 0x0027 = 39 counts command, payload and checksum.
        assertEquals(47, cmd.length);
        assertArrayEquals(framed(concat(HEAD, hex("0027 0106"), m, new byte[1])), cmd);
        assertArrayEquals(framed(concat(HEAD, hex("0027 0108"), m, new byte[1])), Command.GetHCommand(m));
        // A payload of any size other than 36, shorter or longer, yields an empty array.
        assertEquals(0, Command.GetMCommand(new byte[35]).length);
        assertEquals(0, Command.GetHCommand(new byte[37]).length);
    }

    @Test
    public void pnoReplyGivesIts32BytesOnlyWhenWhole() {
        byte[] pno = filled(32, 1);
        // Length 0x22 = 34 counts one status byte, 32 data bytes and the checksum.
        byte[] reply = framed(concat(HEAD, hex("0022 00"), pno, new byte[1]));
        assertArrayEquals(pno, Command.ReturnPNOValue(reply));
        // Index 20 lies in the data, so only the XOR breaks.
        reply[20] ^= 1;
        assertEquals(0, Command.ReturnPNOValue(reply).length);
        // The status byte is 01 with a valid checksum, so refusal here comes from the status check
        // alone.
        byte[] wrongHead = framed(concat(HEAD, hex("0022 01"), pno, new byte[1]));
        assertEquals(0, Command.ReturnPNOValue(wrongHead).length);
    }

    @Test
    public void iReplyGivesIts36BytesOnlyWhenWhole() {
        byte[] i = filled(36, 0xF0);
        byte[] reply = framed(concat(HEAD, hex("0027 0107"), i, new byte[1]));
        assertArrayEquals(i, Command.GetIValue(reply));
        // Index 46 is the checksum byte itself (6 + 2 + 2 + 36).
        reply[46] ^= 1;
        assertEquals(0, Command.GetIValue(reply).length);
        // framed restores a valid checksum, then the copy drops it, so only the 46-byte size
        // causes the refusal.
        assertEquals(0, Command.GetIValue(Arrays.copyOf(framed(reply), 46)).length);
    }

    @Test
    public void dReplyGives1280BytesOnlyWithLength1283AndZeroXor() {
        byte[] d = filled(1280, 7);
        // 0x0503 = 1283 = 2 status + 1280 data + 1 checksum, giving 1291 bytes in all.
        byte[] reply = framed(concat(HEAD, hex("0503 0000"), d, new byte[1]));
        assertEquals(1291, reply.length);
        assertArrayEquals(d, Command.GetDValue(reply));
        reply[100] ^= 1;
        assertEquals(0, Command.GetDValue(reply).length);
        // The length field still says 0503 and the XOR is valid, but one data byte is missing.
        byte[] shortFrame = framed(concat(HEAD, hex("0503 0000"), filled(1279, 7), new byte[1]));
        assertEquals(0, Command.GetDValue(shortFrame).length);
        // Full data and a valid XOR, yet the field 0502 alone is refused.
        byte[] otherLength = framed(concat(HEAD, hex("0502 0000"), d, new byte[1]));
        assertEquals(0, Command.GetDValue(otherLength).length);
    }

    @Test
    public void sendResultAndFindCardRepliesAreRecognised() {
        // ValidateSendResult accepts what GetResponseCommand(true) builds, so the two must stay in
        // step.
        assertTrue(Command.ValidateSendResult(Command.GetResponseCommand(true)));
        assertFalse(Command.ValidateSendResult(Command.GetResponseCommand(false)));
        // 00 ^ 03 ^ 01 ^ 0C = 0x0E; the next lines change the checksum, then the command byte with
        // the checksum unchanged.
        assertTrue(Command.ValidFindCardCommand(hex("AAAAAAAA9AA9 0003 010C 0E")));
        assertFalse(Command.ValidFindCardCommand(hex("AAAAAAAA9AA9 0003 010C 0F")));
        assertFalse(Command.ValidFindCardCommand(hex("AAAAAAAA9AA9 0003 010D 0E")));
    }
}
