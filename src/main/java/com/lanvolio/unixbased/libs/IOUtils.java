/*
 * Static file helpers: free space on mounted external storage, filename cleanup, whole-file text
 * reading and writing, and recursive deletion. The read and write helpers return null or false on
 * failure instead of throwing. Recursive deletion reports to an optional IOProgress, whose depth
 * counter lets nested calls share one started and one finished callback for the whole tree.
 */
package com.lanvolio.unixbased.libs;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class IOUtils {
	
	private static final String TAG = "DS_IO";

	/**
	 * Every level of a recursive delete shares one instance of this callback. isStarted and the
	 * totals persist after finished, so call reset before reusing it.
	 */
	public static abstract class IOProgress {

		private boolean isStarted = false;
		private int depth = 0;
		private long totalBytes = 0L;
		private int totalFiles = 0;

		private void start() {
			if (!isStarted) {
				isStarted = true;
				started();
			}
			depth++;
		}

		private void update(long bytes, boolean isFile) {
			if (isFile) totalFiles++;
			totalBytes += bytes;
			updated(totalBytes, totalFiles);
		}

		/**
		 * Only the outermost level fires finished, and inner levels just unwind depth. For
		 * example, deleting a/ with subfolder b/: depth goes 1, then 2, drops back to 1 when b
		 * finishes, and a's finish then reports the totals.
		 */
		private void finish() {
			if (depth > 1) {
				depth--;
			} else {
				finished(totalBytes, totalFiles);
			}
		}

		public void reset() {
			isStarted = false;
			depth = 0;
			totalBytes = 0L;
			totalFiles = 0;
		}

		public abstract void started();
		public abstract void updated(long totalBytes, int totalFiles);
		public abstract void finished(long totalBytes, int totalFiles);
	}

	public static final int KiB = 1024;
	public static final int MiB = KiB * KiB;

	public static long getAvailableExternalStorage() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return 0;

		File f = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(f.getAbsolutePath());

		return sf.getAvailableBytes();
	}

	public static String getValidFilename(String filename) {
		// Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets
		// and pipe, so "a:b?.txt" becomes "ab.txt".
		return filename.replaceAll("[\\\\/:*?\"<>|]", "");
	}

	public static String loadStringFromFile(String path, String encoding) {
		File f = new File(path);

		if (!f.exists()) {
			if (DebugUtils.isDebugMode) {
				Log.w(TAG, "Failed to load string. File not found.");
				Log.v(TAG, "Path: " + path);
			}
			return null;
		}


		if (encoding == null) encoding = StandardCharsets.UTF_8.displayName();

		try {
			FileInputStream is = new FileInputStream(f);
			String str = loadStringFromInputStream(is, encoding);
			is.close();

			return str;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String loadStringFromInputStream(InputStream is, String encoding) {
		if (encoding == null) encoding = StandardCharsets.UTF_8.displayName();

		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader r = new BufferedReader(new InputStreamReader(is, encoding));

			String line;
			while ((line = r.readLine()) != null) {
				// The separator goes only between lines, so line endings are normalised to \n and
				// a trailing newline is dropped.
				if (sb.length() > 0) sb.append("\n");
				sb.append(line);
			}
			r.close();

			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static boolean saveStringToFile(String str, String path) {
		// Rebuilds the parent directory by dropping the last path segment and creates it if
		// missing. str.getBytes uses the platform default charset.
		String[] paths = path.split(File.separator);
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < paths.length - 1; i++) {
			sb.append(paths[i]);
			sb.append(File.separator);
		}
		final File dir = new File(sb.toString());
		if (!dir.exists()) dir.mkdirs();

		final File f = new File(path);

		try {
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(str.getBytes());
			fos.close();

			return true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to save string");
			if (DebugUtils.isDebugMode) e.printStackTrace();
		}

		return false;
	}

	public static boolean deleteDirectory(String path) {
		return deleteDirectory(new File(path), null);
	}

	/**
	 * Deletes the contents depth-first and then the directory itself. Only the top path's own
	 * delete result is returned, and a nonexistent path yields false.
	 */
	public static boolean deleteDirectory(File path, IOProgress progress) {
		if (progress != null) progress.start();

		boolean isSuccess;
		if (path.exists() && path.isDirectory()) {
			File[] list = path.listFiles();
			if (list != null) {

				for (File f : list) {
					if (f.isDirectory()) {
						deleteDirectory(f, progress);
					} else {
						// The size is read before deleting because File.length reports 0 once the
						// file is gone.
						long size = f.length();
						f.delete(); // XXX: return value is ignored.

						if (progress != null) progress.update(size, true);
					}
				}
			}

			isSuccess = path.delete();
		} else if (path.exists()) {
			isSuccess = path.delete();
		} else {
			isSuccess = false;
		}

		if (progress != null) progress.finish();

		return isSuccess;
	}

	public static boolean deleteFile(String path) {
		File f = new File(path);
		return f.delete();
	}

}
