/*
 * Registers one shared receiver for screen-on and screen-off broadcasts that only prints a line
 * when one arrives; reg creates and registers it on the first call and ignores later calls.
 */
package grem.roothelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class Receiver extends BroadcastReceiver {

	private static Receiver sInst;

	@Override
	public void onReceive(Context
			context, Intent intent) {
		System.out.println("[Receiver]: onReceive");
	}

	public static void reg(Context ctx) {
		if (sInst == null) {
			sInst = new Receiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			ctx.registerReceiver(sInst, filter);
		}
	}
}
