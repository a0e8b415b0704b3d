package com.brilavex.serialport.sample;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.brilavex.tool.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**文件操作
 *
 */
public class Files {

    /**
     * All file names refer to files in this context's private files directory.
     */
    private Context context;
    private static final String TAG = "读写文件操作";

    public Files(Context context){
        this.context  = context;
    }

    /**
     * 存储文件
     * @param fileName  文件名
     * @param buffer	写入数据数组
     * @param offset	写入数据位置起始偏移地址
     * @param len		写入数据的字节长度
     * @param isAppend	是否在文件结尾添加
     * @throws IOException
     */
    public void WriteByteToFile(String fileName,byte[] buffer,int offset,int len,boolean isAppend  ) throws IOException{

        // 获得一个可以向外传输二进制文件的数据操作流对象	isAppend
        FileOutputStream fos = context.openFileOutput(fileName, isAppend ? Activity.MODE_APPEND : Activity.MODE_PRIVATE);

        // The stream above replaces any existing file unless isAppend selects MODE_APPEND. len
        // bytes starting at offset are copied out before writing.
        byte[] tmpData=new byte[len];

        Util.memcpy(tmpData,0, buffer, offset,len);

        try {

            // 调用此输出流对象的写方法，写入数据，参数是一个字节数组，其中包含了写入的内容
            fos.write(tmpData);

            // 可以调用此无输出流对象的关闭方法来释放资源
            fos.close();

        } catch (IOException e)  {
            // A write failure is logged and thrown on. A second close has no further effect on a
            // FileOutputStream.
            Log.w(TAG,e.getMessage());
            throw e;
        } finally {
            // 可以调用此无输出流对象的关闭方法来释放资源
            fos.close();
        }
        return;
    }

    /**
     * 存储文本文件
     * @param fileName	文件名
     * @param content	文件内容
     * @param isAppend  是否在文件结尾添加
     * @throws IOException
     */
    public void WriteStringToFile(String fileName,String content,boolean isAppend  ) throws IOException{

        // 获得一个可以向外传输二进制文件的数据操作流对象	isAppend
        FileOutputStream fos = context.openFileOutput(fileName, isAppend ? Activity.MODE_APPEND : Activity.MODE_PRIVATE);

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        try {

            // 调用此输出流对象的写方法，写入数据，参数是一个字节数组，其中包含了写入的内容
            fos.write(content.getBytes());

            // 可以调用此无输出流对象的关闭方法来释放资源
            fos.close();

        } catch (IOException e)  {
            Log.w(TAG,e.getMessage());
            throw e;
        } finally {
            // 可以调用此无输出流对象的关闭方法来释放资源
            fos.close();
        }
    }

    /**
     * 读取文件
     * @param fileName	要读取的文件名
     * @param buffer	要读出的数据被存放的位置
     * @return	返回读到的字节个数
     * @throws IOException
     */
    public int ReadByteToBuf(String fileName,byte[] buffer) throws IOException
    {

        // 获得一个读取二进制文件的数据输入流对象
        FileInputStream fis = context.openFileInput(fileName);

        //	用于循环读取文件中一个个字节的数据
        int len=0;
        int nReadBytes=0;

        // buffer must be at least as large as the file, or the extra bytes throw
        // ArrayIndexOutOfBoundsException. A missing file throws FileNotFoundException from
        // openFileInput.
        while((len = fis.read())!=-1)
        {
            // 将读到的字节存入缓冲区
            buffer[nReadBytes++]=(byte)len;
        }

        // 使用完毕输入流对象后记得将其关闭，以释放资源
        fis.close();

        return nReadBytes;
    }

    /**
     * 删除文件
     * @param fileName	要删除的文件名
     * @return	bool true成功，false失败
     */
    public boolean DeleteFile(String fileName)
    {

        // Also returns false when the file does not exist.
        return context.deleteFile(fileName);
    }

    /**
     * 判断文件是否存在，不存在返回false
     * @param fileName	文件名
     * @return	bool	true存在，false不存在
     */
    public boolean IsExist(String fileName)
    {
        // This is the same directory openFileOutput writes to, so it matches files made by the
        // write methods.
        String path = context.getFilesDir().getAbsolutePath() + "/";

        File f = new File(path + fileName);
        return f.exists();
    }

    /**
     * 存储日志
     */
    public void DEBUGTOLOG(byte[] buffer,int len,String key) throws IOException
    {
        // Appends one line of key followed by len hex bytes to Log.txt.
        String Info=key+Util.toHexStringWithSpace(buffer, len);
        WriteStringToFile("Log.txt",Info+"\n",true);
    }


}
