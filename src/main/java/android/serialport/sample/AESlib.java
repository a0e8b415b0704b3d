/*
 * Encrypts and decrypts a byte array in place with AES in ECB mode without padding, working on
 * 16-byte blocks. Only the first 16 bytes of the key are used, giving a 128-bit key. Encryption
 * walks blocks from the end toward the start and, when the length is not a multiple of 16,
 * finishes by encrypting the first 16 bytes, which overlap a block already done. Decryption undoes
 * this by handling the first block first and then the others. Any cipher failure is logged and
 * rethrown.
 */
package android.serialport.sample;

import android.util.Log;

import com.brilavex.tool.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESlib
{
    private static final String TAG = "AES\ufffd\u04fd\ufffd\ufffd\ufffd";

  /**
   * Only raw[0..15] becomes the key; with NoPadding, content must be a multiple of 16 bytes, and
   * here it is always one block.
   */
  private static byte[] encrypt(byte[] raw, byte[] content) throws Exception
  {
      byte[] tmpRaw = new byte[16];

      Util.memcpy(tmpRaw, 0, raw, 0, 16);

      SecretKeySpec skeySpec =new SecretKeySpec(tmpRaw,"AES");
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");//"算法/模式/补码方式"
          
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      byte[] encrypted = cipher.doFinal(content);

      return encrypted;
  }

  private static byte[] decrypt(byte[] raw, byte[] encrypted)throws Exception
  {
     byte[] tmpRaw = new byte[16];

      Util.memcpy(tmpRaw, 0, raw, 0, 16);

      SecretKeySpec skeySpec =new SecretKeySpec(tmpRaw,"AES");
          Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
          cipher.init(Cipher.DECRYPT_MODE, skeySpec);
          byte[] result = cipher.doFinal(encrypted);
          return result;
  }

  /*数据进行AES加密编码*/
  public static  void My_Encrypt_Func(byte[] pData, int data_len, byte[] key) throws Exception
  {
      byte[] tmpData = new byte[16];
      int i=0;
      // Blocks are taken from the end: for data_len 40 this encrypts offsets 24 and 8, leaving i
      // at -8.
      for(i=data_len-16; i>=0; i-=16)
      {
          Util.memset(tmpData, 0, 16);

          Util.memcpy(tmpData, 0, pData, i, 16);
          try {
              // tmpData is replaced by the cipher output and copied back into pData at the same
              // offset.
              tmpData = encrypt(key, tmpData);
              Util.memcpy(pData, i, tmpData, 0, 16);

          } catch (Exception e) {
              // A failed block is logged and the failure thrown on to the caller.
              Log.e(TAG, e.getMessage());
              throw e;
          }
      }
      // A leftover head shorter than 16 bytes is covered by encrypting bytes 0..15: for data_len
      // 40, i is -8, so bytes 0..15 are encrypted again even though bytes 8..15 were already
      // encrypted.
      if(i > -16)
      {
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

  /*数据进行AES解密运算*/
  public static void My_DeEncrypt_Func(byte[] pData, int data_len, byte[] key) throws Exception
  {
      byte[] tmpData = new byte[16];

      Util.memset(tmpData, 0, 16);
      // Block 0 is decrypted first because encryption handled it last, on top of the overlapping
      // block.
      Util.memcpy(tmpData, 0, pData, 0, 16);
      try {
          tmpData = decrypt(key, tmpData);
          Util.memcpy(pData, 0, tmpData, 0, 16);

      } catch (Exception e) {
          Log.e(TAG, e.getMessage());
          throw e;
      }
      int i=0;
      // Stops before 0 since block 0 is done; for data_len 40 this decrypts offsets 24 and 8,
      // which do not overlap, so their order does not matter.
      for(i=data_len-16; i>0; i-=16)
      {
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
