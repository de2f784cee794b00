/*
 * Wraps a native fingerprint library behind one shared instance. Native methods power the device,
 * capture images, extract and merge features, and match them. The Java methods chain those calls:
 * capture runs captureRaw, then raw2Bmp, then BitmapFactory; extract passes captureRaw output to
 * extractFromRaw; verify checks a native match score against a security level. Every method
 * reports its status through the AraError it is given, and the Java methods read or overwrite its
 * mErrorCode after the native calls.
 */
package cn.com.pelnofen.fp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.pelnofen.dev.AraError;
import cn.com.pelnofen.dev.IDevice;

import java.util.List;

/**
 * Pelnofen Fingerprint Scanner.
 * <p>
 * A fingerprint scanner is used to scan fingerprint.
 */
public class FingerprintScanner implements IDevice {
    static {
        // The libraries load in this order when the class is first initialized; if any one is
        // missing, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("usb-1.0");
        System.loadLibrary("ftrScanAPI");
        System.loadLibrary("AraBMApiFpAlgorithm");
        System.loadLibrary("AraBMApiDev");
        System.loadLibrary("AraBMApiFp");
    }

    /**
     * Holds one hit from compareN: the position of the template in the tempDatas list and its
     * comparison score.
     */
    public final static class Result {
        public int index;
        public int score;

        public Result(int _index, int _score) {
            index = _index;
            score = _score;
        }
    }

    protected static FingerprintScanner sScanner = null;

    protected FingerprintScanner() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the
     * protected constructor routes outside callers through here.
     */
    public static FingerprintScanner getInstance() {
        if (sScanner != null) {
            return sScanner;
        } else {
            sScanner = new FingerprintScanner();
            return sScanner;
        }
    }

    public native boolean powerOn(AraError e);

    public native boolean powerOff(AraError e);

    public native boolean open(AraError e);

    public native boolean close(AraError e);

    public native String getDeviceVersion(AraError e);

    public native String getDeviceSN(AraError e);

    public native byte[] captureRaw(AraError e);

    public Bitmap capture(AraError e) {
        byte[] raw = captureRaw(e);
        // An early null return leaves mErrorCode as captureRaw or raw2Bmp set it.
        if (raw == null || raw.length == 0) {
            return null;
        }
        byte[] bmp = raw2Bmp(raw, e);
        if (bmp == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        if (bitmap != null) {
            e.mErrorCode = 0;
            return bitmap;
        } else {
            // The native steps succeeded, but the BMP bytes could not be decoded, so this sets its
            // own code.
            e.mErrorCode = -1007;
            return null;
        }
    }

    public native boolean cancel(AraError e);

    public native byte[] raw2Bmp(byte[] raw, AraError e);

    public native boolean hasFinger(AraError e);

    public byte[] extract(AraError e) {
        byte[] raw = captureRaw(e);
        // A null capture is passed on as null, keeping captureRaw's error code.
        return raw == null ? null : extractFromRaw(raw, e);
    }

    public native byte[] extractFromRaw(byte[] raw, AraError e);

    private static native byte[] extractFromRaw(byte[] raw, int width, int height, AraError e);

    public native byte[] generalize(byte[] charData1, byte[] charData2, byte[] charData3, AraError e);

    public boolean verify(byte[] charData, byte[] tempData, int securityLevel, AraError e) {
        int score = verify(charData, tempData, e);
        // Thresholds apply only when the native match succeeded. For levels 1 to 5 they are 48 +
        // 12 × (level − 1); for example, level 3 needs 72, so a score of 65 sets -2004. Any other
        // level sets -1006.
        if (e.mErrorCode == 0) {
            switch (securityLevel) {
                case 1:
                    if (score < 48)
                        e.mErrorCode = -2004;
                    break;
                case 2:
                    if (score < 60)
                        e.mErrorCode = -2004;
                    break;
                case 3:
                    if (score < 72)
                        e.mErrorCode = -2004;
                    break;
                case 4:
                    if (score < 84)
                        e.mErrorCode = -2004;
                    break;
                case 5:
                    if (score < 96)
                        e.mErrorCode = -2004;
                    break;
                default:
                    e.mErrorCode = -1006;
                    break;
            }
        }
        return e.mErrorCode == 0;
    }

    public native int verify(byte[] charData, byte[] tempData, AraError e);

    /**
     * 从若干模板中找出与给定特征匹配的模板。
     *
     * @param charData
     *            特征
     * @param tempDatas
     *            模板列表
     * @param securityLevel
     *            安全级别
     * @param e
     *            匹配错误
     * @return 匹配结果数组，每个元素包含模板在列表中的下标和比对分数
     */
    public native Result[] compareN(byte[] charData, List<byte[]> tempDatas, int securityLevel, AraError e);

    /**
     * 将特征与身份证指纹进行比对。
     */
    public native float verifyWithIdcardFingerprint(byte[] charData, byte[] tempByte, AraError e);

    /**
     * 获取指纹图像质量
     *
     * @param e
     *             错误代码
     */
    public native int getFingerprintQuality(byte[] raw, AraError e);
}
