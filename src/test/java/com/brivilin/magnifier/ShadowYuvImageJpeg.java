/*
 * Replaces YuvImage.compressToJpeg in tests that install this shadow: each pixel of the requested
 * rectangle is turned from NV21 luma and chroma into RGB, the pixels are built into a bitmap, and
 * Bitmap.compress writes that bitmap as JPEG at the given quality.
 */
package com.brivilin.magnifier;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the host's part: Robolectric's YuvImage.compressToJpeg writes nothing, so this
 * shadow converts the NV21 frame to RGB (BT.601) and encodes it as a real JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // The frame's raw NV21 bytes: a full-size Y plane followed by one interleaved chroma plane
        // at half resolution.
        byte[] nv21 = real.getYuvData();
        int width = real.getWidth();
        int height = real.getHeight();
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // One unsigned luma byte per pixel, row by row; the mask turns Java's signed byte
                // into 0..255.
                int lum = nv21[y * width + x] & 0xFF;
                // The chroma plane starts after width × height luma bytes, and each 2×2 block of
                // pixels shares one two-byte pair. For width 640 and height 480, pixel (3, 5)
                // reads at 307200 + 2 × 640 + 1 × 2 = 308482.
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                // NV21 stores V before U; subtracting 128 centres both around zero.
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                // The index is taken relative to the rectangle, so the pixel array holds only the
                // cropped area.
                pixels[(y - rect.top) * rect.width() + (x - rect.left)] = Color.rgb(
                        clamp(lum + 1.402f * v),
                        clamp(lum - 0.344f * u - 0.714f * v),
                        clamp(lum + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        // Rounds and keeps the value in 0..255, since the coefficients can overshoot: luma 255
        // with V at 127 gives 255 + 1.402 × 127 ≈ 433, which becomes 255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
