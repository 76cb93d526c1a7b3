/*
 * Holds the map of accepted caller certificates and reads the package name out of an APK file.
 */
package com.telelogos.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

public final class AppUtils {

	// Certificates (Signature.toCharsString()) of the trusted callers, each with a name; none ships
	public static final Map<String, String> signatureHashes = new HashMap<String, String>();

	public static String getApkPackageName(Context context, String apkPath) {
		// A path wrapped in double quotes is unwrapped first. The length check stops a lone quote
		// from reaching substring(1, 0).
		if (apkPath.length() >= 2 && apkPath.startsWith("\"") && apkPath.endsWith("\"")) {
			apkPath = apkPath.substring(1, apkPath.length() - 1);
		}
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		// A missing, unreadable or non-APK file gives an empty string, never null.
		return (info != null) ? info.packageName : "";
	}
}
