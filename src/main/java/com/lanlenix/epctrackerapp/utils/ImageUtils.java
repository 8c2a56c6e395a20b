/*
 * Loads an image from a content or file URI as a bitmap whose sides are reduced by a power of two
 * until neither exceeds the requested dimension, turned upright according to its EXIF orientation.
 * The URI is opened three times: first to read only the bounds, then to read EXIF, then to decode
 * the sampled pixels, since each read consumes its stream.
 */
package com.lanlenix.epctrackerapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.lanlenix.epctrackerapp.filetransferhttp.explorerfile.AFile;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    public static Bitmap getSmallerBitmap(int mDimension, Context context, Uri path) throws FileNotFoundException {

        Bitmap bitmap;
        int scale = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: decodeStream fills outWidth and outHeight without allocating pixels;
        // if decoding fails they are -1, the loop below is skipped and scale stays 1.
        options.inJustDecodeBounds = true;

        BufferedInputStream bis = new BufferedInputStream(context.getContentResolver().openInputStream(path));

        BitmapFactory.decodeStream(bis, null, options);
        AFile.closeQuietly(bis);

        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;

        // Halves both sides until each fits, doubling the sample size; e.g. 4000 x 3000 with
        // mDimension 1000 goes to 2000 x 1500, then 1000 x 750, giving scale 4.
        while (photoWidth > mDimension || photoHeight > mDimension) {
            photoWidth /= 2;
            photoHeight /= 2;
            scale *= 2;
        }

        Log.d(TAG, "SCALE = " + scale);
        Log.d(TAG, "PATH = " + path.getPath());

        // check si la imagen tiene en los exif una informacion de de orientacion, por si viniera cruzada
        // ahora creamos la matrix de rotacion
        options.inSampleSize = scale;
        // Must be false for the second decode to return pixels; with inSampleSize 4, every fourth
        // pixel in each direction is kept.
        options.inJustDecodeBounds = false;


        Matrix matrix = new Matrix();
        InputStream exifStream = null;
        try {
            // EXIF is read through the content resolver, as the pixels are, so file and content
            // URIs both work. If that fails, the matrix stays identity and the image is returned
            // without rotation.
            exifStream = context.getContentResolver().openInputStream(path);
            ExifInterface exif = new ExifInterface(exifStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Orientations not listed, including normal, leave the matrix as identity.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(-90);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AFile.closeQuietly(exifStream);
        }

        // A missing file here throws FileNotFoundException to the caller, as the first open does.
        BufferedInputStream bis2 = new BufferedInputStream(context.getContentResolver().openInputStream(path));

        Bitmap mutated = BitmapFactory.decodeStream(bis2, null, options);
        AFile.closeQuietly(bis2);

        if (mutated == null)
            return null;

        // Applies the EXIF transform with filtering; for the 90 and 270 degree cases, width and
        // height swap in the result.
        bitmap = Bitmap.createBitmap(mutated, 0, 0, mutated.getWidth(), mutated.getHeight(), matrix, true);

        return bitmap;
    }
}
