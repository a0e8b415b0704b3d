/*
 * Sends a text message to a URL by HTTP POST and keeps the reply for the caller to read. A caller
 * runs init with the URL and message, then either startComm, which collects the reply body as one
 * string, or startComm2, which streams it into a file at a given path; afterwards
 * getResponseMsgType and getResponseStr report INFO or ERROR with the body, a marker or an
 * exception name. closeAll then disconnects and clears the connection, stream and message. All of
 * these share the instance fields, so one object serves one request at a time.
 */
package android.tool;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;

/**
 *<pre>
 * 描述：发送数据和处理返回数据
 *</pre>
 */

public class HTTPPost {

    private URL remoteUrl;
    /**
     * Set to true in the finally block of both start methods, so closeAll reports no network only
     * when neither ran after init.
     */
    private boolean connectionOK;
    private HttpURLConnection http;
    private DataOutputStream dos;
    private DataInputStream dis;
    private InputStream responseStream;
    private String txMsg		  =  null;
    private String responseStr;
    private byte[] bytes;
    private boolean initException;
    private static Files xmlFile;
    /**
     * Holds INFO or ERROR; init resets it to INFO, and only failures change it afterwards.
     */
    private int responseMsgType;

    // Define my success and error code
    public static int INFO =  0;
    public static int ERROR = 1;

    private Thread httpPostThread1;
    private Thread httpPostThread2;

    private boolean httpDone;

    /**
     * 描述：  加载 url 及待发送的数据
     * @param url Servlet url
     * @param txMsg 待发送的数据
     **/
    public void init (String url, String txMsg)
    {
        // init clears the previous outcome before each request; a bad URL string leaves
        // initException set, so both start methods skip the network entirely.
        try {
        	 Log.w("HTTPPost", "init..." );

            initException = false;
            connectionOK = false;

            remoteUrl = new URL(url);
            this.txMsg = txMsg;
            responseMsgType = INFO;
            responseStr = null;

            http = null;
            dos	 = null;
            dis  = null;

        } catch (MalformedURLException ex) {
            Log.w("HTTPPost", "initException is true" );
            // With initException true, the start methods still mark the call done and connected,
            // so callers see ERROR and the MalformedURLException text left here.
            initException = true ;
            responseMsgType = ERROR;
            responseStr = new String (" MalformedURLException");
        }
    }

    /**
     * 描述：  回写提示
    **/
    public int getResponseMsgType () {
        /*
         * The calling program will know if it is information or an error message through the returned number!
        */
        return responseMsgType;
    }

    /**
     * 描述：  回写提示
    **/
    public String getResponseStr () {
        return responseStr;
    }

    /**
     * 描述： 开始进行状态线程
    **/
    public void startStatusComm() {


    }

    /**
     * 描述： 开始数据通信
    **/
    public void startComm() {
        // The handlers below are ordered this way because NoRouteToHostException is itself an
        // IOException; each failure leaves responseMsgType ERROR and the exception's class name in
        // responseStr.
        try {

            if (initException == false) {

                //1. 得到URL连接
                Log.w("HTTPPost", "startComm ..." );
                http = (HttpURLConnection)remoteUrl.openConnection();

                if( http==null )
                {
                    Log.w("HTTPPost", "http==null" );
                }
                else
                {
                    Log.w("HTTPPost", "http!=null" );
                }

                //2. 连接超时
                http.setConnectTimeout(5000);

                //3.2 不使用缓存
                http.setUseCaches(false);
                
                //3.1 判断是否为输出连接 恒为 true
                http.setDoOutput(true);
                
                //3.3 判断是否为输入连接 恒为 true
                http.setDoInput ( true        );

                //3.4 声明post方法发送
                http.setRequestMethod("POST");
                
                //3.5 后台接收方语言及编码
                http.setRequestProperty("accept-language", "en, zh-ch");
                // Only connecting is limited, to 5000 ms above; no limit is set here on reading
                // the reply.
                http.setRequestProperty("accept-charset", "UTF-8");
                //3.6 申明消息类型 及编码   
                http.setRequestProperty("Content-Type"   , "text/xml; charset=utf-8");
                               
                //4.1 声明获取数据流 
                dos = new DataOutputStream(http.getOutputStream());
                //4.2 发送数据流
                dos.write(txMsg.getBytes("UTF-8"));
                //5. 获取输入流来获取服务器响应的数据 
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(http.getInputStream()));
                
                  // The reply is decoded with the platform's default charset, and readLine drops
                  // line breaks, so a body of "<a>", newline, "<b>" becomes "<a><b>".
                  String line = null;  
                  StringBuilder sb = new StringBuilder();  
                  while((line = br.readLine()) != null){  
                      sb.append(line);
                  }  
                  // On success responseMsgType stays INFO from init, and responseStr holds the
                  // whole joined body.
                  responseStr = sb.toString();
                 
                  Log.w("HttpPost22", "responseStr is:"+responseStr );
            }

            connectionOK = true;

            setHTTPDoneNotification(true);
        } catch(NoRouteToHostException ex) {
            setHTTPDoneNotification(true);
            responseMsgType = ERROR;
            responseStr = new String ("NoRouteToHostException"); // No connection!
        } catch (IOException ex2) { // No connection!

            setHTTPDoneNotification(true);
            responseMsgType = ERROR;
            responseStr = new String ("IOException");
        } catch(IllegalArgumentException ex6) { // No connection!

            setHTTPDoneNotification(true);
            responseMsgType = ERROR;
            responseStr = new String ("IllegalArgumentException");
        }

