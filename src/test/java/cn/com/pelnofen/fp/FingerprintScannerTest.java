/*
 * Tests FingerprintScanner under Robolectric: each test starts powered on and open, presses seeded
 * synthetic frames, and checks results together with the error code left in the shared AraError.
 */
package cn.com.pelnofen.fp;

import static device.ShadowFingerprintScanner.press;
import static org.junit.Assert.*;

import cn.com.pelnofen.dev.AraError;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintScannerTest {
    private final FingerprintScanner scanner = FingerprintScanner.getInstance();
    /**
     * Every call in a test writes into this one holder, so each mErrorCode assertion reads the
     * code set by the call just before it.
     */
    private final AraError e = new AraError();

    /**
     * Builds a 256x360 frame from the cosine of an angle that rises along each row and is bent by
     * 40 seeded point centres, each adding or subtracting its atan2 angle; bytes span 28 to 228,
     * and the same seed gives the same frame.
     */
    private static byte[] frame(long seed) {
        double[] cores = new Random(seed).doubles(80).toArray();
        byte[] raw = new byte[256 * 360];
        for (int i = 0; i < raw.length; i++) {
            double angle = 0.7 * (i % 256);
            for (int k = 0; k < 80; k += 2)
                angle += (k % 4 - 1) * Math.atan2(i / 256 - 360 * cores[k], i % 256 - 256 * cores[k + 1]);
            raw[i] = (byte) (128 + 100 * Math.cos(angle));
        }
        return raw;
    }

    @Before
    public void open() {
        scanner.powerOn(e);
        scanner.open(e);
    }

    @Test
    public void powerOpenIdentity() {
        assertNotNull(scanner.getDeviceSN(e));
        scanner.powerOff(e);
        // powerOff also closes the scanner, so reopening fails and capture reports -1001.
        assertFalse(scanner.open(e));
        assertNull(scanner.capture(e));
        assertEquals(-1001, e.mErrorCode);
    }

    @Test
    public void fingerAndCapture() {
        byte[] raw = frame(1);
        press(raw);
        // The cancel makes the next capture return null with -1002, and that capture clears it, so
        // the following capture returns the pressed frame.
        assertTrue(scanner.hasFinger(e) && scanner.cancel(e));
        assertNull(scanner.capture(e));
        assertEquals(-1002, e.mErrorCode);
        // Pixel (5,7) is column 5 of row 7, compared unsigned.
        assertEquals(raw[256 * 7 + 5] & 0xff, scanner.capture(e).getPixel(5, 7) & 0xff);
        assertTrue(scanner.getFingerprintQuality(raw, e) > scanner.getFingerprintQuality(new byte[raw.length], e));
    }

    @Test
    public void enrolAndMatch() {
        press(frame(2));
        byte[] b = scanner.extract(e);
        // Frame 1 is pressed last, so the extract inside the first verify below reads it again.
        press(frame(1));
        byte[] a = scanner.extract(e);
        assertArrayEquals(a, scanner.generalize(a, a, a, e));
        // b comes from another seed, so the weakest of the three pairs fails and the code is
        // -2002.
        assertNull(scanner.generalize(a, a, b, e));
        assertEquals(-2002, e.mErrorCode);
        assertTrue(scanner.verify(a, scanner.extract(e), 5, e));
        assertFalse(scanner.verify(a, b, 1, e));
        assertEquals(-2004, e.mErrorCode);
        // Level 6 is out of range, so even identical templates fail with -1006.
        assertFalse(scanner.verify(a, a, 6, e));
        assertEquals(-1006, e.mErrorCode);
        // Only a, at index 1, should match.
        assertEquals(1, scanner.compareN(a, Arrays.asList(b, a), 3, e)[0].index);
        assertTrue(scanner.verifyWithIdcardFingerprint(a, a, e) >= 96);
    }
}
