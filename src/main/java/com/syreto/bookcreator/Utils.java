/*
 * Shrinks picture files as they are decoded and rewrites them upright. decodeSampledBitmapFromFile
 * reads only the picture's bounds, picks a power-of-two sample size from them and then decodes for
 * real. decodeAndRotateSampledBitmapToFile calls it with 1024 for both bounds, reads the EXIF
 * orientation, turns the bitmap when needed and writes the result over the same file. The methods
 * are static and keep no state besides the log tag.
 */
package com.syreto.bookcreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers shared by the screens
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    // Bounds that a picture put into a book is downsampled toward
    private static final int MAX_PICTURE_SIZE = 1024;

    /**
     * Decode a picture file, downsampled by the largest power of two that keeps both sides at or
     * above the requested bounds
     *
     * @param path path of the picture file
     * @param reqWidth requested width
     * @param reqHeight requested height
     * @return the decoded bitmap, or null when the file can't be decoded
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels, so the size is known before any memory is spent.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // The size doubles while halving once more still leaves both sides at or above the bounds.
        // For example, 4000x3000 with 1024 bounds gives 2 (2000x1500), because 4000/4 = 1000 is
        // under 1024.
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        // Must be cleared, or the second decode would again return only the bounds and no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decode a picture file downsampled, turn it upright by its EXIF orientation and write it back
     * to the same path (PNG for a .png file, JPEG otherwise)
     *
     * @param path path of the picture file
     * @return true if the picture was written back and false otherwise
     */
    public static boolean decodeAndRotateSampledBitmapToFile(String path) {
        Bitmap bitmap = decodeSampledBitmapFromFile(path, MAX_PICTURE_SIZE, MAX_PICTURE_SIZE);
        if (bitmap == null) {
            Log.w(TAG, "Unable to decode picture: " + path);
            return false;
        }

        // Stays 0 for a normal, missing or mirrored orientation, so such pictures are written back
        // unturned.
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to read the orientation of: " + path);
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // A 90 or 270 degree turn swaps the sides, so a 400x200 picture comes back 200x400.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        }

        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "Unable to write picture: " + path);
            return false;
        } finally {
            // Recycled whether or not the write worked, so the bitmap can't be used after this
            // method.
            bitmap.recycle();
        }
    }
}
