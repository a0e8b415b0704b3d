import com.brilavex.service.ReadCardShell;
import com.brilavex.stubs.SerialLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Reads an ID card through ReadCardShell, as an app does, with the reader's replies scripted on
 * the stand-in serial line. Run: mvn -B -q test -Dtest=ReadIdCardExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIdCardExample {

    /** A reply of the reader: AA AA AA 96, address 69, length, status 00 00 st, data, XOR. */
    static byte[] reply(int status, byte[] data) {
        byte[] f = new byte[11 + data.length];
        byte[] head = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
                (byte) ((data.length + 4) >> 8), (byte) (data.length + 4), 0, 0, (byte) status};
        System.arraycopy(head, 0, f, 0, head.length);
        System.arraycopy(data, 0, f, 10, data.length);
        for (int i = 5; i < f.length - 1; i++)
            f[f.length - 1] ^= f[i];
        return f;
    }

    @Test
    public void readCard() throws Exception {
        File port = File.createTempFile("ttyS", null);
        port.deleteOnExit();

        byte[] sam = new byte[16];
        sam[4] = 0x39; sam[5] = 0x30;                 // 12345 little-endian
        sam[8] = (byte) 0x87; sam[9] = (byte) 0xD6; sam[10] = 0x12;   // 1234567
        byte[] card = new byte[4 + 256 + 1024];
        card[0] = 1; card[2] = 4;                     // text 256, photo 1024
        byte[] text = "张三 男 19900101 某市某路1号".getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(text, 0, card, 4, text.length);
        Arrays.fill(card, 260, card.length, (byte) 0x57);

        byte[] none = new byte[0];
        SerialLine.script(port.getPath(), none, none, none, none, none, none, // version requests
                reply(0x90, sam),                    // SAM id
                reply(0x9F, new byte[4]),            // search card
                reply(0x90, new byte[8]),            // select card
                reply(0x90, card));                  // read card

        ReadCardShell reader = new ReadCardShell();
        System.out.println("DevOn: " + reader.DevOn(port.getPath()));
        System.out.println("SAM id: " + reader.getSAMID());
        HashMap<String, Object> data = reader.ReadCard();
        if (data == null) {
            System.out.println("no card: " + reader.getLastError());
        } else {
            String txt = new String((byte[]) data.get("txt"), StandardCharsets.UTF_16LE);
            System.out.println("text: " + txt.replace("\0", "").trim());
            System.out.println("wlt photo: " + ((byte[]) data.get("wlt")).length + " bytes, decoded: "
                    + data.containsKey("bmpData"));
        }
        reader.DevClose();
    }
}
