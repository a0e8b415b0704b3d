/*
 * Runs the same AES checks over both AESlib classes, plus one MD5 check. Each library's encrypt
 * and decrypt are stored in the Block table, so the loops call them alike. The functions work in
 * place on data, given a length and key. The checks are a single-block AES-128 known answer and
 * round trips of 16, 32 and 40 bytes.
 */
package com.brilavex.serialport.sample;

import static com.brilavex.testing.Bytes.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

/** The AES block scheme of both AESlib classes, and MD5lib. */
public class CryptoTest {
    /**
     * Matches the static encrypt and decrypt signatures so method references can share one table;
     * index 0 encrypts, index 1 decrypts.
     */
    interface Block {
        void run(byte[] data, int len, byte[] key) throws Exception;
    }

    private static final Block[][] LIBS = {
            {com.brilavex.serialport.sample.AESlib::My_Encrypt_Func,
                    com.brilavex.serialport.sample.AESlib::My_DeEncrypt_Func},
            {android.serialport.sample.AESlib::My_Encrypt_Func,
                    android.serialport.sample.AESlib::My_DeEncrypt_Func}};

    private static final byte[] KEY = hex("000102030405060708090A0B0C0D0E0F");

    @Test
    public void knownKeyAndBlockGiveTheStandardCiphertext() throws Exception {
        for (Block[] lib : LIBS) {
            byte[] block = hex("00112233445566778899AABBCCDDEEFF");
            // The 16-byte block is replaced by its ciphertext in place.
            lib[0].run(block, 16, KEY);
            assertArrayEquals(hex("69C4E0D86A7B0430D8CDB78070B4C55A"), block);
            lib[1].run(block, 16, KEY);
            assertArrayEquals(hex("00112233445566778899AABBCCDDEEFF"), block);
        }
    }

    @Test
    public void roundTripOver16And32And40Bytes() throws Exception {
        for (Block[] lib : LIBS) {
            // 40 is not a multiple of 16, yet all 40 bytes are expected back after decryption.
            for (int len : new int[] {16, 32, 40}) {
                byte[] plain = new byte[len];
                for (int i = 0; i < len; i++)
                    plain[i] = (byte) (i * 7 + 1);
                byte[] data = plain.clone();
                lib[0].run(data, len, KEY);
                // Guards against an encrypt that leaves the data unchanged, which would pass the
                // round trip trivially.
                assertFalse(Arrays.equals(plain, data));
                lib[1].run(data, len, KEY);
                assertArrayEquals(plain, data);
            }
        }
    }

    @Test
    public void md5OfAbc() throws Exception {
        // The second argument is null here; the result is the 16-byte digest.
        assertArrayEquals(hex("900150983CD24FB0D6963F7D28E17F72"), MD5lib.ToMD5("abc".getBytes(), null));
    }
}
