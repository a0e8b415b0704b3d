/*
 * Declares three native methods that take file paths or byte buffers and return int codes; all
 * their work happens in native code.
 */
package ToBmp;

public class Wlt
{
 
    public native int write(String path);
    public native int GetBmp(String WltPath,String BmpPath,String AuthPath);
    public native int GetBmpByBuff(byte[] wlt,String PicPath,String GDPicPath,byte[] wlt2);

}
