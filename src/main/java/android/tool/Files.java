package android.tool;

import android.content.Context;
import android.util.Log;

import com.brilavex.tool.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Files
{
    private static final String TAG = "\ufffd\ufffd\u0434\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd";
    private Context context;

    public Files(Context context)
    {
        super();
        this.context=context;
    }

    /**
     * 描述：往文件(文本)中写入数据
     * @param  fileName -文件 文件名
     * @param  byteSouce -写入文件 原始数组
     * @param  start -原始数组中 开始点
     * @param  len -写入缓冲区的长度
     * @param  append -false 重建文件  true 文件后追加
     * @throws IOException 大概因为无法写入而抛出
    */
    public void WriteByteToFile(String fileName, byte[] byteSouce, int start, int len, boolean append) throws IOException {
    	
    	//根据 append 参数 确定是否在文件后追加写入
        int openFileMode =append==true?Context.MODE_APPEND:Context.MODE_PRIVATE;
        // MODE_APPEND adds to an existing file and MODE_PRIVATE replaces it. Either way the file
        // is in the app's private files directory, which is where IsExist looks.
        FileOutputStream fos = this.context.openFileOutput(fileName, openFileMode);
     
        byte[] tmpData = new byte[len];
        // Only the slice of len bytes starting at start is written, not the whole byteSouce array.
        Util.memcpy(tmpData,0,byteSouce,start,len);
        
        try {
            fos.write(tmpData);
            fos.close();
        } catch (IOException e1) {
            Log.w(TAG, e1.getMessage());
            throw e1;
        }
        finally{
            fos.close();
        }

    }

    /**
     * 描述：往文件(文本)中写入数据
     * @param  fileName -文件 文件名
     * @param  buf -写入文件 数据
     * @param  append -false 重建文件  true 文件后追加
     * @throws IOException 大概因为无法写入而抛出
    */
    @SuppressWarnings("static-access")
    public void WriteStringToFile(String fileName, String buf, boolean append) throws IOException
    {

        //根据 append 参数 确定是否在文件后追加写入
        int openFileMode =append==true?context.MODE_APPEND:context.MODE_PRIVATE;
        FileOutputStream fos = this.context.openFileOutput(fileName, openFileMode);

        try {
            // getBytes() uses the platform default charset.
            fos.write(buf.getBytes());
            fos.close();
        } catch (IOException e1) {
            Log.w(TAG, e1.getMessage());
            throw e1;
        }
        finally{
            fos.close();
        }
    }

    /**
     * 描述：从文件(文本)中读出数据 到数组中
     * @param  fileName -文件 文件名
     * @param  buf -存储文件读取 数据
     * @throws IOException 大概因为无法读取而抛出
     *@return nReadBytes 读取数据的长度 数组中的有效长度
    */
    public int ReadByteToBuf(String fileName, byte[] buf) throws IOException
    {
        FileInputStream fis = this.context.openFileInput(fileName);
        //以超级循环的方式读入  用read返回值是否为-1来判断是否读完
        int len = 0 ;
        int nReadBytes = 0 ;
        // read() returns one byte per call, so buf must be at least as long as the file or the
        // store throws ArrayIndexOutOfBoundsException. An empty file returns 0.
        while ((len = fis.read()) != -1)
        {
            buf[nReadBytes] =  (byte) len;
            nReadBytes++;
        }
        fis.close();

        return nReadBytes;
    }

    /**
     * 功能： 删除文件
     * 参数： fileName -文件 文件名
     * 返回值： boolean
     */
    public boolean DeleteFile(String fileName){
        return this.context.deleteFile(fileName);
    }

    /**
     * 功能： 判断文件是否存在
     * 参数： fileName -文件 文件名
     * 返回值： boolean
     */
    public boolean IsExist(String fileName){
        String path = this.context.getFilesDir().getAbsolutePath()+ "/";
        path = path + fileName;
        
        File f = new File(path);
        return f.exists();
    }

    /**
     * 功能： 调试数据到日志
     * 参数： 
     * @param  buf -原数据
     * @param  len -原数据长度
     * @param  key -键名
     * @throws IOException 大概因为无法写入而抛出 
     * 返回值： 无
     */
    public void DEBUGTOLOG(byte[] buf, int len, String key) throws IOException
    {
        // Appends key, the text from Util.toHexStringWithSpace and a newline to Log.txt, so the
        // file grows with every call.
        key += Util.toHexStringWithSpace(buf, len);
        WriteStringToFile("Log.txt", key+"\n", true);

    }
}
