// Stand-in for the ID-card SDK's native library (its code can't be had): the Robolectric shadow
// of the Java class that declares the native methods, registered in robolectric.properties. The
// licence check always refuses. Detection measures the pixels of an NV21 frame inside the given
// rectangle: a card is seen where the region has contrast, its back by the red of the emblem.
package stub.senseid;

import com.sensetime.senseid.sdk.ocr.quality.AbstractOcrQualityLibrary;
import com.sensetime.senseid.sdk.ocr.quality.DetectResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@Implements(AbstractOcrQualityLibrary.class)
public class ShadowOcrQualityLibrary {
    public static final int LICENSE_REFUSED = -1;
    public static final int E_NO_HANDLE = -2;
    public static final int E_RECT_OUTSIDE = -3;

    private static final Set<Long> HANDLES = new HashSet<>();
    private static long sNextHandle = 1;

    @RealObject
    private AbstractOcrQualityLibrary mReal;

    @Implementation
    public int nativeCheckLicense(String licenseContent) {
        return LICENSE_REFUSED;
    }

    /** A handle for a readable, non-empty model file; 0 otherwise. */
    @Implementation
    public long nativeCreateHandle(String modelPath) {
        File model = new File(modelPath);
        if (!model.canRead() || model.length() == 0) {
            return 0;
        }
        synchronized (HANDLES) {
            HANDLES.add(sNextHandle);
            return sNextHandle++;
        }
    }

    @Implementation
    public String nativeGetLibraryVersion() {
        // A fixed version string, whatever model or licence is in use.
        return "stand-in-1.0";
    }

    @Implementation
    public void nativeDestroyHandle() {
        synchronized (HANDLES) {
            HANDLES.remove(mReal.a);
        }
    }

    @Implementation
    public DetectResult nativeDetect(byte[] image, int width, int height, int orientation,
                                     int left, int top, int right, int bottom) {
        // The orientation argument is never read: the rectangle is clipped to the frame as it
        // lies, and every score comes from luma statistics and red pixels rather than from a
        // model.
        synchronized (HANDLES) {
            if (!HANDLES.contains(mReal.a)) {
                return new DetectResult(0, null, 0, 0, E_NO_HANDLE, null, null, 0, 0);
            }
        }
        int l = Math.max(left, 0), t = Math.max(top, 0);
        int r = Math.min(right, width), b = Math.min(bottom, height);
        if (l >= r || t >= b) {
            return new DetectResult(0, null, 0, 0, E_RECT_OUTSIDE, null, null, 0, 0);
        }
        int w = r - l, h = b - t;
        byte[] frame = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                toBgr(image, width, height, x, y, frame, 3 * (y * width + x));
            }
        }
        byte[] region = new byte[w * h * 3];
        long sum = 0, sumSquares = 0, gradient = 0;
        int bright = 0, dark = 0, red = 0;
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                int luma = image[y * width + x] & 0xFF;
                sum += luma;
                sumSquares += luma * luma;
                if (x + 1 < r) {
                    gradient += Math.abs(luma - (image[y * width + x + 1] & 0xFF));
                }
                if (y + 1 < b) {
                    gradient += Math.abs(luma - (image[(y + 1) * width + x] & 0xFF));
                }
                bright += luma >= 245 ? 1 : 0;
                dark += luma <= 20 ? 1 : 0;
                int i = 3 * ((y - t) * w + (x - l));
                System.arraycopy(frame, 3 * (y * width + x), region, i, 3);
                int blue = region[i] & 0xFF, green = region[i + 1] & 0xFF, rd = region[i + 2] & 0xFF;
                red += rd > 150 && rd > green + 60 && rd > blue + 60 ? 1 : 0;
            }
        }
        float n = w * h;
        float mean = sum / n;
        double deviation = Math.sqrt(Math.max(0, sumSquares / n - mean * mean));
        float incomplete = 1 - n / ((float) (right - left) * (bottom - top));
        float highLight = clamp(bright / n * 2);
        float dimLight = clamp((90 - mean) / 90);
        float blurry = clamp(1 - gradient / n / 12);
        float occluded = clamp(dark / n * 2);
        float normal = 1 - Math.max(Math.max(incomplete, highLight), Math.max(Math.max(dimLight, blurry), occluded));
        JSONObject quality = new JSONObject();
        try {
            quality.put("side", deviation < 10 ? "none" : red / n > 0.02f ? "back" : "front");
            quality.put("incomplete", incomplete);
            quality.put("high_light", highLight);
            quality.put("dim_light", dimLight);
            quality.put("blurry", blurry);
            quality.put("occluded", occluded);
            quality.put("normal", normal);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new DetectResult(0, frame, height, width, 0, quality.toString(), region, h, w);
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    /** One NV21 pixel (full Y plane, then V and U interleaved for each 2x2 block) as B, G, R. */
    private static void toBgr(byte[] nv21, int width, int height, int x, int y, byte[] out, int i) {
        int luma = nv21[y * width + x] & 0xFF;
        int uv = width * height + (y / 2) * width + (x & ~1);
        int v = (nv21[uv] & 0xFF) - 128, u = (nv21[uv + 1] & 0xFF) - 128;
        out[i] = (byte) clampByte(luma + 1.772f * u);
        out[i + 1] = (byte) clampByte(luma - 0.344f * u - 0.714f * v);
        out[i + 2] = (byte) clampByte(luma + 1.402f * v);
    }

    private static int clampByte(float value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
