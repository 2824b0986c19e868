/*
 * Removes folder trees depth first: delete empties a folder through deleteContents before removing
 * it, because File.delete fails on a folder that still has entries.
 */
package com.yw.util;

import android.content.Context;

import java.io.File;

/**
 * Clears the files an older install left behind.
 */
public class AppUpgrader {

	/**
	 * Deletes the contents of the app's cache and files folders, then each given path.
	 */
	public static void clearData(Context context, String[] paths) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getFilesDir());
		for (String path : paths) {
			delete(new File(path));
		}
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion there.
		if (files != null) {
			for (File file : files) {
				delete(file);
			}
		}
	}

	private static void delete(File file) {
		deleteContents(file);
		file.delete();
	}
}
