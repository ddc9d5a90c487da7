/*
 * Restarts the Runner service on every broadcast received: stopping it first makes it begin again
 * even if it was already running.
 */
package ir.norbevik.tamasgoo2.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ir.norbevik.tamasgoo2.services.Runner;

public class NetWatcher extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service_intent = new Intent(context, Runner.class);
		context.stopService(service_intent);
		context.startService(service_intent);
	}

}
