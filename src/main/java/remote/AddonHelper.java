/*
 * Runs commands, installs APKs through a package-installer session, reads string resources by name
 * and stores an agent state flag. A command's stdout and stderr are read by two threads into one
 * synchronized list, while a third thread limits the wait. The exit code and a timeout flag are
 * placed ahead of the output lines. Problems are passed to AddonLogger, which drops them unless
 * logging is enabled.
 */
package remote;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AddonHelper {

	/**
	 * Points at the preferred-APN row of the telephony content provider.
	 */
	public static final Uri APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	// Element 0: the exit code (127 when the command could not be started), element 1: 1 when the timeout stopped it, then its output lines
	public static List<String> runCommand(String command, String directory, long timeout) {
		// Synchronized because the stdout and stderr readers add to it at the same time, so lines
		// from the two streams interleave in the order they arrive.
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		// Stays 127 when exec throws, for example for a program that does not exist.
		int exitCode = 127;
		int timedOut = 0;
		try {
			// A null or empty directory runs the command in this process's working directory.
			File dir = (directory == null || directory.isEmpty()) ? null : new File(directory);
			// exec(String) splits the command on whitespace and uses no shell, so quotes, pipes
			// and redirections are passed through as plain arguments.
			final Process process = Runtime.getRuntime().exec(command, null, dir);
			// Each stream is drained on its own thread, so a process that fills one pipe cannot
			// stall while the other pipe is being read.
			Thread out = readLines(process.getInputStream(), lines);
			Thread err = readLines(process.getErrorStream(), lines);
			// waitFor runs on a separate thread so that the caller can limit the wait with
			// join(timeout).
			Thread waiter = new Thread() {
				@Override
				public void run() {
					try {
						process.waitFor();
					} catch (InterruptedException e) {
					}
				}
			};
			waiter.start();
			// A negative timeout becomes 0, and join(0) waits with no limit. With a timeout of
			// 300, "sleep 10" is still alive afterwards and gets destroyed.
			waiter.join(Math.max(timeout, 0L));
			if (waiter.isAlive()) {
				// destroy only asks the process to end. The waitFor below still blocks until it
				// has exited, so a stopped command reports the killed process's exit code.
				process.destroy();
				timedOut = 1;
			}
			exitCode = process.waitFor();
			// The readers finish when the pipes close. Joining them ensures every line is in the
			// list before it is copied.
			out.join();
			err.join();
		} catch (IOException e) {
			AddonLogger.warn("AddonHelper.java", "runCommand", "WARNING", " command=" + command + " IOException");
		} catch (InterruptedException e) {
			AddonLogger.warn("AddonHelper.java", "runCommand", "WARNING", " command=" + command + " InterruptedException");
		}
		// The result layout: for example, "echo hello world" gives ["0", "0", "hello world"].
		List<String> result = new ArrayList<String>();
		result.add(String.valueOf(exitCode));
		result.add(String.valueOf(timedOut));
		result.addAll(lines);
		AddonLogger.debug("runCommand", " command=" + command + " result=" + result);
		return result;
	}

	/**
	 * Reads until the end of the stream. An IOException just ends the thread, keeping the lines
	 * read so far.
	 */
	private static Thread readLines(final InputStream stream, final List<String> lines) {
		Thread reader = new Thread() {
			@Override
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
					String line;
					while ((line = in.readLine()) != null) {
						lines.add(line);
					}
				} catch (IOException e) {
				}
			}
		};
		reader.start();
		return reader;
	}

	/**
	 * Always closes the given stream. It returns true as soon as the commit is requested, and the
	 * install outcome arrives later as an ACTION_INSTALL_COMPLETE broadcast. An IOException from
	 * creating the session or writing to it propagates to the caller.
	 */
	public static boolean installPackage(Context context, InputStream in) throws IOException {
		PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		int sessionId = packageInstaller.createSession(params);
		PackageInstaller.Session session = packageInstaller.openSession(sessionId);
		try (OutputStream out = session.openWrite("package", 0, -1)) {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// fsync flushes the written bytes into the session before it is committed.
			session.fsync(out);
		} finally {
			in.close();
		}
		// Using sessionId as the request code keeps the PendingIntents of different installs
		// distinct.
		PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, new Intent("ACTION_INSTALL_COMPLETE"), 0);
		session.commit(pending.getIntentSender());
		session.close();
		AddonLogger.debug("installPackage", " sessionId=" + sessionId + " committed");
		return true;
	}

	public static String getManifestString(Context context, String name) {
		// getIdentifier returns 0 when this package has no string resource with that name, and
		// that case gives an empty string.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return (id != 0) ? context.getString(id) : "";
	}

	// 0 when another launcher is made default, 1 when the home packages are restored
	public static void setAgentState(Context context, int state) {
		// commit writes synchronously, so the state is stored by the time the method returns.
		context.getSharedPreferences("TELELOGOS_AGENT", Context.MODE_PRIVATE).edit().putInt("agentState", state).commit();
	}
}
