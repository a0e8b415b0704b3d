/*
 * Runs Common under Robolectric, with its files in the application's files directory. Registration
 * is expected to write IDRegister.lic as hex. GetData is expected to decrypt a 1280-byte buffer
 * with AESlib and a 32-byte zero key, check that certain bytes are zero, and only then write the
 * text and photo files. Init runs before every test because the file lookups depend on the context
 * it receives.
 */
package com.brilavex.serialport.sample;

import static com.brilavex.testing.Bytes.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Device registration and card data decryption through Common. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private Context context;

    @Before
    public void init() {
        context = RuntimeEnvironment.getApplication();
        // Must precede any Common call; file() resolves names in this same context's files
        // directory.
        Common.Init(context);
    }

    private File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    @Test
    public void registerWritesTheLicenceGetXReads() throws Exception {
        assertEquals(globalEnum.RegisterSuccess, Common.RegisterBTDevice("PNO-0001".getBytes()));
        String lic = new String(Files.readAllBytes(file("IDRegister.lic").toPath()));
        // 72 upper-case hex characters decode to 36 bytes.
        assertTrue(lic, lic.matches("[0-9A-F]{72}"));
        byte[] v = hex(lic);
        // Byte 17 must be the bitwise complement of byte 34.
        assertEquals((byte) ~v[34], v[17]);
        // Byte 16 is the high part and byte 35 the low part; for example, bytes 0x02 and 0x40 give
        // 576, the lowest value accepted.
        int nK = (v[16] & 0xFF) * 256 + (v[35] & 0xFF);
        assertTrue(String.valueOf(nK), nK >= 576 && nK <= 4671);

        file("IDRegister.lic").delete();
        assertEquals(globalEnum.RegisterPNOEmpty, Common.RegisterBTDevice(null));
        assertFalse(file("IDRegister.lic").exists());
    }

    /** 1280 bytes with zeros at the offsets GetDataBuffer checks, encrypted as Common decrypts. */
    private static byte[][] cardData() throws Exception {
        byte[] plain = new byte[1280];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) (i * 13 + 5);
        // Each run is inclusive and steps by 2, so 31, 33 … 51 and the other runs, all odd
        // offsets, become zero.
        int[][] zeroRuns = {{31, 51}, {123, 157}, {189, 203}, {221, 255}};
        for (int[] run : zeroRuns)
            for (int i = run[0]; i <= run[1]; i += 2)
                plain[i] = 0;
        // Encryption works in place, so the clone keeps the plain bytes for comparison.
        byte[] cipher = plain.clone();
        AESlib.My_Encrypt_Func(cipher, 1280, new byte[32]);
        return new byte[][] {plain, cipher};
    }

    @Test
    public void getDataDecryptsChecksAndWritesTextAndPhoto() throws Exception {
        byte[][] data = cardData();
        assertEquals(globalEnum.GetDataSuccess, Common.GetData(data[1]));
        // The first 256 plain bytes go to wz.txt and the remaining 1024 to zp.wlt.
        assertArrayEquals(Arrays.copyOf(data[0], 256), Files.readAllBytes(file("wz.txt").toPath()));
        assertArrayEquals(Arrays.copyOfRange(data[0], 256, 1280), Files.readAllBytes(file("zp.wlt").toPath()));
    }

    @Test
    public void getDataRefusesANonZeroCheckedByte() throws Exception {
        byte[] plain = cardData()[0];
        // 151 is an odd offset inside the run 123 to 157, so exactly one checked byte is non-zero.
        plain[151] = 1;
        // Encrypts in place, so plain now holds the ciphertext handed to GetData.
        AESlib.My_Encrypt_Func(plain, 1280, new byte[32]);
        assertEquals(globalEnum.GetDataBuffer_Validation_Error, Common.GetData(plain));
        // A refused buffer leaves neither output file behind.
        assertFalse(file("wz.txt").exists());
        assertFalse(file("zp.wlt").exists());
    }
}
