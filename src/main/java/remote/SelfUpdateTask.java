/*
 * Runs pm install -r through sh -c off the main thread and logs the exit code. The path arrives
 * already quoted, so the shell keeps it as a single argument.
 */
package remote;

import android.content.Context;
import android.os.AsyncTask;

// Installs the add-on's own APK in the background: installing itself ends the add-on's process
public final class SelfUpdateTask extends AsyncTask<Integer, Void, Integer> {

	private final String quotedPath;

	public SelfUpdateTask(Context context, String quotedPath) {
		this.quotedPath = quotedPath;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// Stays 127 when sh cannot be started or the wait is interrupted.
		int exitCode = 127;
		try {
			Process process = Runtime.getRuntime().exec(new String[] {"sh", "-c", "pm install -r " + quotedPath});
			try {
				exitCode = process.waitFor();
			} finally {
				// Also runs when waitFor is interrupted, which ends an install that is still
				// running.
				process.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AddonLogger.info("SelfUpdateTask.java", "doInBackground", " apkPath=" + quotedPath + " exitCode=" + exitCode);
		return exitCode;
	}
}
