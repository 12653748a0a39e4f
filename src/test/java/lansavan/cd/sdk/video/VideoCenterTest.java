/*
 * Writes solid-colour PNG screenshots by hand, feeds them to the SDK's frame recorder, then
 * decodes the resulting MP4 with jcodec to check its frame count, duration and frame order.
 */
package lansavan.cd.sdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;

import lansavan.cd.sdk.SdkTestBase;

public class VideoCenterTest extends SdkTestBase {
    /** A solid RGB PNG, written by hand (Robolectric's bitmaps have no pixels). */
    public static byte[] png(int w, int h, int rgb) throws IOException {
        // Each scanline is a filter byte of 0, meaning no filtering, then one red, green, blue
        // triplet per pixel, all deflated into one zlib stream.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width and height fill only the low byte of each four-byte field, so both must stay below
        // 256; 8 is the bit depth and 2 the RGB truecolour type.
        chunk(d, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * A PNG chunk is the data length, the four-letter type, the data, then a CRC-32 taken over
     * type and data.
     */
    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    @Test
    public void keptFramesBecomeAnMp4InOrder() throws Exception {
        File dir = Files.createTempDirectory("frames").toFile();
        File shot = new File(dir.getParentFile(), dir.getName() + "-shot.png");
        File out = new File(dir.getParentFile(), dir.getName() + ".mp4");
        int[] colours = {0x000000, 0xff0000, 0x808080, 0xff0000, 0xffffff, 0x000000};
        // With a step of 2 the recorder should keep frames 0, 2 and 4, and stopping before frame 5
        // leaves that one out.
        sdk.startRecordFrame(dir.getPath(), 2);
        for (int i = 0; i < colours.length; i++) {
            if (i == 5) {
                sdk.stopRecord();
            }
            Files.write(shot.toPath(), png(32, 32, colours[i]));
            sdk.updateFrame(shot.getPath());
        }
        // At 100 per frame, three frames give the 0.3 second total checked below.
        sdk.GenerateVideoUnity(out.getPath(), dir.getPath(), 100, "");
        // The video can appear later, so this polls every 50 ms for at most 600 tries, about 30
        // seconds.
        for (int i = 0; i < 600 && !out.exists(); i++) {
            Thread.sleep(50);
        }
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(out));
        assertEquals(3, grab.getVideoTrack().getMeta().getTotalFrames());
        assertEquals(0.3, grab.getVideoTrack().getMeta().getTotalDuration(), 0.01);
        // -200 is below any shifted sample, so the first frame passes the check.
        int lastLuma = -200; // jcodec keeps samples as value - 128
        for (int i = 0; i < 3; i++) {
            Picture frame = grab.getNativeFrame();
            // Plane 0 holds luma, and 32 * 16 + 16 picks row 16, column 16, the centre of the 32
            // by 32 frame.
            int luma = frame.getPlaneData(0)[32 * 16 + 16];
            assertTrue("frames 0, 2, 4 get brighter", luma > lastLuma + 50);
            lastLuma = luma;
        }
    }
}
