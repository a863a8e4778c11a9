package com.midevo.home.bitmap;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Adler32;

/**
 * Util class with {@link Bitmap} related functions.
 */
public class BitmapUtils {

    /**
     * Create a byte[] from a {@link Bitmap}.
     *
     * @param bitmap The bitmap to be converted to byte[].
     * @return The byte[] created from {@code bitmap}, or {@code null} if
     *         {@code bitmap} is {@code null} or on failure.
     */
    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        byte[] byteArray = null;
        if (bitmap != null) {
            // Compress to PNG to avoid any loss in quality.
            int initialBufferSize = bitmap.getWidth() * bitmap.getHeight();
            try (ByteArrayOutputStream bios = new ByteArrayOutputStream(initialBufferSize)) {
                // PNG ignores the quality value. A failed compress returns null.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, bios)) {
                    bios.flush();
                    byteArray = bios.toByteArray();
                }
            } catch (IOException ignore) {
            }
        }
        return byteArray;
    }

    /**
     * Hashes the raw pixel bytes in the bitmap's own format, not the PNG bytes. The same image in
     * a different config gives a different checksum. A null bitmap throws.
     */
    public static long computeBitmapChecksum(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        Adler32 checksum = new Adler32();
        checksum.update(buffer.array());
        return checksum.getValue();
    }
}
