/*
 * Tests the fingerprint module's commands through ComShell, using a temporary file as the port and
 * SerialLine to script replies and record what was written. Each test builds the packets it
 * expects with packet and compares them with line.last() or line.sent(). Each write takes the next
 * scripted reply in turn, and an empty reply stands for silence. A command's return value is
 * expected to be the module's confirmation code, or -1 when no valid reply comes. ComInit must
 * succeed before each test and Destroy runs after it; ShadowSerialPortZW records power changes.
 */
package com.brilavex.serialport.sample;

import static com.brilavex.testing.Bytes.concat;
import static com.brilavex.testing.Bytes.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilavex.stubs.SerialLine;
import com.brilavex.stubs.ShadowSerialPortZW;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The fingerprint module's jobs through ComShell, ApplicationZW, CommunicationZW and SerialPortZW,
 * with the module's replies scripted on the line.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private File port;
    private ComShell fp;

    @Before
    public void open() throws Exception {
        port = File.createTempFile("ttyFP", null);
        fp = new ComShell(RuntimeEnvironment.getApplication());
        fp.setFingerComPath(port.getPath());
        fp.setFingerComBaud(57600);
        assertEquals(0, fp.ComInit());
    }

    @After
    public void close() throws Exception {
        fp.Destroy();
        port.delete();
    }

    private SerialLine script(byte[]... replies) {
        // Replies are handed back in the order given, one per write; one reply may hold several
        // packets.
        return SerialLine.script(port.getPath(), replies);
    }

    /** A packet: EF 01 FF FF FF FF, flag, length (body + 2), body, the unsigned two-byte sum. */
    private static byte[] packet(int flag, byte[] body) {
        // The length counts the body plus the two sum bytes. The sum covers the flag, both length
        // bytes and the unsigned body, but not the six header bytes, and is sent high byte first,
        // cut to 16 bits. For example, command("01") has length 3, sum 01 + 00 + 03 + 01 = 5,
        // giving EF01FFFFFFFF 01 0003 01 0005.
        int len = body.length + 2;
        int sum = flag + (len >> 8) + (len & 0xFF);
        for (byte b : body)
            sum += b & 0xFF;
        return concat(hex("EF01FFFFFFFF"), new byte[] {(byte) flag, (byte) (len >> 8), (byte) len}, body,
                new byte[] {(byte) (sum >> 8), (byte) sum});
    }

    private static byte[] command(String cmdAndParams) {
        // Flag 01 marks a command and 07 an acknowledgement; data packets use 02 for more to come
        // and 08 for the last one.
        return packet(0x01, hex(cmdAndParams));
    }

    private static byte[] ack(String codeAndData) {
        return packet(0x07, hex(codeAndData));
    }

    private static byte[] data(int flag, int fill) {
        byte[] body = new byte[128];
        Arrays.fill(body, (byte) fill);
        return packet(flag, body);
    }

    @Test
    public void power() {
        // setPowerModel returns 1 either way; the shadow flag shows the power state that was set.
        assertEquals(1, fp.setPowerModel(false));
        assertFalse(ShadowSerialPortZW.powered);
        assertEquals(1, fp.setPowerModel(true));
        assertTrue(ShadowSerialPortZW.powered);
    }

    @Test
    public void comInitOnAMissingPath() {
        ComShell missing = new ComShell(RuntimeEnvironment.getApplication());
        missing.setFingerComPath(port.getPath() + ".missing");
        missing.setFingerComBaud(57600);
        assertEquals(-2, missing.ComInit());
    }

    @Test
    public void captureAndFeatures() {
        // Five replies for five calls; the final empty one makes the second EMRegModel return -1.
        SerialLine line = script(ack("00"), ack("02"), ack("00"), ack("00"), new byte[0]);
        assertEquals(0, fp.EMGetImage());
        assertArrayEquals(command("01"), line.last());
        // Confirmation code 02 is passed back as the return value.
        assertEquals(2, fp.EMGetImage());
        assertEquals(0, fp.EMGenChar((byte) 1));
        assertArrayEquals(command("02 01"), line.last());
        assertEquals(0, fp.EMRegModel());
        assertArrayEquals(command("05"), line.last());
        assertEquals(-1, fp.EMRegModel());
    }

    @Test
    public void templateLibrary() {
        // Code 00 with 00C8 yields 200 templates. Code 01 gives -1 and its data 0005 is ignored,
        // and silence also gives -1.
        SerialLine line = script(ack("00"), ack("00"), ack("01"), ack("00"), ack("00 00C8"),
                ack("01 0005"), new byte[0]);
        assertEquals(0, fp.EMStoreTemplate((byte) 2, 0x0102));
        // The page id 0x0102 follows the buffer id, high byte first.
        assertArrayEquals(command("06 02 0102"), line.last());
        assertEquals(0, fp.EMLoadTemplate((byte) 1, 0x0203));
        assertArrayEquals(command("07 01 0203"), line.last());
        assertEquals(1, fp.EMDeleteTemplate(0x0105, 200));
        assertArrayEquals(command("0C 0105 00C8"), line.last());
        assertEquals(0, fp.EMEmpty());
        assertArrayEquals(command("0D"), line.last());
        assertEquals(200, fp.EMValidTemplateNum());
        assertArrayEquals(command("1D"), line.last());
        assertEquals(-1, fp.EMValidTemplateNum());
        assertEquals(-1, fp.EMValidTemplateNum());
    }

    @Test
    public void matchAndSearchOverTheWholeLibrary() {
        // EMSearch sends buffer 01, start 0000 and count 03E8 = 1000.
        SerialLine line = script(ack("00 0050"), ack("00 0007 0064"), ack("09 0000 0000"));
        byte[] recv = new byte[16];
        assertEquals(0, fp.EMMatch(14, recv));
        assertArrayEquals(command("03"), line.last());
        assertEquals(0, fp.EMSearch((byte) 1, 16, recv, 0, 1000));
        assertArrayEquals(command("04 01 0000 03E8"), line.last());
        // recv holds the whole ack packet: 6 header bytes, flag at 6, length at 7 to 8 and code at
        // 9, so the page id 0007 sits at 10 to 11.
        assertEquals(7, recv[11]);
        assertEquals(9, fp.EMSearch((byte) 1, 16, recv, 0, 1000));
    }

    @Test
    public void uploadsLandInDataPackets() {
        // One reply carries the ack and three data packets. Their bodies land at offsets 0, 128
        // and 256, and the flag-08 packet ends the upload, leaving offset 384 zero.
        byte[] ok = concat(ack("00"), data(0x02, 0x11), data(0x02, 0x22), data(0x08, 0x33));
        SerialLine line = script(ok, ok);
        byte[] template = new byte[4 * 128];
        assertEquals(0, fp.EMUpTemplate((byte) 1, 12, template));
        assertArrayEquals(command("08 01"), line.last());
        assertEquals(0x11, template[0]);
        assertEquals(0x22, template[128]);
        assertEquals(0x33, template[383]);
        assertEquals(0, template[384]);
        byte[] image = new byte[4 * 128];
        assertEquals(0, fp.EMUpImag(12, image));
        assertArrayEquals(command("0A"), line.last());
        // The image upload fills its buffer the same way; 0x33 at offset 256 comes from the third
        // packet.
        assertEquals(0x33, image[256]);
    }

    @Test
    public void uploadRefusals() {
        byte[] shortPacket = Arrays.copyOf(data(0x08, 1), 100);
        byte[] wrongFlag = data(0x07, 1);
        // An error ack 0F is returned as is. A cut last packet gives -1, and so does a data packet
        // followed by one flagged 07.
        script(ack("0F"), concat(ack("00"), shortPacket), concat(ack("00"), data(0x02, 1), wrongFlag));
        byte[] buf = new byte[4 * 128];
        assertEquals(0x0F, fp.EMUpTemplate((byte) 1, 12, buf));
        assertEquals(-1, fp.EMUpTemplate((byte) 1, 12, buf));
        assertEquals(-1, fp.EMUpImag(12, buf));
    }

    @Test
    public void downloadInFourPackets() {
        byte[] template = new byte[512];
        // Each 128-byte chunk gets its own fill, F0 to F3, matching data(flag, fill).
        for (int i = 0; i < 512; i++)
            template[i] = (byte) (i / 128 + 0xF0);
        byte[] none = new byte[0];
        // The four empty replies pair with the four data packets; the next command then meets ack
        // 0E.
        SerialLine line = script(ack("00"), none, none, none, none, ack("0E"));
        assertEquals(0, fp.EMDownTemplate((byte) 2, 512, template));
        List<byte[]> sent = line.sent();
        assertEquals(5, sent.size());
        assertArrayEquals(command("09 02"), sent.get(0));
        assertArrayEquals(data(0x02, 0xF0), sent.get(1));
        assertArrayEquals(data(0x02, 0xF1), sent.get(2));
        assertArrayEquals(data(0x02, 0xF2), sent.get(3));
        assertArrayEquals(data(0x08, 0xF3), sent.get(4));
        // Ack 0E is returned and only the command packet is written, making six in all.
        assertEquals(0x0E, fp.EMDownTemplate((byte) 2, 512, template));
        assertEquals(6, line.sent().size());
    }

    @Test
    public void aLastDataPacketSentAloneCarriesTheSum() throws Exception {
        SerialLine line = script(ack("00"));
        // Builds the lower layers directly; openCom returns 0 on success.
        CommunicationZW zw = new CommunicationZW(new ApplicationZW(2, port.getPath(), 57600));
        assertEquals(0, zw.openCom());
        byte[] body = hex("FF 80 01");
        // Body bytes above 0x7F check the unsigned sum: 08 + 00 + 05 + FF + 80 + 01 = 0x018D.
        assertEquals(0, zw.sendFpDataEnd(3, body, 12, new byte[12]));
        assertArrayEquals(packet(0x08, body), line.last());
    }

    @Test
    public void randomParametersRegisterVersionAndBmpHead() {
        // The second reply has code 00 followed by 16 zero bytes for EMReadSysPara.
        SerialLine line = script(ack("00 A1B2C3D4"), ack("00" + "00".repeat(16)), ack("00"));
        byte[] recv = new byte[16];
        assertEquals(0, fp.EMGetRandomCode(16, recv));
        assertArrayEquals(command("14"), line.last());
        // The random bytes follow the confirmation code, at recv[10] to recv[13].
        assertArrayEquals(hex("A1B2C3D4"), Arrays.copyOfRange(recv, 10, 14));
        assertEquals(0, fp.EMReadSysPara());
        assertArrayEquals(command("0F"), line.last());
        assertEquals(0, fp.EMSetReg((byte) 4, (byte) 0x80));
        assertArrayEquals(command("0E 04 80"), line.last());
        assertEquals("1.0", fp.getVersion());

        byte[] head = fp.MakeBmpHead();
        // 54 header bytes plus 256 palette entries of 4 bytes each gives 1078.
        assertEquals(54 + 1024, head.length);
        assertArrayEquals("BM".getBytes(), Arrays.copyOf(head, 2));
        // Palette entry i is (i, i, i, 0); entry 200 starts at 54 + 800.
        assertArrayEquals(new byte[] {(byte) 200, (byte) 200, (byte) 200, 0},
                Arrays.copyOfRange(head, 54 + 4 * 200, 54 + 4 * 201));
    }
}