        finally {
            // connectionOK is set on failure too; success versus failure is told only by
            // responseMsgType.
            connectionOK = true;
        }
    }

    /**
     * 描述： 开始数据通信2，响应数据保存到文件
     */
     public void startComm2(String savePath)
    {
       
         try {

            if (initException == false) {

                //1. 得到URL连接
                Log.w("HTTPPost", "startComm2 ..." );

                http = (HttpURLConnection)remoteUrl.openConnection();

                if( http==null )
                {
                    Log.w("HTTPPost", "http==null" );
                }
                else
                {
                    Log.w("HTTPPost", "http!=null" );
                }

                http.setConnectTimeout(5000);
                //3.2 不使用缓存
                http.setUseCaches(false);
                //3.1 判断是否为输出连接 恒为 true
                http.setDoOutput(true);
                //3.3 判断是否为输入连接 恒为 true
                http.setDoInput(true);
                
                //3.4 声明post方法发送
                http.setRequestMethod("POST");
                //3.5 后台接收方语言及编码
                http.setRequestProperty("accept-language", "en, zh-ch");
                
                // Same request setup as startComm, except the body is declared as raw bytes.
                http.setRequestProperty("accept-charset"   , "UTF-8");
                //3.6 申明消息类型 及编码
                http.setRequestProperty("Content-Type", "application/octet-stream");

                //4.1 声明获取数据流
                dos = new DataOutputStream(http.getOutputStream());
                //4.2 发送数据流
                dos.write(txMsg.getBytes("UTF-8"));


                // Creation errors are ignored here; if the path still can't be opened, the
                // FileOutputStream below throws and the inner handler reports IOException.
                File file = new File(savePath);
                if (!file.exists()) {
                    try {

                        file.createNewFile();

                    } catch (IllegalArgumentException e) {
                    } catch (SecurityException e2) {

                    } catch (IOException e3) {

                    }
                }

                /* 打开文件 */
                try {
                    FileOutputStream fos   = null;
                    BufferedInputStream bis = null;
                    URL url                 = null;

                    // Each read fills at most 4096 bytes and only the count read is written, so a
                    // 10000-byte body arrives as 4096, 4096 and 1808 bytes.
                    byte[] buf = new byte[4096];
                    int size    = 0;

                    // The reply is fetched inside the inner try, so a failure while receiving or
                    // saving is reported by the inner handler, while failures in connecting or
                    // sending reach the outer ones.
                    bis = new BufferedInputStream(http.getInputStream());
                    Log.w("HTTPPost", "startComm2 path is:"+savePath );
                    /* 建立一个文件 */
                    fos = new FileOutputStream(savePath);

                    while ((size = bis.read(buf)) != -1)
                        fos.write(buf, 0, size);
                    fos.close();
                    bis.close();
                    Log.w("HTTPPost", "startComm2 22" );

                    // "over" is set only after the whole body is copied. An IOException inside
                    // this block is printed and reported as ERROR, as the outer handler does.
                    responseStr = "over";

                } catch (IOException ex) {
                    ex.printStackTrace();
                    responseMsgType = ERROR;
                    responseStr = new String ("IOException");
                }

            }
            connectionOK = true;

            setHTTPDoneNotification(true);
        } catch(NoRouteToHostException ex) {
            setHTTPDoneNotification(true);
            responseMsgType = ERROR;
            responseStr = new String ("NoRouteToHostException"); // No connection!
        } catch (IOException ex2) { // No connection!

            setHTTPDoneNotification(true);
            responseMsgType = ERROR;
            responseStr = new String ("IOException");
        } catch(IllegalArgumentException ex6) { // No connection!

            setHTTPDoneNotification(true);
            responseMsgType = ERROR;
            responseStr = new String ("IllegalArgumentException");
        }
        finally {
            connectionOK = true;
        }
    }

    /**
     * 描述： 监视IP
    **/
    public void pingIpAddr() {
    }

    /**
     * 描述： 监视状态
    **/
    private void startMonitor() {
    }

    /**
     * 描述： 关闭连结
    **/
    public void closeAll() {
        // If no start method ran since init, the outcome is replaced by ERROR with a no-network
        // message.
        if (!connectionOK) {
            responseMsgType = ERROR;
            responseStr = new String("无网络连接");
        }

        // Fields are nulled so the next request opens a fresh connection; txMsg is cleared too, so
        // init must run again before another start.
        try {
            if (http != null) http.disconnect();
            if (dos != null) dos.close();
            if (responseStream != null) responseStream.close();
            if (dis != null) dis.close();
            http = null;
            dos = null;
            responseStream = null;
            dis = null;
            txMsg = null;
            bytes = null;
        } catch (IOException iox) {
        }

    }

    /**
     * 描述： 数据处理完结标示
    **/
    private void setHTTPDoneNotification(boolean in) {
        httpDone = in;
    }

    /**
     * 描述： 数据处理完结标示
    **/
    private boolean getHTTPDoneNotification() {
        return httpDone;
    }

}
