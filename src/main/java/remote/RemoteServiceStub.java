/*
 * Exposes a Binder interface through which other packages ask this service to perform
 * device-management actions. These cover deleting or exporting two log files, reporting the app
 * name or manufacturer, installing or uninstalling packages, rebooting, and setting the time zone
 * and clock. Other actions toggle device admin, mobile data, unknown sources and status-bar
 * expansion, run commands or settings writes, read an APN column, and pick or restore the home
 * launcher. onTransact first decides whether the caller may use the interface. handleTransaction
 * then reads the arguments of the numbered transaction from the Parcel, calls one of the helper
 * methods below, and writes a no-exception header followed by the result, usually an int 1 or 0.
 * The log-file actions build their paths from AddonLogger.tempDir, which transaction 14 sets
 * through initTempDirectory.
 */
package remote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.telelogos.addon.RemoteService;
import com.telelogos.util.AppUtils;

import files.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as both the interface object and its own binder, identified by the descriptor string
 * attached in the constructor.
 */
public final class RemoteServiceStub extends Binder implements IInterface {
	
	/**
	 * The owning service, used as the Context for every action, either directly or through its
	 * application context.
	 */
	public final RemoteService service;
	
	public RemoteServiceStub(RemoteService service) {
		this.service = service;
		// The same descriptor is what enforceInterface checks incoming calls against and what
		// INTERFACE_TRANSACTION returns, so all three strings must stay identical.
		attachInterface(this, "com.telelogos.addon.IRemoteService");
	}
	
