/*
 * Asks the user to make the add-on a device administrator by opening the system's add-admin screen
 * for AddonDeviceAdminReceiver. The answer goes into the static result field, which is volatile so
 * that a thread waiting on it sees the write, and then the activity closes.
 */
package com.telelogos.addon;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class AddonDeviceAdminActivity extends Activity {

	// 0 while the user has not answered, 1 when the add-on became admin, 2 otherwise
	public static volatile int result = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AddonDeviceAdminReceiver.class));
		// Request code 1 is never checked in onActivityResult, so any result that comes back
		// counts as the answer.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK records 2, including a cancelled or dismissed screen.
		result = (resultCode == RESULT_OK) ? 1 : 2;
		finish();
	}
}
