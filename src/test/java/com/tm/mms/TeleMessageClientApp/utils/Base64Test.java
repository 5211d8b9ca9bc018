package com.tm.mms.TeleMessageClientApp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tm.mms.TeleMessageClientApp.AppTestRunner;

@RunWith(AppTestRunner.class)
public class Base64Test {
    /** The app's own codec pads like the platform's, for every tail length, and reads its output back. */
    @Test
    public void encodesLikeThePlatformAndDecodesBack() {
        byte[] all = {(byte) 0xff, 0, 'M', 'a', 'n', (byte) 0x80, 7};
        for (int n = 1; n <= all.length; n++) {
            byte[] in = java.util.Arrays.copyOf(all, n);
            String encoded = Base64.encode(in);
            assertEquals(android.util.Base64.encodeToString(in, android.util.Base64.NO_WRAP), encoded);
            assertArrayEquals(in, Base64.decode(encoded));
        }
    }
}
