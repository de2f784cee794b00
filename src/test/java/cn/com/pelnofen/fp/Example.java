/*
 * Runs the scanner over the image files named in the comma-separated frames system property. For
 * each file it presses the image as a finger, captures and extracts a feature, and prints whether
 * that feature verifies at level 3 against the first frame's feature, together with the error
 * code.
 */
package cn.com.pelnofen.fp;

import static device.ShadowFingerprintScanner.press;

import cn.com.pelnofen.dev.AraError;
import java.nio.file.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        FingerprintScanner scanner = FingerprintScanner.getInstance();
        AraError e = new AraError();
        scanner.powerOn(e);
        scanner.open(e);
        byte[] enrolled = null;
        for (String frame : System.getProperty("frames").split(",")) {
            press(Files.readAllBytes(Path.of(frame)));
            scanner.capture(e);
            byte[] feature = scanner.extract(e);
            // The first frame's feature becomes the reference, so the first printed line compares
            // a feature with itself.
            enrolled = enrolled == null ? feature : enrolled;
            System.out.println(frame + " " + scanner.verify(feature, enrolled, 3, e) + " " + e.mErrorCode);
        }
        scanner.close(e);
        scanner.powerOff(e);
    }
}
