/*
 * Appends timestamped lines to java_addon_1.txt in tempDir, and rotates it into a single backup
 * once it grows past MAX_LOG_SIZE. Nothing is written until enabled is true and tempDir is set.
 * The public methods differ only in the prefix they add. write is synchronized so that rotations
 * and appends from several threads do not overlap.
 */
package remote;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AddonLogger {

	// Past this size java_addon_1.txt becomes java_addon_2.txt and a new one starts
	static final long MAX_LOG_SIZE = 512 * 1024;

	public static String tempDir = null;
	public static boolean enabled = false;

	public static void debug(String tag, String message) {
		write("DEBUG " + tag + " " + message);
	}

	public static void info(String file, String method, String message) {
		write("INFO " + file + " " + method + " " + message);
	}

	public static void warn(String file, String method, String level, String message) {
		write(level + " " + file + " " + method + " " + message);
	}

	private static synchronized void write(String line) {
		if (!enabled || tempDir == null) {
			return;
		}
		File logFile1 = new File(tempDir + "/java_addon_1.txt");
		// length() is 0 for a missing file, so the first write never rotates.
		if (logFile1.length() > MAX_LOG_SIZE) {
			File logFile2 = new File(tempDir + "/java_addon_2.txt");
			// Only one older file is kept: the previous backup is deleted before the rename.
			logFile2.delete();
			logFile1.renameTo(logFile2);
		}
		// The timestamp uses the default time zone and a fixed English locale, so its digits do
		// not change with the device language.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
		try (Writer writer = new FileWriter(logFile1, true)) {
			writer.write(date + " " + line + "\n");
		} catch (IOException e) {
			// logging never breaks a job
		}
	}
}