	@Override
	public final IBinder asBinder() {
		return this;
	}
	
	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		Context context = service.getApplicationContext();
		Boolean enabled = false;
		// A debuggable build accepts every caller; otherwise the caller must be signed with a known certificate
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			enabled = true;
		} else {
			PackageManager packageManager = context.getPackageManager();
	        try {
	        	// getNameForUid yields one package name for the calling uid; if that package
	        	// cannot be found, the NameNotFoundException leaves enabled false and the call is
	        	// refused.
	        	Signature[] signatures = packageManager.getPackageInfo(packageManager.getNameForUid(Binder.getCallingUid()), PackageManager.GET_SIGNATURES).signatures;
	        	for (Signature signature : signatures) {
	        		String signatureHash = signature.toCharsString();
	        		if (AppUtils.signatureHashes.get(signatureHash) != null) {
	        			enabled = true;
	        			break;
	        		}
	        	}
	        } catch (PackageManager.NameNotFoundException e) {
	        	e.printStackTrace();
	        }
		}
		if (!enabled) {
			// The refusal notice is posted to the main looper because onTransact runs on a Binder
			// thread, not the UI thread.
			new Handler(Looper.getMainLooper()).post(new RefusedCallerToast(10, context));
		}
		if (enabled) {
			return handleTransaction(code, data, reply, flags);
		} else {
			return false;
		}
    }
	
	/**
	 * Dispatches a caller-approved transaction by its code. Every code in the call-transaction
	 * range must begin with the interface token, so enforceInterface rejects a mismatched client
	 * before any argument is read. Arguments are read in the exact order the client wrote them,
	 * and reordering any read here breaks the wire contract. Unknown codes fall through to
	 * Binder's default handling.
	 */
	public final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		Context context = service.getApplicationContext();
		
		if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
			data.enforceInterface("com.telelogos.addon.IRemoteService");
		}
		switch(code) {

		// Deletes both log files from the temp directory when they exist; the reply carries no
		// payload.
		case 1:
			{
				File logFile1 = new File(AddonLogger.tempDir + "/java_addon_1.txt");
				if (logFile1.exists()) {
					logFile1.delete();
				}
				File logFile2 = new File(AddonLogger.tempDir + "/java_addon_2.txt");
				if (logFile2.exists()) {
					logFile2.delete();
				}
				reply.writeNoException();
			}
			return true;
			
		case 2:
			{
				// Copies both log files, when present, into the directory named by the caller,
				// keeping their file names.
				String targetDirectory = data.readString();
				File logFile1 = new File(AddonLogger.tempDir + "/java_addon_1.txt");
				File targetFile1 = new File(targetDirectory + "/java_addon_1.txt");
				if (logFile1.exists()) {
					FileUtils.copyFile(logFile1, targetFile1);
				}
				File logFile2 = new File(AddonLogger.tempDir + "/java_addon_2.txt");
				File targetFile2 = new File(targetDirectory + "/java_addon_2.txt");
				if (logFile2.exists()) {
					FileUtils.copyFile(logFile2, targetFile2);
				}
				reply.writeNoException();
			}
			return true;
			
		case 3:
			{
				String appName = AddonHelper.getManifestString(context.getApplicationContext(), "app_name");
				reply.writeNoException();
				reply.writeString(appName);
			}
			return true;
			
		// Replies with the manufacturer wrapped as " (X)", or an empty string when
		// getSignedManufacturer's checks fail.
		case 4:
			{
				String manufacturer = getSignedManufacturer(context.getApplicationContext());
				reply.writeNoException();
				reply.writeString(manufacturer);
			}
			return true;
			
		case 5:
			{
				// Reads an APK path and replies 1 if installApplication reports success, 0
				// otherwise.
				String apkFilePath = data.readString();
				Boolean bOk = installApplication(context.getApplicationContext(), apkFilePath);
				int retour = 0;
				if (bOk) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 6:
	        {
	        	Boolean isAdmin = isAdministrator();
				int retour = 0;
				if (isAdmin) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
	        }
			return true;

		case 7:
	        {
	        	// Always answers 1 without reading arguments or doing any work.
	        	reply.writeNoException();
	        	reply.writeInt(1);
	        }
			return true;
			
		case 8:
	        {
	        	Boolean bOk = reboot(context.getApplicationContext());
				int retour = 0;
				if (bOk) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
	        }
			return true;
			
		case 9:
			{
				// Reads a time zone ID and replies 1 when setTimeZone completes without an
				// exception.
				String timeZone = data.readString();
				Boolean bOk = setTimeZone(context.getApplicationContext(), timeZone);
				int retour = 0;
				if (bOk) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 10:
			{
				// Reads an int flag and a date string in dd/MM/yyyy HH:mm:ss form; a flag of 1
				// means the string already holds local time.
				int heureLocale = data.readInt();
				String sDate = data.readString();
				Boolean bOk = synchroDate(context.getApplicationContext(), heureLocale, sDate);
				int retour = 0;
				if (bOk) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 11:
			{
				// Code 11 requests device admin without waiting for the user, while code 12 blocks
				// until the admin screen reports its result.
				Boolean isEnabled = setAdministrator(false);
				int retour = 0;
				if (isEnabled) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 12:
			{
				Boolean isEnabled = setAdministrator(true);
				int retour = 0;
				if (isEnabled) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 13:
			{
				// Any nonzero int turns mobile data on, and zero turns it off.
				Boolean isDataEnabled = data.readInt() != 0;
				Boolean isEnabled = setMobileDataEnabled(isDataEnabled);
				int retour = 0;
				if (isEnabled) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 14:
			{
				// Sets the logger's enabled flag and creates the temp directory that codes 1 and 2
				// rely on.
				Boolean isEnabled = data.readInt() != 0;
				initTempDirectory(isEnabled);
				reply.writeNoException();
			}
			return true;
			
		case 15:
			{
				// Any nonzero int allows installs from unknown sources.
				boolean allowUnknownSources = data.readInt() != 0;
				Boolean bResult = setUnknownSources(allowUnknownSources);
				int retour = 0;
				if (bResult) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 16:
			{
				// Reads a package name; the reply only says whether the uninstall request was
				// submitted.
				String packageToDelete = data.readString();
				Boolean bOk = uninstallApplication(context.getApplicationContext(), packageToDelete);
				int retour = 0;
				if (bOk) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 17:
			{
				Boolean bResult = false;
				// Reads a command, a working directory and a timeout, and replies with a string
				// list. A command of exactly five space-separated words, "settings put <namespace>
				// <key> <value>", is written directly through Settings.Global, System or Secure.
				// For example, "settings put system screen_off_timeout 60000" writes key
				// screen_off_timeout = "60000" in Settings.System. When that write succeeds, the
				// reply is two "0" entries. Any other "settings" command, or a failed write, falls
				// back to running it through AddonHelper.runCommand.
				String exeCommand = data.readString();
				String execDirectory = data.readString();
				long timeout = data.readLong();
				List<String> resultList;
				if (exeCommand.startsWith("settings ")) {
					bResult = false;
					resultList = new ArrayList<String>();
					AddonLogger.debug("launchCommandSettings", " param [" + exeCommand + "]");
					try {
						// split(" ") breaks on single spaces, so a doubled space yields an empty
						// token and changes the count, and such a command skips the direct write.
						String[] tabCmd = exeCommand.split(" ");
						if ((tabCmd != null) && (tabCmd.length == 5) && (tabCmd[1].equalsIgnoreCase("put"))) {
							if (tabCmd[2].equalsIgnoreCase("global")) {
								bResult = (android.provider.Settings.Global.putString(context.getContentResolver(), tabCmd[3], tabCmd[4]));
							} else if (tabCmd[2].equalsIgnoreCase("system")) {
								bResult = (android.provider.Settings.System.putString(context.getContentResolver(), tabCmd[3], tabCmd[4]));
							} else if (tabCmd[2].equalsIgnoreCase("secure")) {
								bResult = (android.provider.Settings.Secure.putString(context.getContentResolver(), tabCmd[3], tabCmd[4]));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					AddonLogger.debug("launchCommandSettings", " bResult [" + bResult + "]");
					if (bResult) {
						// Two entries fill the same two slots that the debug line below reads from
						// the list.
						resultList.add(String.valueOf(0L));
						resultList.add(String.valueOf(0L));
					} else {
						resultList = AddonHelper.runCommand(exeCommand, execDirectory, timeout);
					}
					AddonLogger.debug("Addon::launchCommandSettings", "  resultList [ " + resultList.get(0) + "," + resultList.get(1) + "]");
				}
				else {
					resultList = AddonHelper.runCommand(exeCommand, execDirectory, timeout);
				}
				reply.writeNoException();
				reply.writeStringList(resultList);
			}
			return true;
			
		case 18:
			{
				// Reads a column name and replies with its value from the first APN row, or an
				// empty string.
				String column = data.readString();
				String sValue = getContentResolverColumnValue(context.getApplicationContext(), column);
				reply.writeNoException();
				reply.writeString(sValue);
			}
			return true;
			
		case 19:
			{
				// Reads the launcher package to make default; the reply is 1 only when home
				// resolves to that package afterwards.
				String packageName = data.readString();
				Boolean bResult = setAsDefaultLauncher(context.getApplicationContext(), packageName);
				int retour = 0;
				if (bResult) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 20:
			{
				// Re-enables the launchers that code 19 saved; always replies 1.
				restoreHomePackages();
				reply.writeNoException();
				reply.writeInt(1);
			}
			return true;
			
		case 21:
			{
				// The reply reflects whether the status-bar call succeeded, not which state was
				// requested.
				int iEnable = data.readInt();
				Boolean bEnable;
				if (iEnable == 0){
					bEnable = false;
				} else {
					bEnable = true;
				}
				bEnable = allowStatusBarExpansion(bEnable);
				int retour = 0;
				if (bEnable) {
					retour = 1;
				}
				reply.writeNoException();
				reply.writeInt(retour);
			}
			return true;
			
		case 22:
			{
				String packageName = data.readString();
				// Enables the named package with a pm command; the reply is 1 whatever the
				// command's outcome.
				AddonHelper.runCommand("pm enable " + packageName, "", -1L);
				reply.writeNoException();
				reply.writeInt(1);
			}
			return true;
			
		case 23:
			{
				String packageName = data.readString();
				// Disables the named package with a pm command; the reply is 1 whatever the
				// command's outcome.
				AddonHelper.runCommand("pm disable " + packageName, "", -1L);
				reply.writeNoException();
				reply.writeInt(1);
			}
			return true;
			
		// Standard descriptor query, answered without the interface-token check and without a
		// no-exception header.
		case IBinder.INTERFACE_TRANSACTION:
			reply.writeString("com.telelogos.addon.IRemoteService");
			return true;

		}
		
		return super.onTransact(code, data, reply, flags);
	}
	
	/**
	 * Reports the manufacturer only when the add-on is an active device admin and its package
	 * shares the signature of the "android" package. Otherwise it returns an empty string. A
	 * reported value has a leading space and parentheses, such as " (X)".
	 */
	private String getSignedManufacturer(Context context) {
		String sManufacturer = "";
		if (!isAdministrator()) {
			return sManufacturer;
		} else {
			// Only a package signed with the platform key reports the manufacturer
			if (context.getPackageManager().checkSignatures("android", context.getPackageName()) == PackageManager.SIGNATURE_MATCH) {
				sManufacturer = " (" + Build.MANUFACTURER + ")";
			}
			AddonLogger.debug("getSignedManufacturer", "result=" + sManufacturer);
			return sManufacturer;
		}
	}
	
	/**
	 * Below API 24, installs through the pm command, or through SelfUpdateTask when the APK is
	 * this add-on's own package. From API 24 on, the file is streamed to
	 * AddonHelper.installPackage. The path is first wrapped in quotes unless it already starts
	 * with one; for example, /sdcard/a.apk becomes "/sdcard/a.apk" with literal quote characters.
	 * That quoted form is what the package-name lookup and SelfUpdateTask receive.
	 */
	private Boolean installApplication(Context context, String apkFilePath) {
		AddonLogger.info("Addon.java", "installApplication", " apkPath=" + AppUtils.getApkPackageName(context, apkFilePath) + " context.getPackageName()" + context.getPackageName());
		Boolean result;
		if (Build.VERSION.SDK_INT < 24) {
			Boolean bOk = false;
			AddonLogger.info("Addon.java", "installApplicationBeforeNougat", " apkPath=" + AppUtils.getApkPackageName(context, apkFilePath) + " context.getPackageName()" + context.getPackageName());
			String quotedPath = !apkFilePath.startsWith("\"") ? "\"" + apkFilePath + "\"" : apkFilePath;
			if (AppUtils.getApkPackageName(context, quotedPath).equals(context.getPackageName())) {
				// Installing this add-on's own package is left to a background task
				new SelfUpdateTask(context, quotedPath).execute(new Integer[0]);
				result = true;
			} else {
				String apkPath = apkFilePath;
				// Strips the surrounding quotes again, because the argument array passes the path
				// to pm without a shell, so literal quotes would become part of the file name.
				if (apkPath.length() >= 2 && apkPath.startsWith("\"") && apkPath.endsWith("\"")) {
					apkPath = apkPath.substring(1, apkPath.length() - 1);
				}
				String[] cmd = {"pm", "install", "-r", apkPath};
				try {
					// waitFor blocks the Binder thread until pm finishes; destroy in finally
					// releases the process even when the wait is interrupted.
					Process process = Runtime.getRuntime().exec(cmd);
					try {
						// pm exits with 0 only when the package is installed
						if (process.waitFor() == 0) {
							bOk = true;
						}
					} finally {
						process.destroy();
					}
				} catch (IOException e) {
					e.printStackTrace();
					AddonLogger.warn("Addon.java", "installApplication", "ERROR", " apkPath=" + quotedPath + " IOException");
				} catch (InterruptedException e) {
					e.printStackTrace();
					AddonLogger.warn("Addon.java", "installApplication", "ERROR", " apkPath=" + quotedPath + " InterruptedException");
				}
				AddonLogger.debug("installApplication", " apkPath=" + quotedPath + " result=" + bOk);
				result = bOk;
			}
		} else {
			boolean installed;
			try {
				// A missing or unreadable file is reported as false instead of failing the
				// transaction.
				installed = AddonHelper.installPackage(context, new FileInputStream(apkFilePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				installed = false;
			} catch (IOException e) {
				e.printStackTrace();
				installed = false;
			}
			result = installed;
		}
		return result;
	}

    /**
     * Requests a reboot with no reason string. Returns true only if the call returns without
     * throwing; any exception, such as a missing permission, is swallowed and yields false.
     */
    @SuppressWarnings("ResourceType")
	boolean reboot(Context context)
    {
    	boolean result = false;
		try {
			AddonLogger.debug("reboot", "reboot");
			PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        mPowerManager.reboot(null);
	        result = true;
		} catch(Exception e) {
        }
		return result;
    }
    
    /**
     * Automatic time zone is switched off first so network updates do not replace the zone set
     * here. An exception in either step yields false.
     */
    @SuppressWarnings("deprecation")
	Boolean setTimeZone(Context context, String timezoneID) {
        // Turn off the automatic time zone before setting it
    	Boolean result = false;
        try {
            android.provider.Settings.Global.putInt(context.getContentResolver(), android.provider.Settings.Global.AUTO_TIME_ZONE, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setTimeZone(timezoneID);
            AddonLogger.debug("setTimeZone", "set timezone " + timezoneID + " OK");
            result = true;
        }
        catch (Exception e) {
	    	AddonLogger.warn("Addon.java", "setTimeZone", "WARNING", "Exception");
	    	e.printStackTrace();
        }
        return result;
    }
    
    @SuppressWarnings("deprecation")
	Boolean synchroDate(Context context, int heureLocale, String sDate) {
    	Boolean result = false;
    	try {
    		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
    	    Date date = df.parse(sDate);
    	    if (heureLocale != 1) {
	    	    java.util.TimeZone localTimeZone = java.util.TimeZone.getDefault();
	    	    // getOffset returns milliseconds; the value is kept in seconds for the log line
	    	    // and multiplied back before it is added.
	    	    int offsetFromUtc = localTimeZone.getOffset(date.getTime()) / 1000;
	    	    AddonLogger.info("Addon.java", "synchroDate", "[SYNCHRODATE] offsetFromUtc =" + offsetFromUtc);
	    	    date.setTime(date.getTime() + offsetFromUtc * 1000);
	    	    AddonLogger.info("Addon.java", "synchroDate", "[SYNCHRODATE] heureLocale == 0 dateToSet= " + date.toString());
    	    }
    	    AddonLogger.info("Addon.java", "synchroDate", "BEFORE Calendar[" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "/" + Calendar.getInstance().get(Calendar.MONTH) + "/" + Calendar.getInstance().get(Calendar.YEAR) + " " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND) + "]");
    	    Calendar calendar = Calendar.getInstance();
    	    calendar.setTime(date);
    	    AddonLogger.info("Addon.java", "synchroDate", "AFTER  calendar[" + calendar.get(Calendar.DAY_OF_MONTH) + "/" + calendar.get(Calendar.MONTH) + "/" + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "]");
            // Disabling automatic time keeps network time from resetting the clock; a failure here
            // is ignored and the clock is still set.
            try{
                android.provider.Settings.Global.putInt(context.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 0);
            }catch (Exception e) {
			}
	            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	            am.setTime(calendar.getTimeInMillis());
	            result = true;
    	}
        catch (ParseException e) {
	    	AddonLogger.warn("Addon.java", "synchroDate", "WARNING", "ParseException");
        	e.printStackTrace();
        }
    	return result;
    }

    /**
     * Calls TelephonyManager's setDataEnabled(boolean) through reflection, because the method is
     * looked up by name at run time. Any exception, including a missing method or a refused
     * permission, yields false.
     */
    public final boolean setMobileDataEnabled(boolean enable) {
    	Context context = service.getApplicationContext();
    	Boolean bOk;
    	try {
    		TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		Method method = telephonyService.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
	        if (null != method) method.invoke(telephonyService, enable);
	        bOk = true;
    	}
        catch (Exception e) {
        	bOk = false;
        }
		return bOk;
    }
    
    /**
     * Builds the temp directory as the app's data directory plus "/tmp" and creates it when
     * absent. It then publishes the path in AddonLogger.tempDir, alongside the enabled flag set
     * first. Codes 1 and 2 derive their log-file paths from that field.
     */
    public final void initTempDirectory(boolean bEnabled) {
    	Context context = service.getApplicationContext();
    	AddonLogger.enabled = bEnabled;
    	String tempDirectory = null;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String s = context.getPackageName();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(s, 0);
                s = packageInfo.applicationInfo.dataDir;
                if (s != null) {
                    tempDirectory = s + "/tmp";
                }
            } catch (PackageManager.NameNotFoundException e) {
            	e.printStackTrace();
            }
        }
        File lTempDirectory = new File(tempDirectory);
        if (!lTempDirectory.exists()) lTempDirectory.mkdirs();
    	AddonLogger.tempDir = tempDirectory;
    }
    
    @SuppressWarnings("deprecation")
    public final boolean setUnknownSources(boolean allowUnknownSources) {
    	Context context = service.getApplicationContext();
    	Boolean result = true;
    	try {
	    	int allowUnknownSourcesInt = (allowUnknownSources)?1:0;
	    	int currentValue = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS,0);
	    	if (currentValue != allowUnknownSourcesInt)
	    		result = (android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, String.valueOf(allowUnknownSourcesInt)));
    	}
    	catch(Exception e) {
    		result = false;
    	}
    	AddonLogger.info("Addon.java", "setUnknownSources()", " allow=" + allowUnknownSources + ", result=" + result);
    	return result;
    }
    
    /**
     * Hands the package to PackageInstaller.uninstall with a broadcast PendingIntent for the
     * "ACTION_UNINSTALL_COMPLETE" action. True means only that the request was submitted, since
     * the outcome arrives later through that intent.
     */
    boolean uninstallApplication(Context context, String packageToDelete) {
    	Boolean result = false;
    	try {
        	Intent i = new Intent("ACTION_UNINSTALL_COMPLETE");  
        	PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        	PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, 0);
        	packageInstaller.uninstall(packageToDelete, pending.getIntentSender());
        	result = true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    	AddonLogger.debug("uninstallApplication", " packageName=" + packageToDelete + " result=" + result);
        return result;
    }
    
    /**
     * Queries AddonHelper.APN_URI and returns the named column of the first row as a string. An
     * unknown column, a null value, an empty cursor or any exception all yield "".
     */
    private String getContentResolverColumnValue(Context context, String column) {
    	String sValue = "";
    	try {
    		Cursor cursor = context.getContentResolver().query(AddonHelper.APN_URI, null, null, null, null);
    		if (cursor.moveToFirst()) {
    			int columnIndex = cursor.getColumnIndex(column);
    			if (columnIndex != -1) {
    				String value;
    				try {
    					value = cursor.getString(columnIndex);
    				} catch (Exception e) {
    					value = "";
    				}
    				if (value != null) {
    					sValue = value;
    				}
    			}
    		}
    		cursor.close();
    	}
    	catch (Exception e) {
    		AddonLogger.warn("McNetworkManager", "getDefaultAccesPoint()", "WARNING", " Exception : " + e);
    	}
    	return sValue;
    }
    
    /**
     * Sets the agent state to 1, then re-enables every package listed in the "homePackageNames"
     * preference that setAsDefaultLauncher saved. A missing preference, which returns the
     * "NOPREFSAVED" default, or unparsable JSON leaves the list empty, so nothing is run. The
     * saved list is not cleared here.
     */
    public final void restoreHomePackages() {
    	Context context = service.getApplicationContext();
    	try {
            AddonHelper.setAgentState(context, 1);
			SharedPreferences settings = context.getSharedPreferences("TELELOGOS_AGENT", Context.MODE_PRIVATE);
			List<String> homePackages = new ArrayList<String>();
			String homePackageNames = settings.getString("homePackageNames", "NOPREFSAVED");
			if (!homePackageNames.matches("NOPREFSAVED")) {
				try {
					JSONArray jsonArray = new JSONArray(homePackageNames);
					int nb = jsonArray.length();
					for (int i=0; i<nb; i++)
						homePackages.add(jsonArray.getString(i));
				} catch (JSONException e) {
					homePackages = new ArrayList<String>();
				}
	    	}
			for (String homePackageName : homePackages)
				AddonHelper.runCommand("pm enable " + homePackageName, "", -1L);
    	}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Calls the status bar service's disable(int) method. DISABLE_EXPAND blocks pulling the bar
	 * down, and DISABLE_NONE lifts every restriction. Both flag values are read by reflection as
	 * static fields of the service's runtime class. Any reflection or permission failure yields
	 * false.
	 */
	public final boolean allowStatusBarExpansion(boolean bEnable) {
		Context context = service.getApplicationContext();
		boolean result = false;
    	try {
    		// The status bar service is hidden API, reached through reflection
        	Object statusBarService = context.getSystemService("statusbar");
        	Class<?> statusBarClass = statusBarService.getClass();
        	Method disable = statusBarClass.getMethod("disable", int.class);
			disable.setAccessible(true);
			if (!bEnable) {
		        disable.invoke(statusBarService, statusBarClass.getField("DISABLE_EXPAND").getInt(null));
			}
			else {
		        disable.invoke(statusBarService, statusBarClass.getField("DISABLE_NONE").getInt(null));
			}
			AddonLogger.info("addon", "allowStatusBarExpansion", "Status bar expansion is " + ((bEnable)?"enabled":"disabled"));
			result = true;
		}
        catch (Exception e) {
	        AddonLogger.info("addon", "allowStatusBarExpansion", "Status bar exception : " + e.getMessage());
		}
    	return result;
    }
    
    /**
     * Makes packageName the preferred home activity. When home then resolves to it, the method
     * saves and disables every other launcher. It first sets the agent state to 0 and starts the
     * home intent.
     */
    private boolean setAsDefaultLauncher(Context context, String packageName) {
        Boolean bResult = false;
    	try {
    		context = context.getApplicationContext();
    		AddonHelper.setAgentState(context, 0);
    		Context mContext = context.getApplicationContext();
			if (mContext != null) {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(startMain);
			}
        	PackageManager mgr = context.getPackageManager();
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // CN collects every home activity that matches the default category; it becomes the
            // set that the preferred choice is made among. homePackages leaves out the target and
            // the Settings package, so those two are never disabled.
            List<ComponentName> CN = new ArrayList<ComponentName>();
            List<String> homePackages = new ArrayList<String>();
	        Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> HomeActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (HomeActivities != null) {
                for (ResolveInfo info : HomeActivities) {
                	CN.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                	if ((! info.activityInfo.packageName.equals(packageName)) && (! info.activityInfo.packageName.equals("com.android.settings")))
                		homePackages.add(info.activityInfo.packageName);
                }
            }
	        Intent intent2 = new Intent(Intent.ACTION_MAIN);
	        intent2.addCategory(Intent.CATEGORY_HOME);
	        PackageManager pm = context.getPackageManager();
	        String packageClassName = "";
	        List<ResolveInfo> homeInfo = pm.queryIntentActivities(intent2, 0);
	        // Takes the first home activity declared by packageName, compared case-insensitively,
	        // as the component to prefer.
	        for (ResolveInfo info2 : homeInfo) {
	            if (info2.activityInfo.packageName.equalsIgnoreCase(packageName)) {
	            	packageClassName = info2.activityInfo.name;
	            	break;
	            }
	        }
	        ComponentName cn = new ComponentName(packageName, packageClassName);
	        mgr.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, CN.toArray(new ComponentName[CN.size()]), cn);
		    Intent intent3 = new Intent(Intent.ACTION_MAIN);
		    intent3.addCategory(Intent.CATEGORY_HOME);
	        // The result is decided by what home resolves to after addPreferredActivity, not by
	        // that call itself.
	        ResolveInfo curr_resolveInfo = context.getPackageManager().resolveActivity(intent3, PackageManager.MATCH_DEFAULT_ONLY);
			if (curr_resolveInfo.activityInfo.packageName.equals(packageName)) {
				// Remember and disable the other launchers so they can be restored later
				SharedPreferences settings = context.getSharedPreferences("TELELOGOS_AGENT", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				JSONArray jsonArray = new JSONArray(homePackages);
				editor.remove("homePackageNames");
				editor.putString("homePackageNames", jsonArray.toString());
				editor.commit();
				for (String homePackageName : homePackages)
					AddonHelper.runCommand("pm disable " + homePackageName, "", -1L);
				bResult = true;
			}
	        else {
				bResult = false;
	        }
    	}
		catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}
		return bResult;
    }

	/**
	 * Returns true at once if the add-on is already an active admin. Otherwise it opens the admin
	 * activity in a new task. Without forceClose it returns false right after starting the
	 * activity. With forceClose it resets AddonDeviceAdminActivity.result to 0 and polls it every
	 * 100 ms on the calling thread, returning true only when the activity sets it to 1. An
	 * interrupt ends the wait, and the return value then reflects whatever the field holds.
	 */
	public final boolean setAdministrator(boolean forceClose) {
		Context context = service;
		Boolean isAdministrator = false;
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(context.getApplicationContext(), com.telelogos.addon.AddonDeviceAdminReceiver.class);
        isAdministrator = devicePolicyManager.isAdminActive(componentName);
        if (isAdministrator == false) {
        	AddonLogger.info("Remoteservice.java", "setAdministrator()", "enableDevicePolicyManager() AIDL");
            Intent adminIntent = new Intent(context.getApplicationContext(), com.telelogos.addon.AddonDeviceAdminActivity.class);
            adminIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(adminIntent);
            if (forceClose) {
            	// Wait until the admin activity reports its result
            	com.telelogos.addon.AddonDeviceAdminActivity.result = 0;
            	while (com.telelogos.addon.AddonDeviceAdminActivity.result == 0) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            	}
            	isAdministrator = (com.telelogos.addon.AddonDeviceAdminActivity.result == 1);
            }
        }
		return isAdministrator;
	}
	
	/**
	 * Reports whether AddonDeviceAdminReceiver is an active device admin; getSignedManufacturer
	 * also relies on this check.
	 */
	public final boolean isAdministrator() {
		Context context = service;
		Boolean isAdministrator = false;
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
		context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName componentName = new ComponentName(context.getApplicationContext(),
		com.telelogos.addon.AddonDeviceAdminReceiver.class);
		isAdministrator = devicePolicyManager.isAdminActive(componentName);
		AddonLogger.info("Remoteservice.java", "isAdministrator()", " AIDL result=" + isAdministrator);
		return isAdministrator;

	}
}
