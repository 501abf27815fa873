/*
 * Loads a photo file into a bitmap small enough for the app. A bounds-only pass reads the photo's
 * size, and a power-of-two sample size cuts the memory used in decoding. A matrix then scales the
 * result down into the maximum box and rotates it by the EXIF orientation tag.
 */
package com.velrero.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.velrero.constants.Constants;

import java.io.IOException;

public final class ImageResizeUtils {

    /**
     * Decodes the photo at path within Constants.MAX_PHOTO_WIDTH x MAX_PHOTO_HEIGHT and turns it
     * upright by its EXIF orientation.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode " + path);
        }

        int sampleSize = 1;
        // Doubles the sample size while halving once more would still leave a side at least the
        // maximum. Example: a 4000x3000 photo with a 1024x1024 maximum stops at 2, since 1000 and
        // 750 are both below 1024.
        while (options.outWidth / (sampleSize * 2) >= Constants.MAX_PHOTO_WIDTH
                || options.outHeight / (sampleSize * 2) >= Constants.MAX_PHOTO_HEIGHT) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        Matrix matrix = new Matrix();
        // Never scales up, because the factor is capped at 1, and the smaller ratio keeps the
        // aspect. Continuing the example, 2000x1500 gives 0.512 and a 1024x768 bitmap.
        float scale = Math.min(1f, Math.min((float) Constants.MAX_PHOTO_WIDTH / bitmap.getWidth(),
                (float) Constants.MAX_PHOTO_HEIGHT / bitmap.getHeight()));
        matrix.postScale(scale, scale);

        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }
        // With neither scaling nor rotation, the decoded bitmap is returned as it is, without
        // making a copy.
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
