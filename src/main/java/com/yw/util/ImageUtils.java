/*
 * Reads photo orientation, decodes images at reduced size, rotates them and saves them as PNG.
 * saveScaledCopy runs the chain on one file in external storage: it decodes it downsampled, turns
 * it by its EXIF rotation and writes the result back under the same name, replacing the source.
 * rotateBitmap recycles its input, so each step passes a fresh bitmap on.
 */
package com.yw.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    public static int readExifRotation(String orientationPath) {
        int orientChange = 0;
        int orientation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(orientationPath);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return orientChange;
        }
        // Only the three plain rotations map to degrees; normal, mirrored and transposed
        // orientations, and a failed read, give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientChange = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientChange = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientChange = 90;
                break;
            default:
                break;
        }
        return orientChange;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree == 0 || bitmap == null)
            return bitmap;
        Matrix matrix = new Matrix();
        // Rotates about the centre; createBitmap sizes the result to the rotated bounds, so 90 and
        // 270 swap width and height.
        matrix.setRotate(degree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        if (bitmap != null) {
            // The input is recycled, so callers must use only the returned bitmap; with degree 0
            // the input comes back untouched.
            bitmap.recycle();
        }
        return rotatedBitmap;
    }

    public static Bitmap decodeSampledBitmap(File file, int reqresolution) {
        try {
            FileInputStream fileInputStream;
            BitmapFactory.Options options = new BitmapFactory.Options();
            int imageHeight;
            int imageWidth;
            int inSampleSize = 1;

            // The first pass decodes only the dimensions; it consumes the stream, so a new one is
            // opened for the real decode.
            options.inJustDecodeBounds = true;
            fileInputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();

            // Find the correct scale value. It should be the power of 2.
            if (reqresolution <= 0)
                reqresolution = 70;
            imageHeight = options.outHeight;
            imageWidth = options.outWidth;

            // Halves while both halved sides stay at or above the target, then backs off one step:
            // 4000x3000 with target 100 reaches sample 16 at 250x187, backs off to 8 and decodes
            // about 500x375.
            while (true) {
                if (imageWidth / 2 < reqresolution || imageHeight / 2 < reqresolution)
                    break;
                imageWidth /= 2;
                imageHeight /= 2;
                inSampleSize *= 2;
            }
            if (inSampleSize >= 2)
                inSampleSize = inSampleSize / 2; // make image size slightly
            // bigger

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = inSampleSize;
            fileInputStream = new FileInputStream(file);
            Bitmap srcBitmap = BitmapFactory.decodeStream(fileInputStream, null, decodeOptions);
            fileInputStream.close();

            return srcBitmap;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static File tempFile;

    private static void saveAsPng(Bitmap bitmap, String filename) {
        tempFile = new File(Environment.getExternalStorageDirectory(), filename);
        try {
            FileOutputStream out = new FileOutputStream(tempFile);
            // PNG is lossless, so the quality value of 50 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveScaledCopy(String filename) {
        String path = Environment.getExternalStorageDirectory() + "/" + filename;
        File file = new File(Environment.getExternalStorageDirectory(), filename);
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(file, 100);
        // A missing or unreadable file leaves nothing to save.
        if (bitmap == null) {
            return;
        }
        // The EXIF rotation is read from the original file before saveAsPng overwrites it at the
        // same path.
        Bitmap bitmapRotated = ImageUtils.rotateBitmap(bitmap, readExifRotation(path));
        saveAsPng(bitmapRotated, filename);
    }
}
