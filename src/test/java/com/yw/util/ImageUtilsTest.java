/*
 * Writes blank bitmaps to files and checks ImageUtils' sampled decoding and rotation. It also
 * checks the upright in-place re-save against image sizes, the PNG header and the EXIF rotation.
 */
package com.yw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ImageUtils: the power-of-two sampled decode, the rotation and the rotated PNG copy it saves.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	/**
	 * Compresses a blank w x h image in the given format at quality 90 and returns the same file.
	 */
	private static File write(File file, int w, int h, Bitmap.CompressFormat format) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		}
		return file;
	}

	@Test
	public void decodeSampledBitmapHalvesDownToOneStepAboveTheResolution() throws Exception {
		// 1000x800 at 100: halving stops at 125x100 (sample 8), then one step back gives 4
		File file = write(File.createTempFile("img", ".png"), 1000, 800, Bitmap.CompressFormat.PNG);
		Bitmap bitmap = ImageUtils.decodeSampledBitmap(file, 100);
		// 1000/4 and 800/4.
		assertEquals(250, bitmap.getWidth());
		assertEquals(200, bitmap.getHeight());
		// A missing file gives null instead of an exception.
		assertNull(ImageUtils.decodeSampledBitmap(new File(file.getPath() + ".missing"), 100));
	}

	@Test
	public void rotateBitmapTurnsAndRecyclesTheInput() {
		Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// At 0 degrees the input itself comes back, not recycled.
		assertTrue(ImageUtils.rotateBitmap(source, 0) == source);
		Bitmap rotated = ImageUtils.rotateBitmap(source, 90);
		assertEquals(20, rotated.getWidth());
		assertEquals(40, rotated.getHeight());
		// The input is recycled after turning, so callers must use only the returned bitmap.
		assertTrue(source.isRecycled());
	}

	@Test
	public void saveScaledCopyOverwritesThePhotoWithAnUprightPng() throws Exception {
		// Written under external storage because saveScaledCopy takes a name relative to that
		// directory.
		File photo = write(new File(Environment.getExternalStorageDirectory(), "photo.jpg"), 400, 200,
				Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		assertEquals(90, ImageUtils.readExifRotation(photo.getPath()));

		ImageUtils.saveScaledCopy("photo.jpg");

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPath(), options);
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(photo)) {
			in.read(head);
		}
		// The first four bytes are the start of the PNG signature, so the .jpg name now holds PNG
		// data.
		assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
		assertEquals(200, options.outWidth);
		// The 400x200 photo, turned by its EXIF 90 degrees, is saved as 200x400.
		assertEquals(400, options.outHeight);

		// A missing photo leaves nothing to save
		ImageUtils.saveScaledCopy("missing.jpg");
		// No file is created for a missing name.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "missing.jpg").exists());
	}
}
