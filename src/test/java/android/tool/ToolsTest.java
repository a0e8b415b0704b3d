/*
 * Exercises three helpers: SDCard against Robolectric's shadow external storage, HTTPPost against
 * a local JDK HttpServer that echoes the request body, and the text format of MyXmlWriter. The
 * HTTP tests read results only through getResponseMsgType and getResponseStr after each start or
 * close call.
 */
package android.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** SDCard, HTTPPost (against a server on 127.0.0.1) and MyXmlWriter. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void sdCardDirectoriesAndStreams() throws Exception {
        // The mount state set on the shadow decides what isSDCardAvailable reports, as the unmount
        // at the end shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(SDCard.isSDCardAvailable());
        assertTrue(SDCard.createDIR("cards").isDirectory());
        byte[] bytes = {1, 2, 3, (byte) 0xFE};
        // Paths are relative, and the directory is given with a trailing slash, apart from the
        // file name.
        File f = SDCard.writeStreamToSDCard("cards/", "photo.wlt", new ByteArrayInputStream(bytes));
        assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
        assertTrue(SDCard.checkFileExists("cards/photo.wlt"));
        assertFalse(SDCard.checkFileExists("cards/none.wlt"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(SDCard.isSDCardAvailable());
    }

    @Test
    public void postTextAndSaveTheBody() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] seen = new String[3];
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestMethod();
            seen[1] = exchange.getRequestHeaders().getFirst("Content-Type");
            seen[2] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The echo wraps the body in newlines, so the two start calls can be told apart by
            // what they keep.
            byte[] body = ("<ok>\n" + seen[2] + "\n</ok>\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/post";
            HTTPPost post = new HTTPPost();
            post.init(url, "<卡>1</卡>");
            post.startComm();
            assertEquals("POST", seen[0]);
            assertEquals("text/xml; charset=utf-8", seen[1]);
            assertEquals("<卡>1</卡>", seen[2]);
            assertEquals(HTTPPost.INFO, post.getResponseMsgType());
            // startComm's response string drops the body's newlines, while startComm2 writes the
            // body to the file unchanged and reports over.
            assertEquals("<ok><卡>1</卡></ok>", post.getResponseStr());
            post.closeAll();

            File saved = File.createTempFile("body", ".xml");
            post.init(url, "two");
            post.startComm2(saved.getPath());
            assertEquals("over", post.getResponseStr());
            assertEquals("<ok>\ntwo\n</ok>\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            post.closeAll();
            saved.delete();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpErrors() throws Exception {
        HTTPPost post = new HTTPPost();
        post.init("not a url", "x");
        post.startComm();
        assertEquals(HTTPPost.ERROR, post.getResponseMsgType());
        // The message keeps its leading space.
        assertEquals(" MalformedURLException", post.getResponseStr());

        int closedPort;
        // Binding then closing the socket leaves a port with nothing listening, so the connect
        // fails with IOException.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        post.init("http://127.0.0.1:" + closedPort + "/", "x");
        post.startComm();
        assertEquals(HTTPPost.ERROR, post.getResponseMsgType());
        assertEquals("IOException", post.getResponseStr());

        post.init("http://127.0.0.1:" + closedPort + "/", "x");
        // closeAll on a post that was only initialised reports ERROR with its own message.
        post.closeAll();
        assertEquals(HTTPPost.ERROR, post.getResponseMsgType());
        assertEquals("无网络连接", post.getResponseStr());
    }

    @Test
    public void xmlIsNestedWithTabsAndCrLf() {
        MyXmlWriter w = new MyXmlWriter();
        w.WriteStartElement("root");
        w.WriteString("name", "x");
        w.WriteStartElement("inner");
        w.WriteString("a", "1");
        w.WriteEndElement();
        w.WriteEndElement();
        w.WriteEndElement();
        // Each level indents one tab, every tag and text goes on its own line ending in CR LF, and
        // text sits one level under its tag; the third WriteEndElement closes root.
        assertEquals("<root>\r\n\t<name>\r\n\t\tx\r\n\t</name>\r\n\t<inner>\r\n\t\t<a>\r\n\t\t\t1\r\n\t\t</a>\r\n"
                + "\t</inner>\r\n</root>\r\n", w.createXml());
    }
}
