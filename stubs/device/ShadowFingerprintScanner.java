// Stand-in for the scanner and its native libraries.
package device;

import cn.com.pelnofen.dev.AraError;
import cn.com.pelnofen.fp.FingerprintScanner;
import cn.com.pelnofen.fp.FingerprintScanner.Result;
import com.machinezoo.sourceafis.*;
import java.nio.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.annotation.*;

@Implements(FingerprintScanner.class)
public class ShadowFingerprintScanner {
    private static volatile byte[] finger;
    private static volatile boolean cancelled;
    private static boolean powered, opened;

    public static void press(byte[] raw) {
        finger = raw;
    }

    /**
     * Robolectric runs this empty body in place of FingerprintScanner's static initializer, so
     * that initializer's own code never runs in these tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    private static boolean result(AraError e, boolean ok, int code) {
        e.mErrorCode = ok ? 0 : code;
        return ok;
    }

    private static boolean isOpen(AraError e) {
        return result(e, opened, -1001);
    }

    private static boolean isFrame(byte[] raw, AraError e) {
        return result(e, raw != null && raw.length == 256 * 360, -1006);
    }

    @Implementation
    protected boolean powerOn(AraError e) {
        return powered = result(e, true, 0);
    }

    @Implementation
    protected boolean powerOff(AraError e) {
        powered = false;
        return close(e);
    }

    @Implementation
    protected boolean open(AraError e) {
        return opened = result(e, powered, -1001);
    }

    @Implementation
    protected boolean close(AraError e) {
        opened = false;
        return result(e, true, 0);
    }

    @Implementation
    protected String getDeviceVersion(AraError e) {
        return isOpen(e) ? "stub 1.0" : null;
    }

    @Implementation
    protected String getDeviceSN(AraError e) {
        return isOpen(e) ? "STUB0001" : null;
    }

    @Implementation
    protected boolean hasFinger(AraError e) {
        return isOpen(e) && finger != null;
    }

    @Implementation
    protected byte[] captureRaw(AraError e) {
        if (!isOpen(e))
            return null;
        for (int wait = 0; wait < 500 && !cancelled && finger == null; wait++)
            LockSupport.parkNanos(10_000_000);
        byte[] raw = cancelled ? null : finger;
        result(e, raw != null, cancelled ? -1002 : -1003);
        cancelled = false;
        return raw == null ? null : raw.clone();
    }

    @Implementation
    protected boolean cancel(AraError e) {
        return cancelled = isOpen(e);
    }

    @Implementation
    protected byte[] raw2Bmp(byte[] raw, AraError e) {
        if (!isFrame(raw, e))
            return null;
        ByteBuffer bmp = ByteBuffer.allocate(1078 + raw.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 'B').put((byte) 'M');
        for (int field : new int[] {1078 + raw.length, 0, 1078, 40, 256, -360, 1 | 8 << 16, 0, raw.length, 0, 0, 256, 0})
            bmp.putInt(field);
        for (int grey = 0; grey < 256; grey++)
            bmp.putInt(grey * 0x010101);
        return bmp.put(raw).array();
    }

    @Implementation
    protected byte[] extractFromRaw(byte[] raw, AraError e) {
        return isFrame(raw, e) ? new FingerprintTemplate(new FingerprintImage(256, 360, raw)).toByteArray() : null;
    }

    @Implementation
    protected int verify(byte[] charData, byte[] tempData, AraError e) {
        try {
            e.mErrorCode = 0;
            return (int) Math.min(new FingerprintMatcher(new FingerprintTemplate(charData)).match(new FingerprintTemplate(tempData)), 100);
        } catch (RuntimeException x) {
            e.mErrorCode = -1006;
            return 0;
        }
    }

    @Implementation
    protected byte[] generalize(byte[] c1, byte[] c2, byte[] c3, AraError e) {
        int s12 = verify(c1, c2, e), s13 = verify(c1, c3, e), s23 = verify(c2, c3, e);
        int weakest = Math.min(s12, Math.min(s13, s23));
        return !result(e, weakest >= 48, -2002) ? null : weakest == s23 ? c1 : weakest == s13 ? c2 : c3;
    }

    @Implementation
    protected Result[] compareN(byte[] charData, List<byte[]> tempDatas, int securityLevel, AraError e) {
        if (!result(e, securityLevel >= 1 && securityLevel <= 5, -1006))
            return null;
        List<Result> found = new ArrayList<>();
        for (int i = 0; i < tempDatas.size(); i++) {
            int score = verify(charData, tempDatas.get(i), e);
            if (score >= 36 + 12 * securityLevel)
                found.add(new Result(i, score));
        }
        return found.toArray(new Result[0]);
    }

    @Implementation
    protected float verifyWithIdcardFingerprint(byte[] charData, byte[] tempByte, AraError e) {
        return verify(charData, tempByte, e);
    }

    @Implementation
    protected int getFingerprintQuality(byte[] raw, AraError e) {
        if (!isFrame(raw, e))
            return 0;
        int dark = 0;
        for (byte pixel : raw)
            dark += (pixel & 0xff) < 128 ? 1 : 0;
        return 100 - Math.abs(2 * dark - raw.length) * 100 / raw.length;
    }
}
