/*
 * Tests SDKUtils against the SDKFunctions sensor singleton. Each test starts from an emptied
 * sensor. The first test stores templates in four slots through the same image, generate and store
 * calls that enrolling uses, then reads the slot table back. The second test writes a 256×288
 * image to finger.bmp in the app's files and checks the file's BMP header fields and pixel bytes.
 */
package com.pelvania.inovacemini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelvania.inovacemini.common.utils.SDKUtils;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SDKUtilsTest {
    private final SDKFunctions sensor = SDKFunctions.getInstance();

    @Before
    public void emptySensor() {
        // The sensor comes from getInstance, so templates stored by an earlier test would
        // otherwise change the count and the highest slot.
        sensor.PSEmpty(0);
    }

    @Test
    public void userContentCountsSetSlotsAndFindsTheHighest() {
        int[] slots = {3, 8, 10, 255};
        for (int slot : slots) {
            // Using slot + 1 as the finger number gives each slot a different image; finger 256
            // fills with (byte) 256, which is 0.
            enroll(slot + 1, slot);
        }
        int[] highest = new int[1];
        int[] count = new int[1];
        byte[] persons = new byte[256];

        assertEquals(0, SDKUtils.getUserContent(highest, persons, count));
        assertEquals(255, highest[0]);
        assertEquals(4, count[0]);
        // persons holds slot numbers as bytes in ascending order, so slot 255 is compared as
        // (byte) 255, which is -1; 256 bytes leave room for every slot from 0 to 255.
        assertArrayEquals(new byte[]{3, 8, 10, (byte) 255}, Arrays.copyOf(persons, 4));
    }

    @Test
    public void writeBmpPutsSizeInHeaderAndPixelsAfter1078Bytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] image = new byte[256 * 288];
        for (int i = 0; i < image.length; i++) {
            // (byte) (i * 7) wraps modulo 256 (i = 37 gives 259, stored as 3), so shifted or
            // reordered pixels fail the final comparison.
            image[i] = (byte) (i * 7);
        }

        assertEquals(0, SDKUtils.WriteBmp(context, image));

        byte[] file;
        try (InputStream in = context.openFileInput("finger.bmp")) {
            file = in.readAllBytes();
        }
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("BM", new String(file, 0, 2, "US-ASCII"));
        // Offset 10 holds the pixel data offset: a 14-byte file header, a 40-byte info header and
        // a 256-entry, 4-byte palette make 1078.
        assertEquals(1078, header.getInt(10));
        assertEquals(256, header.getInt(18));
        assertEquals(288, header.getInt(22));
        // Rows are 256 bytes wide, a multiple of 4, so there is no row padding and the file's
        // pixels must equal the array byte for byte.
        assertArrayEquals(image, Arrays.copyOfRange(file, 1078, file.length));
    }

    /** Stores a template made from finger image {@code finger} in {@code slot}, as enrolling does. */
    private void enroll(int finger, int slot) {
        SDKFunctions.touch(TestSupport.finger(finger));
        assertEquals(0, sensor.PSGetImage(0));
        assertEquals(0, sensor.PSGenChar(0, 1));
        assertEquals(0, sensor.PSStoreChar(0, 1, slot));
    }
}
