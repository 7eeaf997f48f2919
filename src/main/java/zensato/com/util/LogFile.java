/*
 * Appends time-stamped lines to one text file and deletes it on demand. Both methods are
 * synchronized on the class, so an append and a delete never overlap.
 */
package zensato.com.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The diagnostic log file, in the external storage root so it can be reached without a Context.
 * The Support screen sends it and clears it.
 */
public class LogFile {

	private static final String TAG = LogFile.class.getSimpleName();

	private static final String FILE_NAME = "vpn_log.txt";

	public static File getFile() {
		return new File(Environment.getExternalStorageDirectory(), FILE_NAME);
	}

	/**
	 * Appends one line with the time in front. A file that can't be written is only logged.
	 */
	public static synchronized void writeLog(String text) {
		// A new formatter is made on each call, since a shared SimpleDateFormat isn't thread-safe.
		// Locale.US keeps the digits ASCII whatever the device language.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try {
			// true opens the file for appending and creates it when missing, so each call adds
			// exactly one line.
			FileWriter writer = new FileWriter(getFile(), true);
			writer.write(time + " " + text + "\n");
			writer.close();
		} catch (IOException e) {
			Logger.e(TAG, "writeLog", e);
		}
	}

	public static synchronized void clear() {
		// The result of delete is ignored; a missing file is simply left missing.
		getFile().delete();
	}
}
