/*
 * Computes an MD5 digest with the platform MessageDigest and returns a new 16-byte array, or an
 * empty array when MD5 is unavailable. The outBytes array passed in is never filled, since only
 * the local parameter is reassigned.
 */
package com.brilavex.serialport.sample;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**MD5算法
 *
 */
public class MD5lib
{
    /**计算出bytes的md5并返回结果。
     * @param inBytes	输入数据
     * @param outBytes 	未使用
     * @return	md5结果，出错时返回空数组
     * @throws NoSuchAlgorithmException
     */
    public static byte[] ToMD5(byte[] inBytes,byte[] outBytes) throws NoSuchAlgorithmException
    {
        try
        {
            MessageDigest item=MessageDigest.getInstance("MD5");

            item.reset();
            item.update(inBytes);
            outBytes=item.digest();

            return outBytes;
        }
        catch(NoSuchAlgorithmException e1)
        {
            Log.e("MD5运算",e1.getMessage());
        }

        return new byte[0];
    }

}
