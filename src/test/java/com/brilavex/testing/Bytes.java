/*
 * Static byte helpers for tests: parse hex text into bytes, XOR a range of bytes, and join arrays.
 */
package com.brilavex.testing;

/** Byte helpers for the tests. */
public final class Bytes {
    private Bytes() {
    }

    /** "AA 0b" or "AA0B" into bytes. */
    public static byte[] hex(String s) {
        String t = s.replace(" ", "");
        // Halving the length drops an odd trailing digit, so "ABC" yields the single byte 0xAB.
        byte[] b = new byte[t.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(t.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The XOR of b[from..to). */
    public static byte xor(byte[] b, int from, int to) {
        // An empty range (from equal to to) yields 0.
        byte x = 0;
        for (int i = from; i < to; i++)
            x ^= b[i];
        return x;
    }

    public static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts)
            n += p.length;
        byte[] out = new byte[n];
        // n is reset here and reused as the write offset into out.
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }
}
