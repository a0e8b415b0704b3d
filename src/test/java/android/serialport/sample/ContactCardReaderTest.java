/*
 * Checks the contact card reader's jobs by running every test twice, once on ComShell and once on
 * SbkShell, both built by reflection from the same context, port path and baud. Before each test a
 * temporary file gives the port path, SerialLine.script queues the reader's replies for that path,
 * and Init must succeed; after it Destroy runs and the file is removed. Each job's sent frame is
 * compared with line.last(), and its result is checked against replies that differ in status byte
 * and length.
 */
package android.serialport.sample;

import static com.brilavex.testing.Bytes.concat;
import static com.brilavex.testing.Bytes.hex;
import static com.brilavex.testing.Bytes.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilavex.stubs.SerialLine;
import com.brilavex.testing.Calls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

/**
 * The contact card reader's jobs, run through ComShell (Application, Communication) and through
 * SbkShell (ApplicationSBK, CommunicationSBK), with the reader's replies scripted on the line.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ContactCardReaderTest {
    /**
     * Passed to each card job, which sends it as the first payload byte.
     */
    private static final byte KZH = 0x0C;

    @Parameters(name = "{0}")
    public static List<Object[]> shells() {
        return Arrays.asList(new Object[][] {{"ComShell"}, {"SbkShell"}});
    }

    private final String shellName;
    private File port;
    private Object shell;

    public ContactCardReaderTest(String shellName) {
        this.shellName = shellName;
    }

    @Before
    public void open() throws Exception {
        port = File.createTempFile("ttySBK", null);
        shell = newShell(port.getPath());
        assertEquals(globalEnum.INITIAL_SUCCESS, call("Init"));
    }

    @After
    public void close() throws Exception {
        call("Destroy");
        port.delete();
    }

    /**
     * Both shells need a (Context, String, int) constructor; 115200 is passed as the baud.
     */
    private Object newShell(String path) throws Exception {
        return Class.forName("android.serialport.sample." + shellName)
                .getConstructor(Context.class, String.class, int.class)
                .newInstance(RuntimeEnvironment.getApplication(), path, 115200);
    }

    private Object call(String name, Object... args) throws Exception {
        return Calls.call(shell, name, args);
    }

    private int result(String name, Object... args) throws Exception {
        return (Integer) call(name, args);
    }

    private SerialLine script(byte[]... replies) {
        return SerialLine.script(port.getPath(), replies);
    }

    /** A reply of n bytes with 00 00 before the status byte 14, and code in byte 15. */
    private static byte[] reply(int n, int status, int code) {
        // Bytes 0 and 1 hold 73 64 and bytes 2 to 13 stay zero, so only the status, the code and
        // the length vary between replies.
        byte[] r = new byte[n];
        r[0] = 0x73;
        r[1] = 0x64;
        r[14] = (byte) status;
        if (n > 15)
            r[15] = (byte) code;
        return r;
    }

    /** The frame the reader expects: header, length 6+n, type, command, 01 00, payload, XOR. */
    private static byte[] frame(int type, int command, byte[] payload) {
        // The length counts type, command, the 01 00 pair and payload; for the 5-byte payload of
        // ConnectAndTest it is 11, and the frame is 18 bytes: 5 header, 2 length, 1 type, 2
        // command, 2 fixed, 5 payload and 1 check.
        int len = 6 + payload.length;
        byte[] f = concat(hex("7364736573"), new byte[] {(byte) (len >> 8), (byte) len, (byte) type,
                (byte) (command >> 8), (byte) command, 1, 0}, payload, new byte[1]);
        // The check byte is an XOR from index 7, the type byte, up to itself, so the header and
        // length bytes are left out.
        f[f.length - 1] = xor(f, 7, f.length - 1);
        return f;
    }

    @Test
    public void aPortThatCannotBeOpenedFailsTheConstructor() {
        // Reflection wraps what the constructor throws, so its cause is what is checked; the path
        // names a file that does not exist.
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> newShell(port.getPath() + ".missing"));
        assertTrue(e.getCause() instanceof SecurityException);
    }

    @Test
    public void connectAndTestSendsExactlyTheFrameAndReadsStatus90() throws Exception {
        byte[] ok = reply(17, 0, 0);
        // Success is read from byte 16 here, while the status byte 14 stays zero.
        ok[16] = (byte) 0x90;
        SerialLine line = script(ok);
        assertEquals(0x90, result("ConnectAndTest"));
        assertArrayEquals(frame(0x04, 0xDD80, hex("1234567890")), line.last());
        assertEquals(18, line.last().length);
    }

    @Test
    public void connectAndTestGivesTheCodeOfStatus41ElseMinusOne() throws Exception {
        // The four calls take the four replies in order: status 41 in 17 bytes gives its code A5,
        // while status 42, status 41 in only 16 bytes, and no reply each give -1.
        script(reply(17, 0x41, 0xA5), reply(17, 0x42, 0), reply(16, 0x41, 5), new byte[0]);
        assertEquals(0xA5, result("ConnectAndTest"));
        assertEquals(-1, result("ConnectAndTest"));
        assertEquals(-1, result("ConnectAndTest"));
        assertEquals(-1, result("ConnectAndTest"));
    }

    @Test
    public void checkCardStatusAcceptsSuccessIn16Or17Bytes() throws Exception {
        SerialLine line = script(reply(16, 0x90, 0), reply(17, 0x90, 0), reply(17, 0x41, 3),
                reply(16, 0x41, 3), reply(15, 0x90, 0));
        assertEquals(0x90, result("CheckCardStatus", KZH));
        assertArrayEquals(frame(0x02, 0xBB07, new byte[] {KZH}), line.last());
        assertEquals(0x90, result("CheckCardStatus", KZH));
        // Status 41 needs 17 bytes to give its code: in 16 bytes it gives -1 even though byte 15
        // holds 3, and a 15-byte reply gives -1 even with status 90.
        assertEquals(3, result("CheckCardStatus", KZH));
        assertEquals(-1, result("CheckCardStatus", KZH));
        assertEquals(-1, result("CheckCardStatus", KZH));
    }

    @Test
    public void hotResetAcceptsOnly17Bytes() throws Exception {
        SerialLine line = script(reply(17, 0x90, 0), reply(17, 0x41, 0x81), reply(16, 0x90, 0));
        assertEquals(0x90, result("CardHotReset", KZH));
        assertArrayEquals(frame(0x02, 0xBB0A, new byte[] {KZH}), line.last());
        assertEquals(0x81, result("CardHotReset", KZH));
        // A success in 16 bytes gives -1 here, unlike CheckCardStatus.
        assertEquals(-1, result("CardHotReset", KZH));
    }

    @Test
    public void coldResetGivesStatusAndAtr() throws Exception {
        byte[] ok = reply(33, 0x90, 0x3B);
        // Bytes 16 to 32 get distinct values 70 to 80, so a copy taken from the wrong offset would
        // show.
        for (int i = 16; i < 33; i++)
            ok[i] = (byte) (0x60 + i);
        SerialLine line = script(ok, reply(33, 0x41, 0x17), new byte[0]);
        byte[] atr = (byte[]) call("CardColdReset", KZH);
        // The result is a 512-byte buffer whose first 19 bytes are the reply from the status byte
        // on, with byte 19 left zero.
        assertEquals(512, atr.length);
        assertArrayEquals(Arrays.copyOfRange(ok, 14, 33), Arrays.copyOf(atr, 19));
        assertEquals(0, atr[19]);
        assertArrayEquals(frame(0x02, 0xBB0E, new byte[] {KZH}), line.last());
        // On status 41 the first byte is the code, 17; with no reply it is FF.
        assertEquals(0x17, ((byte[]) call("CardColdReset", KZH))[0]);
        assertEquals((byte) 0xFF, ((byte[]) call("CardColdReset", KZH))[0]);
    }

    @Test
    public void sendCmdToCardPlacesLcDataAndLeAndCopiesTheAnswer() throws Exception {
        APDU_Commands apdu = new APDU_Commands((byte) 2);
        apdu.CLA = 0x00;
        apdu.INS = (byte) 0xA4;
        apdu.P1 = 0x04;
        apdu.P2 = 0x00;
        apdu.LC = 2;
        apdu.Data[0] = 0x3F;
        apdu.Data[1] = 0x01;
        // LE 16 goes out as 10 after the two data bytes, and the 33-byte answer is 17 bytes plus
        // those 16.
        apdu.LE = 16;
        byte[] answer = reply(17 + 16, 0x90, 0);
        for (int i = 15; i < answer.length; i++)
            answer[i] = (byte) i;
        // Only 4 answer bytes instead of 16, so the copy into out must stop at the reply's 21
        // bytes.
        byte[] shortAnswer = Arrays.copyOf(answer, 17 + 4);
        SerialLine line = script(answer, reply(17 + 16, 0x41, 0x6A), new byte[0], shortAnswer);

        byte[] out = new byte[32];
        call("SendCmdToCard", KZH, apdu, out);
        // Payload order: the byte 0C, CLA INS P1 P2, LC, the LC data bytes, then LE.
        assertArrayEquals(frame(0x02, 0xBB10, hex("0C 00A40400 02 3F01 10")), line.last());
        assertArrayEquals(Arrays.copyOfRange(answer, 14, 33), Arrays.copyOf(out, 19));
        assertEquals(0, out[19]);

        call("SendCmdToCard", KZH, apdu, out);
        assertEquals(0x6A, out[0]);
        call("SendCmdToCard", KZH, apdu, out);
        assertEquals((byte) 0xFF, out[0]);
        // Zeroing first clears the 19 bytes left by the first answer, so a zero out[7] shows that
        // nothing past the short reply's 7 bytes was written.
        Arrays.fill(out, (byte) 0);
        call("SendCmdToCard", KZH, apdu, out);
        assertArrayEquals(Arrays.copyOfRange(shortAnswer, 14, 21), Arrays.copyOf(out, 7));
        assertEquals(0, out[7]);
    }

    @Test
    public void sendCmdToCardSendsUpTo255DataBytesAfterLc() throws Exception {
        APDU_Commands apdu = new APDU_Commands((byte) 200);
        apdu.INS = (byte) 0xD6;
        // 200 does not fit a signed byte, so this checks that LC is taken unsigned and all 200
        // data bytes go out.
        apdu.LC = (byte) 200;
        Arrays.fill(apdu.Data, (byte) 0x5A);
        apdu.LE = 2;
        SerialLine line = script(new byte[0]);
        call("SendCmdToCard", KZH, apdu, new byte[8]);
        byte[] data = new byte[200];
        Arrays.fill(data, (byte) 0x5A);
        // The payload is 1+4+1+200+1 = 207 bytes, so the length field is 213, 00 D5.
        assertArrayEquals(frame(0x02, 0xBB10, concat(hex("0C 00D60000 C8"), data, hex("02"))), line.last());
    }

    @Test
    public void settersAndRingAcceptSuccessOnlyIn16Bytes() throws Exception {
        // Each row holds the job name, command, frame type, arguments and expected payload.
        Object[][] jobs = {
                {"SetCardBaud", 0xBB08, 0x02, new Object[] {KZH, (byte) 3}, hex("0C03")},
                {"SetCardVolt", 0xBB09, 0x02, new Object[] {KZH, (byte) 1}, hex("0C01")},
                {"CardVoltDown", 0xBB0F, 0x02, new Object[] {KZH}, hex("0C")},
                {"SetTouchCardType", 0xBB06, 0x02, new Object[] {KZH, (byte) 2}, hex("0C02")},
                {"DeviceRing", 0xDD50, 0x04, new Object[0], hex("030009000900")}};
        for (Object[] job : jobs) {
            String name = (String) job[0];
            Object[] args = (Object[]) job[3];
            // Each job gets its own four replies, one per call below: success in 16 bytes gives
            // 90, success in 17 bytes gives -1, status 41 in 17 bytes gives its code 9, and no
            // reply gives -1.
            SerialLine line = script(reply(16, 0x90, 0), reply(17, 0x90, 0), reply(17, 0x41, 9),
                    new byte[0]);
            assertEquals(name, 0x90, result(name, args));
            assertArrayEquals(name, frame((Integer) job[2], (Integer) job[1], (byte[]) job[4]), line.last());
            assertEquals(name, -1, result(name, args));
            assertEquals(name, 9, result(name, args));
            assertEquals(name, -1, result(name, args));
        }
    }
}
