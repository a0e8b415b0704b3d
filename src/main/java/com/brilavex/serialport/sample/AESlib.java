/*
 * Encrypts and decrypts a byte buffer in place with AES-128 in ECB mode without padding, one
 * 16-byte block at a time. My_Encrypt_Func and My_DeEncrypt_Func visit the blocks in opposite
 * orders, so a length that is not a multiple of 16, where the head block overlaps the next one,
 * still decrypts back.
 */
package com.brilavex.serialport.sample;

import android.util.Log;

import com.brilavex.tool.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESlib {
	private static final String TAG = "AES加解密";

	/**
	 * Only the first 16 bytes of raw form the key, so raw needs at least 16 bytes. NoPadding also
	 * requires content to be a multiple of 16 bytes, and every caller here passes exactly one
	 * block.
	 */
	private static byte[] encrypt(byte[] raw, byte[] content) throws Exception {

		byte[] tmpRaw = new byte[16];
		Util.memcpy(tmpRaw, 0, raw, 0, tmpRaw.length);
		SecretKeySpec skeySpec = new SecretKeySpec(tmpRaw, "AES");

		// 设置为ECB模式
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding"); // 创建密码器

		// 加密

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(content);
		return encrypted;
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted)
			throws Exception {

		byte[] tmpRaw = new byte[16];
		Util.memcpy(tmpRaw, 0, raw, 0, tmpRaw.length);
		SecretKeySpec skeySpec = new SecretKeySpec(tmpRaw, "AES");

		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");// 创建密码器

		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] result = cipher.doFinal(encrypted);

		return result;
	}

	// my encrypt func.
	// 按16字节分块从尾部向前加密
	public static void My_Encrypt_Func(byte[] pData, int data_len, byte[] key)
			throws Exception {
		int i = 0;
		byte[] tmpData = new byte[16];

		// Walks from the tail to offset 0. For data_len 20 the loop encrypts bytes 4..19 and exits
		// with i at -12, so the step below then encrypts bytes 0..15. For data_len 32 the loop
		// exits at -16 and that step is skipped.
		for (i = data_len - 16; i >= 0; i -= 16) {
			Util.memset(tmpData, 0, 16);
			Util.memcpy(tmpData, 0, pData, i, 16);
			try {
				tmpData = encrypt(key, tmpData);
				Util.memcpy(pData, i, tmpData, 0, 16);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				throw e;
			}
			
		}
		if (i > -16) {
			Util.memset(tmpData, 0, 16);
			Util.memcpy(tmpData, 0, pData, 0, 16);
			try {
				tmpData = encrypt(key, tmpData);
				Util.memcpy(pData, 0, tmpData, 0, 16);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				throw e;
			}
		}

	}

	public static void My_DeEncrypt_Func(byte[] pData, int data_len, byte[] key)
			throws Exception {
		int i = 0;
		byte[] tmpData = new byte[16];
		Util.memset(tmpData, 0, 16);
		// The head block was encrypted last, so it is undone first, and the loop then stops before
		// offset 0. For data_len 20 the order is bytes 0..15, then bytes 4..19.
		Util.memcpy(tmpData, 0, pData, 0, 16);
		try {
			tmpData = decrypt(key, tmpData);
			Util.memcpy(pData, 0, tmpData, 0, 16);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}

		for (i = data_len - 16; i > 0; i -= 16) {
			Util.memset(tmpData, 0, 16);
			Util.memcpy(tmpData, 0, pData, i, 16);

			try {
				tmpData = decrypt(key, tmpData);
				Util.memcpy(pData, i, tmpData, 0, 16);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				throw e;
			}
		}
	}
}
