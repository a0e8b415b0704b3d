package android.tool;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *<pre>
 * 描述：SDCard操作扩展
 *</pre>
 */


public class SDCard {
    /**
     * SDPATH is computed once when the class loads, so later storage changes are not reflected.
     */
    public static final String SDPATH =Environment.getExternalStorageDirectory() + "/";
    
    /** 
     *   功能：判断SDCard是否存在
     *   参数： 无
     * */
    public static boolean isSDCardAvailable(){
    	
    	//判断SD卡是否存在
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){            
            return true;
        }else{
            return false;
        }
    }
    /** 
     * 功能：判断文件是否存在 
     * 参数：filepath -文件路径
     * 返回值： boolean
     * */
    public static boolean checkFileExists(String filepath) {
        File file = new File(SDPATH + filepath);
        return file.exists();
    }

    /**
     * 功能：创建 SD 卡上的文件夹
     * 参数：dirpath -文件路径
     * 返回值： File
    **/ 
    public static File createDIR(String dirpath) {
        File dir = new File(SDPATH + dirpath);
        // mkdir creates only the last level and returns false if it already exists. The result is
        // ignored, so an existing folder is reused.
        dir.mkdir();
        return dir;
    }
    
    /**
     * 功能：创建文件
     * 参数： filepath -文件路径
     * 返回值： File
     */
    public static File createFile(String filepath) throws IOException {
        File file = new File(SDPATH + filepath);
        // createNewFile returns false for an existing file, which is then reused and truncated by
        // the FileOutputStream.
        file.createNewFile();
        return file;
    }
    /**
     * 功能：将流中数据 写入到SD卡文件中
     * 参数： 
     * @param dirpath -文件路径 
     * @param filename -文件名
     * @param input -需要写入的数据流
     * 返回值： File
     */
    public static File writeStreamToSDCard(String dirpath, String filename, InputStream input) {
        //create a file
        File file = null;
        OutputStream output=null;
        try {
            createDIR(dirpath);
            // dirpath and filename are joined directly, so dirpath must end with "/".
            file = createFile(dirpath + filename);
            output = new FileOutputStream(file);
            byte buffer[] = new byte[4 * 1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        } finally {
            try {
                // If createDIR or createFile throws, output is still null and the
                // NullPointerException is caught here.
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns null if creating the file or copying into it failed.
        return file;

    }
}
