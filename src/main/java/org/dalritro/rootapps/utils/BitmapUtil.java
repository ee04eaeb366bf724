/*
 * Converts bitmaps to PNG byte arrays and back. Both directions pass null through, so an app
 * without an icon round-trips as null.
 */
package org.dalritro.rootapps.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Icons as PNG bytes for the database; null stays null.
 */
public class BitmapUtil {

    public static byte[] toByte(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap fromByte(byte[] bytes) {
        // BitmapFactory returns null for bytes it cannot decode, so callers get null both for no
        // data and for bad data.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
