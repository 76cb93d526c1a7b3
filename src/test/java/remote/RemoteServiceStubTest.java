/*
 * Tests RemoteService's binder one transaction code group at a time, checking the effects on
 * shadowed system services, settings, files and external stub programs. bind gives each test a
 * fresh service marked debuggable, so the caller check admits the test itself unless a test clears
 * that flag. transact writes the token and typed arguments, sends the call, rewinds the reply and
 * consumes its exception header, so each reply starts at its first result. stopLogging resets
 * AddonLogger's static fields, which would otherwise carry over into later tests.
 */
package remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telelogos.addon.AddonDeviceAdminActivity;
import com.telelogos.addon.AddonDeviceAdminReceiver;
import com.telelogos.addon.RemoteService;
import com.telelogos.util.AppUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceStubTest {

	/**
	 * descriptorPingAndAppName also expects this value back from INTERFACE_TRANSACTION.
	 */
	private static final String DESCRIPTOR = "com.telelogos.addon.IRemoteService";

	/**
	 * Gives each test a fresh directory for log copies, working directories and APK files. JUnit
	 * deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RemoteService service;
	private IBinder binder;
	private ShadowPackageManager packages;

	@Before
	public void bind() {
		service = Robolectric.buildService(RemoteService.class).create().get();
		binder = service.onBind(new Intent());
		// Set before any transaction is sent.
		// callerCheckRefusesUnknownCertificateAndAcceptsKnownOne clears the flag again so the call
		// goes through the certificate check.
		service.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		packages = shadowOf(service.getPackageManager());
	}

	@After
	public void stopLogging() {
		// AddonLogger keeps static state, so logging switched on in one test would otherwise keep
		// writing in the next.
		AddonLogger.enabled = false;
		AddonLogger.tempDir = null;
	}

	// Writes the arguments as the stub reads them (String, Integer or Long), sends the transaction and reads the reply's header
	private Parcel transact(int code, Object... args) throws Exception {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(DESCRIPTOR);
		for (Object arg : args) {
			// The argument's type picks the Parcel writer: pass 1 for an int and 1L for a long. A
			// wrong type shifts every later read.
			if (arg instanceof Integer) {
				data.writeInt((Integer) arg);
			} else if (arg instanceof Long) {
				data.writeLong((Long) arg);
			} else {
				// Anything else is cast to String, so a null argument is written as a null string.
				data.writeString((String) arg);
			}
		}
		Parcel reply = Parcel.obtain();
		// transact returns false when the call is not handled, as it is for a refused caller.
		assertTrue(binder.transact(code, data, reply, 0));
		reply.setDataPosition(0);
		// Throws if the reply reports an exception, so a failing call surfaces as the test's own
		// exception.
		reply.readException();
		return reply;
	}

	/**
	 * Registers a package with one signature in the shadow package manager. The string is the hex
	 * text that Signature.toCharsString gives back, which is the same form as the keys of
	 * AppUtils.signatureHashes.
	 */
	private PackageInfo install(String packageName, String signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] {new Signature(signature)};
		packages.installPackage(info);
		return info;
	}

	private List<String> disabledPackages() throws Exception {
		// PM_STUB_STATE names the file where the pm stub lists disabled packages, one per line. A
		// missing file means no package is disabled.
		File state = new File(System.getenv("PM_STUB_STATE"));
		return state.exists() ? Files.readAllLines(state.toPath()) : new ArrayList<String>();
	}

	@Test
	public void callerCheckRefusesUnknownCertificateAndAcceptsKnownOne() throws Exception {
		service.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		install("com.example.agent", "0a0b0c");
		// Maps the calling uid to the installed package, so the check can look up that caller's
		// certificate.
		packages.setNameForUid(4242, "com.example.agent");
		ShadowBinder.setCallingUid(4242);
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(DESCRIPTOR);
		// With an unknown certificate, transact returns false and a toast carrying code 10 is
		// posted to the main looper.
		assertFalse(binder.transact(7, data, Parcel.obtain(), 0));
		// Idling runs the posted RefusedCallerToast, so its text can be inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("10"));

		// Adding the certificate lets the same caller through. Clearing it in finally keeps the
		// static map empty for other tests.
		AppUtils.signatureHashes.put("0a0b0c", "agent");
		try {
			assertEquals(1, transact(7).readInt());
		} finally {
			AppUtils.signatureHashes.clear();
		}
	}

	@Test
	public void descriptorPingAndAppName() throws Exception {
		Parcel reply = Parcel.obtain();
		// The descriptor query has neither a token nor an exception header, so it bypasses
		// transact().
		assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
		reply.setDataPosition(0);
		assertEquals(DESCRIPTOR, reply.readString());
		// 7 answers 1 for an admitted caller, and 3 returns the app name.
		assertEquals(1, transact(7).readInt());
		assertEquals("Remote Addon", transact(3).readString());
	}

	@Test
	public void loggingWritesCopiesAndDeletesTheLog() throws Exception {
		// 14 with 1 turns logging on and places the log under the app's data directory in tmp.
		transact(14, 1);
		File log1 = new File(service.getApplicationInfo().dataDir + "/tmp/java_addon_1.txt");
		// Any logged call works here; 6 leaves an isAdministrator() line.
		transact(6);
		assertTrue(new String(Files.readAllBytes(log1.toPath())).contains("isAdministrator()"));

		// 2 copies the logs into the given directory. Only the first file exists, since nothing
		// has rotated yet.
		transact(2, folder.getRoot().getPath());
		assertTrue(new File(folder.getRoot(), "java_addon_1.txt").length() > 0);
		assertFalse(new File(folder.getRoot(), "java_addon_2.txt").exists());

		// 1 deletes the log. After 14 with 0, later calls write nothing, so the file stays absent.
		transact(1);
		assertFalse(log1.exists());
		transact(14, 0);
		transact(6);
		assertFalse(log1.exists());
	}

	@Test
	public void fullLogRotatesToTheSecondFile() throws Exception {
		transact(14, 1);
		File log1 = new File(AddonLogger.tempDir, "java_addon_1.txt");
		File log2 = new File(AddonLogger.tempDir, "java_addon_2.txt");
		// Growing the file to MAX_LOG_SIZE + 1 = 524289 bytes forces a rotation on the next write,
		// without having to log half a megabyte.
		try (RandomAccessFile file = new RandomAccessFile(log1, "rw")) {
			file.setLength(AddonLogger.MAX_LOG_SIZE + 1);
		}
		transact(6);
		// Rotation moves the whole file to java_addon_2.txt. The new first file holds only the few
		// lines written since then.
		assertEquals(AddonLogger.MAX_LOG_SIZE + 1, log2.length());
		assertTrue(log1.length() > 0 && log1.length() < 1000);

		// The copy includes the backup, and 1 then deletes both files.
		transact(2, folder.getRoot().getPath());
		assertEquals(log2.length(), new File(folder.getRoot(), "java_addon_2.txt").length());
		transact(1);
		assertFalse(log1.exists() || log2.exists());
	}

	@Test
	public void commandsAndSettings() throws Exception {
		// 17 takes a command, a directory and a timeout. The settings write shows up in
		// Settings.Global, and with no output the reply is just the exit code and the timeout
		// flag.
		assertEquals(Arrays.asList("0", "0"), transact(17, "settings put global addon_test 42", "", -1L).createStringArrayList());
		assertEquals("42", Settings.Global.getString(service.getContentResolver(), "addon_test"));
		assertEquals(Arrays.asList("0", "0", "hello world"), transact(17, "echo hello world", "", -1L).createStringArrayList());
		// The expected path is canonical because pwd reports the resolved working directory.
		assertEquals(Arrays.asList("0", "0", folder.getRoot().getCanonicalPath()), transact(17, "pwd", folder.getRoot().getPath(), -1L).createStringArrayList());
		// A 300 ms timeout stops "sleep 10", so element 1 is "1".
		assertEquals("1", transact(17, "sleep 10", "", 300L).createStringArrayList().get(1));
		// A program that cannot be started leaves the exit code at 127.
		assertEquals("127", transact(17, "no-such-command-here", "", -1L).createStringArrayList().get(0));
	}

	@Test
	public void disableThenEnablePackage() throws Exception {
		// 23 disables a package and 22 re-enables it, both answering 1. The effect is read from
		// the pm stub's state file.
		assertEquals(1, transact(23, "com.example.tool").readInt());
		assertTrue(disabledPackages().contains("com.example.tool"));
		assertEquals(1, transact(22, "com.example.tool").readInt());
		assertFalse(disabledPackages().contains("com.example.tool"));
	}

	@Test
	public void defaultLauncherDisablesTheOthersUntilRestored() throws Exception {
		// Two activities answer the home intent, so one can become the default while the other is
		// disabled.
		for (String name : new String[] {"com.example.home", "com.example.other"}) {
			ComponentName home = new ComponentName(name, name + ".Home");
			packages.addActivityIfNotPresent(home);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_HOME);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			packages.addIntentFilterForActivity(home, filter);
		}
		// 19 makes com.example.home the default home. The other home package is saved as a JSON
		// array in preferences and disabled.
		assertEquals(1, transact(19, "com.example.home").readInt());
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		assertEquals("com.example.home", service.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName);
		assertEquals("[\"com.example.other\"]", service.getSharedPreferences("TELELOGOS_AGENT", Context.MODE_PRIVATE).getString("homePackageNames", null));
		assertTrue(disabledPackages().contains("com.example.other"));

		// 20 restores the saved home packages, which re-enables com.example.other.
		assertEquals(1, transact(20).readInt());
		assertFalse(disabledPackages().contains("com.example.other"));
	}

	@Test
	public void installThroughSessionOrPm() throws Exception {
		File apk = folder.newFile("other.apk");
		Files.write(apk.toPath(), new byte[] {1, 2, 3});
		final List<Boolean> finished = new ArrayList<Boolean>();
		// The session callback records whether each install succeeded, so the session path can be
		// checked.
		service.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
			public void onCreated(int sessionId) {}
			public void onBadgingChanged(int sessionId) {}
			public void onActiveChanged(int sessionId, boolean active) {}
			public void onProgressChanged(int sessionId, float progress) {}
			public void onFinished(int sessionId, boolean success) {
				finished.add(success);
			}
		});
		// 5 installs the file at the given path, and a missing file answers 0.
		assertEquals(1, transact(5, apk.getPath()).readInt());
		// Idling the main looper delivers the session's finish callback.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(true), finished);
		assertEquals(0, transact(5, folder.getRoot() + "/missing.apk").readInt());

		// With SDK_INT at 23, installs go through pm install -r instead of a session. finally puts
		// back 35 so later tests use the session path.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		try {
			// pm install -r reaches stubs/pm; its own APK goes to the self-update task
			assertEquals(1, transact(5, apk.getPath()).readInt());
			assertEquals(0, transact(5, folder.getRoot() + "/missing.apk").readInt());
			transact(14, 1);
			// This is the add-on's own resource APK, so it goes to SelfUpdateTask, which answers
			// at once. The log is then polled for up to 100 × 50 ms = 5 s until the task's
			// exitCode line appears.
			assertEquals(1, transact(5, "target/resources.ap_").readInt());
			File log1 = new File(AddonLogger.tempDir, "java_addon_1.txt");
			for (int i = 0; i < 100 && !new String(Files.readAllBytes(log1.toPath())).contains("exitCode=0"); i++) {
				Thread.sleep(50);
			}
			// The double space comes from the message's leading space, and the path appears quoted
			// as it was handed to the shell.
			assertTrue(new String(Files.readAllBytes(log1.toPath())).contains("SelfUpdateTask.java doInBackground  apkPath=\"target/resources.ap_\" exitCode=0"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void uninstall() throws Exception {
		// 16 uninstalls through the package installer, and the shadow keeps the status receiver
		// registered for that package.
		assertEquals(1, transact(16, "com.example.other").readInt());
		assertTrue(shadowOf(service.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("com.example.other") != null);
	}

	// Sends 12 from a binder thread and answers the admin activity that it starts
	private int answerAdministrator(int resultCode) throws Exception {
		// 12 blocks until the admin activity answers, so it runs on its own thread.
		FutureTask<Integer> task = new FutureTask<Integer>(() -> transact(12).readInt());
		Thread thread = new Thread(task);
		thread.start();
		// TIMED_WAITING means the call is waiting for the answer. The isAlive check ends the loop
		// if the call returns early.
		while (thread.getState() != Thread.State.TIMED_WAITING && thread.isAlive()) {
			Thread.sleep(10);
		}
		Intent started = shadowOf(service.getApplication()).getNextStartedActivity();
		// Robolectric does not run the started intent, so the activity is built from it by hand.
		// Its onCreate then requests the add-admin screen.
		Activity activity = Robolectric.buildActivity(AddonDeviceAdminActivity.class, started).create().get();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		// Delivering the result sets AddonDeviceAdminActivity.result, which lets the waiting call
		// return.
		shadowOf(activity).receiveResult(request.intent, resultCode, null);
		return task.get();
	}

	@Test
	public void administratorAndManufacturer() throws Exception {
		// Before the add-on is an admin, 6 answers 0, 4 an empty string, and 11 answers 0 but
		// starts the admin activity.
		assertEquals(0, transact(6).readInt());
		assertEquals("", transact(4).readString());
		assertEquals(0, transact(11).readInt());
		assertEquals(AddonDeviceAdminActivity.class.getName(), shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// 12 answers 0 when the screen is cancelled and 1 when it is accepted.
		assertEquals(0, answerAdministrator(Activity.RESULT_CANCELED));
		assertEquals(1, answerAdministrator(Activity.RESULT_OK));

		ComponentName admin = new ComponentName(service, AddonDeviceAdminReceiver.class);
		// Once the shadow reports the receiver as an active admin, 6 and 11 answer 1.
		shadowOf((DevicePolicyManager) service.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		assertEquals(1, transact(6).readInt());
		assertEquals(1, transact(11).readInt());
		assertEquals("", transact(4).readString());
		// 4 returns the manufacturer only after the add-on's certificate matches that of the
		// android package.
		install("android", "0d0e0f");
		PackageInfo own = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
		own.signatures = new Signature[] {new Signature("0d0e0f")};
		packages.installPackage(own);
		assertEquals(" (" + Build.MANUFACTURER + ")", transact(4).readString());
	}

	@Test
	public void rebootTimeDataAndUnknownSources() throws Exception {
		ContentResolver resolver = service.getContentResolver();
		// 8 reboots through PowerManager, and the shadow counts the reboot.
		assertEquals(1, transact(8).readInt());
		assertEquals(1, shadowOf((PowerManager) service.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());

		TimeZone before = TimeZone.getDefault();
		try {
			// 9 sets the time zone and turns automatic time zone off. The default is restored
			// afterwards because it is JVM-wide.
			assertEquals(1, transact(9, "Asia/Tokyo").readInt());
			assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
			assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME_ZONE));
		} finally {
			TimeZone.setDefault(before);
		}
		// 10 takes an int and a date string. 0 with a dd/MM/yyyy HH:mm:ss text succeeds and turns
		// automatic time off, while 1 with the yyyy-MM-dd HH:mm text answers 0.
		assertEquals(1, transact(10, 0, "24/12/2026 10:30:00").readInt());
		assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME));
		assertEquals(0, transact(10, 1, "2026-12-24 10:30").readInt());

		TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// 13 switches mobile data: 0 turns it off and 1 turns it on.
		assertEquals(1, transact(13, 0).readInt());
		assertFalse(telephony.isDataEnabled());
		assertEquals(1, transact(13, 1).readInt());
		assertTrue(telephony.isDataEnabled());

		// 15 writes the unknown-sources secure setting, 1 or 0.
		assertEquals(1, transact(15, 1).readInt());
		assertEquals(1, Settings.Secure.getInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS));
		assertEquals(1, transact(15, 0).readInt());
		assertEquals(0, Settings.Secure.getInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS));
		// A device that refuses the secure setting throws on the write
		resolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS), false, new ContentObserver(null) {
			public void onChange(boolean selfChange) {
				throw new SecurityException("WRITE_SECURE_SETTINGS");
			}
		});
		// The observer's exception during the write makes 15 answer 0.
		assertEquals(0, transact(15, 1).readInt());
	}

	// The device's preferred access point, as the telephony provider answers it
	public static class ApnProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every query returns the same single row, whatever the URI or selection.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"apn", "name"});
			cursor.addRow(new Object[] {"internet.example", "Example"});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void apnColumnAndStatusBar() throws Exception {
		// Registering under the telephony authority routes queries on APN_URI to this provider.
		Robolectric.setupContentProvider(ApnProvider.class, "telephony");
		// 18 reads the named column of the preferred APN, and an unknown column gives an empty
		// string.
		assertEquals("internet.example", transact(18, "apn").readString());
		assertEquals("", transact(18, "no_such_column").readString());

		ShadowStatusBarManager statusBar = Shadow.extract(service.getSystemService("statusbar"));
		// 21 with 0 stops the status bar from expanding, and 21 with 1 lifts that restriction.
		assertEquals(1, transact(21, 0).readInt());
		assertEquals(ShadowStatusBarManager.DISABLE_EXPAND, statusBar.getDisableFlags());
		assertEquals(1, transact(21, 1).readInt());
		assertEquals(ShadowStatusBarManager.DISABLE_NONE, statusBar.getDisableFlags());
	}
}
