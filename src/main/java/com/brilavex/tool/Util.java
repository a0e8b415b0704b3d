package com.brilavex.tool;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Byte-buffer helpers in the manner of C (memcpy, memset, memcmp), hex formatting and a log file
 * on external storage, shared by the drivers and tools of every package.
 */
public class Util {
	private static final String LOG_FILE = "serialport_log.txt";

	public static void memcpy(byte[] dst, int dstPos, byte[] src, int srcPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	public static void memset(byte[] buf, int value, int len) {
		for (int i = 0; i < len; i++)
			buf[i] = (byte) value;
	}

	/**
	 * As in C: 0 when the first len bytes match, else the difference of the first unequal pair
	 * taken as unsigned.
	 */
	public static int memcmp(byte[] a, byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			if (a[i] != b[i])
				return HexToInt(a[i]) - HexToInt(b[i]);
		}
		return 0;
	}

	/** The first len bytes as upper-case hex, a space after each; len 0 or below gives "". */
	public static String toHexStringWithSpace(byte[] buf, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(toHexStringNoSpace(buf[i])).append(' ');
		return sb.toString();
	}

	public static String toHexStringNoSpace(byte[] buf, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(toHexStringNoSpace(buf[i]));
		return sb.toString();
	}

	public static String toHexStringNoSpace(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/** A byte's unsigned value, 0..255. */
	public static int HexToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * Turns len hex characters into len/2 bytes in out and returns that count, or -1 at a
	 * character that is not a hex digit.
	 */
	public static int BCDtoHex(byte[] chars, int len, byte[] out) {
		for (int i = 0; i < len / 2; i++) {
			int hi = Character.digit(chars[2 * i], 16);
			int lo = Character.digit(chars[2 * i + 1], 16);
			if (hi < 0 || lo < 0)
				return -1;
			out[i] = (byte) (hi * 16 + lo);
		}
		return len / 2;
	}

	/** Appends msg as a line to the log file on external storage; a failed write is swallowed. */
	public static void writeLogToSD(String msg) {
		try (FileOutputStream fos = new FileOutputStream(
				new File(Environment.getExternalStorageDirectory(), LOG_FILE), true)) {
			fos.write((msg + "\n").getBytes("UTF-8"));
		} catch (Exception e) {
			// only a log
		}
	}
}
