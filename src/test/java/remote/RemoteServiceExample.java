/*
 * Drives the binder by raw transaction codes and prints each reply: the descriptor, the app name
 * (3), logging on (14), a command (17), then disabling and re-enabling a launcher package (23,
 * 22). Every call except the descriptor query starts with the interface token. Each reply is
 * rewound before it is read.
 */
package remote;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.Parcel;

import com.telelogos.addon.RemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: hosts RemoteService as the agent app does, binds it and sends a few transactions
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceExample {

	private static final String DESCRIPTOR = "com.telelogos.addon.IRemoteService";

	@Test
	public void run() throws Exception {
		RemoteService service = Robolectric.buildService(RemoteService.class).create().get();
		// onBind is called directly, so transact runs on this thread with no real IPC.
		IBinder binder = service.onBind(new Intent());
		// A debuggable build: the caller check lets the agent through
		service.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

		// INTERFACE_TRANSACTION carries no token, and its reply holds only the descriptor string,
		// with no exception header.
		Parcel reply = send(binder, IBinder.INTERFACE_TRANSACTION, data(false));
		System.out.println("descriptor: " + reply.readString());

		reply = send(binder, 3, data(true));
		// readException consumes the status header that comes before the results, and throws if
		// that header reports an exception.
		reply.readException();
		System.out.println("3 app name: " + reply.readString());

		Parcel data = data(true);
		data.writeInt(1);
		send(binder, 14, data).readException();
		System.out.println("14 logging on: ok, into " + AddonLogger.tempDir + "/java_addon_1.txt");

		data = data(true);
		data.writeString("echo hello world");
		data.writeString("");
		// -1 is clamped to 0 by runCommand, which then waits with no limit. An empty directory
		// means the current one.
		data.writeLong(-1L);
		reply = send(binder, 17, data);
		reply.readException();
		// The reply is runCommand's list: exit code, timeout flag, then the output lines.
		System.out.println("17 echo: " + reply.createStringArrayList());

		// 23 disables the package before 22 enables it again, so the package ends in its starting
		// state.
		for (int code : new int[] {23, 22}) {
			data = data(true);
			data.writeString("com.example.launcher");
			reply = send(binder, code, data);
			reply.readException();
			System.out.println(code + " " + (code == 23 ? "disable" : "enable") + ": " + reply.readInt());
		}
	}

	private static Parcel data(boolean token) {
		Parcel data = Parcel.obtain();
		if (token) {
			data.writeInterfaceToken(DESCRIPTOR);
		}
		return data;
	}

	private static Parcel send(IBinder binder, int code, Parcel data) throws Exception {
		Parcel reply = Parcel.obtain();
		binder.transact(code, data, reply, 0);
		// transact leaves the reply's position at its end, so it must be rewound to 0 before
		// reading.
		reply.setDataPosition(0);
		return reply;
	}
}
