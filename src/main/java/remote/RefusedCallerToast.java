/*
 * A Runnable that shows a long toast with a refused caller's code. It needs a looper thread, such
 * as the main thread.
 */
package remote;

import android.content.Context;
import android.widget.Toast;

public class RefusedCallerToast implements Runnable {

	private final int code;
	private final Context context;

	public RefusedCallerToast(int code, Context context) {
		this.code = code;
		this.context = context;
	}

	@Override
	public void run() {
		Toast.makeText(context, "Caller refused (" + code + ")", Toast.LENGTH_LONG).show();
	}
}
