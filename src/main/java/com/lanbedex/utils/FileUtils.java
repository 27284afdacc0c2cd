/*
 * Builds paths under external storage for recordings and a log file, creating the subfolder when
 * it is missing. Both name builders return an empty string when storage cannot be written.
 */
package com.lanbedex.utils;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class FileUtils {

	private static final String	TAG	= "tagvc";

	/**
	 * Only wraps the given path and logs it; nothing is checked or created.
	 */
	public static File getRecordFile(String name) {
		File dir = new File(name);
		Log.d(TAG, "Out dir " + dir.getAbsolutePath());

		return dir;
	}

	/**
	 * For example, name "a b" in subfolder "rec" gives a path ending in rec/a_b_ followed by the
	 * date and time to the second and ".wav".
	 */
	public static String getRecordFileName(String subFolder, String name) {
		File dir = getStorageSubFolder(subFolder);
		if (dir != null) {
			Date date = new Date();
			CharSequence dstr = DateFormat.format("MM-dd-yy_kkmmss", date);
			String f = dir.getAbsoluteFile() + File.separator + sanitizeForFile(name) + "_" + dstr + ".wav";
			return f;
		}

		return "";
	}

	public static String getLogFileName() {
		File dir = getStorageSubFolder("funlog");
		if (dir != null) {
			String f = dir.getAbsoluteFile() + File.separator + "log.txt";
			return f;
		}

		return "";
	}

	/**
	 * Returns null, with no fallback, when the storage root cannot be written; the mount state is
	 * only logged.
	 */
	public static File getStorageSubFolder(String subFolder) {

		File dir = Environment.getExternalStorageDirectory();
		if (dir.canWrite()) {
			dir = new File(dir.getAbsolutePath() + File.separator + sanitizeForFile(subFolder));
			if (!dir.exists()) {
				dir.mkdirs();
				Log.d(TAG, "Create directory " + dir.getAbsolutePath());
			}
		} else {
			dir = null;
			String state = Environment.getExternalStorageState();

			Log.d(TAG, "getExternalStorageState state is " + state);
			if (Environment.MEDIA_MOUNTED.equals(state)) {

			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

			}
		}

		return dir;
	}

	/**
	 * Replaces dots, backslashes, angle brackets, colons, semicolons, spaces, quotes and asterisks
	 * with underscores, e.g. "a.b c" gives "a_b_c".
	 */
	public static String sanitizeForFile(String in) {
		return in.replaceAll("[\\.\\\\<>:; \"'\\*]", "_");
	}

}
