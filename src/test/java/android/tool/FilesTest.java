/*
 * Runs one file round trip against each of three Files classes, each built by reflection with the
 * application context, so all three must give the same results.
 */
package android.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brilavex.testing.Calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Private files through the Files class of each of the three packages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FilesTest {
    @Parameters(name = "{0}")
    public static List<Object[]> classes() {
        return Arrays.asList(new Object[][] {
                {"android.tool.Files"}, {"com.brilavex.tool.Files"}, {"com.brilavex.serialport.sample.Files"}});
    }

    private final Object files;

    public FilesTest(String className) throws Exception {
        files = Class.forName(className).getConstructor(Context.class)
                .newInstance(RuntimeEnvironment.getApplication());
    }

    private Object call(String name, Object... args) throws Exception {
        return Calls.call(files, name, args);
    }

    /**
     * The count that ReadByteToBuf returns bounds the string, so the unused rest of the 256-byte
     * buffer is not read.
     */
    private String read(String name) throws Exception {
        byte[] buf = new byte[256];
        int n = (Integer) call("ReadByteToBuf", name, buf);
        return new String(buf, 0, n);
    }

    @Test
    public void writeAppendReadExistDeleteAndLog() throws Exception {
        // Offset 2 and length 5 write only HELLO; the true flag in the next call appends instead
        // of replacing.
        call("WriteByteToFile", "a.txt", "xxHELLOxx".getBytes(), 2, 5, false);
        call("WriteStringToFile", "a.txt", " world", true);
        assertEquals("HELLO world", read("a.txt"));
        call("WriteStringToFile", "a.txt", "new", false);
        assertEquals("new", read("a.txt"));
        assertEquals(true, call("IsExist", "a.txt"));
        assertEquals(true, call("DeleteFile", "a.txt"));
        assertEquals(false, call("IsExist", "a.txt"));
        // Deleting a file that is already gone gives false rather than an exception.
        assertEquals(false, call("DeleteFile", "a.txt"));

        // Only len bytes are logged, 0A B5 of the three, as upper-case hex each followed by a
        // space after the label, and each call appends its own line to Log.txt.
        call("DEBUGTOLOG", new byte[] {0x0A, (byte) 0xB5, 7}, 2, "key:");
        call("DEBUGTOLOG", new byte[] {1}, 1, "k2:");
        assertEquals("key:0A B5 \nk2:01 \n", read("Log.txt"));
        // Zero and FF bytes check that the binary round trip keeps every byte value.
        byte[] bin = {0, (byte) 0xFF, 0x10};
        call("WriteByteToFile", "b.bin", bin, 0, 3, false);
        byte[] back = new byte[3];
        assertEquals(3, call("ReadByteToBuf", "b.bin", back));
        assertArrayEquals(bin, back);
    }
}
