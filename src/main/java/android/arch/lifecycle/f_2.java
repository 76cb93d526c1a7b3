package android.arch.lifecycle;

import android.content.Context;
import android.widget.Toast;

public class f_2 implements Runnable {

	private final int code;
	private final Context context;

	public f_2(int code, Context context) {
		this.code = code;
		this.context = context;
	}

	@Override
	public void run() {
		Toast.makeText(context, "Caller refused (" + code + ")", Toast.LENGTH_LONG).show();
	}
}
