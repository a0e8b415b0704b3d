/*
 * Reads, writes, deletes and checks files in the app's private files directory through the Context
 * given at construction. Writes open the file in append mode when the flag is set, or in private
 * mode otherwise, which replaces its content. Reads fill a caller-supplied buffer one byte at a
 * time. DEBUGTOLOG builds a hex text line and appends it to Log.txt via WriteStringToFile.
 */
package com.brilavex.tool;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Files {
	private Context context;
	private static final String TAG = "读写文件操作";
	public Files(Context context){
		this.context=context;
	}

	public void WriteByteToFile(String fileName, byte[] buffer, int offset, int len, boolean isAppend) throws IOException
	{	
		FileOutputStream fos = context.openFileOutput(fileName,isAppend?  Context.MODE_APPEND : Context.MODE_PRIVATE);
		
		// tmpData is exactly len bytes long, so the file receives len bytes copied from buffer
		// starting at offset.
		byte[] tmpData = new byte[len];
		Util.memcpy(tmpData, 0, buffer, offset,len );
		// A failed write is logged and thrown on to the caller.
		try {
	          fos.write(tmpData); 
	          fos.close();
	        } catch (IOException e1) {
	          Log.w(TAG,e1.getMessage());
	          throw e1;
	        } finally {
	          fos.close();
		
		}
	}

	public void WriteStringToFile(String fileName, String content, boolean isAppend) throws IOException
	{	
		FileOutputStream fos = context.openFileOutput(fileName, isAppend?  Context.MODE_APPEND : Context.MODE_PRIVATE);
		
		try {
	        fos.write(content.getBytes()); 
	        fos.close();
	        } catch (IOException e1) {
	          Log.w(TAG,e1.getMessage());
	          throw e1;
	          } finally {
	        	  fos.close();
	          }
	}
	
	/**
	 * The buffer must hold the whole file, since bytes are stored from index 0 upward until end of
	 * file; the return value is the byte count.
	 */
	public int ReadByteToBuf(String fileName, byte[] buffer) throws IOException
	{
		FileInputStream fis = context.openFileInput(fileName);
		
		int len = 0;
		int nReadBytes = 0;
		// read() gives one unsigned byte (0–255) or -1 at end, so the cast restores the stored
		// value, e.g. 200 becomes -56.
		while ((len = fis.read()) != -1)
		{
			buffer[nReadBytes] = (byte) len;
			nReadBytes++;		
		}
		
		fis.close();
		
		return nReadBytes;
	}
	
	public boolean DeleteFile(String fileName)
	{
		return context.deleteFile(fileName);
	}
	
	public boolean IsExist(String fileName)
	{
		// Files made by openFileOutput live in getFilesDir(), so existence is checked there under
		// the same name.
		String path = context.getFilesDir().getAbsolutePath() + "/"  ;
		File f = new File(path + fileName);
		return f.exists();
	}
	/**
	 * Debug到LOG
	 * 
	 * @param buffer
	 *            :数据
	 * @param len
	 * @param key
	 * @throws IOException
	 */
	public void DEBUGTOLOG(byte[] buffer, int len, String key)
			throws IOException {
		// Each entry is key followed by the first len bytes as space-separated hex, appended as
		// one line.
		String info = key;
		info += Util.toHexStringWithSpace(buffer, len);
		this.WriteStringToFile("Log.txt", info+"\n", true);
	}

}
