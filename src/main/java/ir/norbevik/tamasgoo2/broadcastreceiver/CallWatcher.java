/*
 * Drives the Ringtone service from phone-state broadcasts. When the phone rings, it records the
 * time and a ringing flag in Settings and starts the service with the caller's number. Any other
 * state clears the flag and stops the service.
 */
package ir.norbevik.tamasgoo2.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import ir.norbevik.tamasgoo2.services.Ringtone;
import ir.norbevik.tamasgoo2.tools.Settings;

public class CallWatcher extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		Intent service_intent = new Intent(context, Ringtone.class);
		if (extras != null) {
			String state = extras.getString(TelephonyManager.EXTRA_STATE);
			service_intent.putExtra("state", state);
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

				// AudioWatcher compares against this time to skip saving the ringer volume for an
				// hour.
				Settings.setLong("last_call_time", System.currentTimeMillis());

				String phoneNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				service_intent.putExtra("number", phoneNumber);

				Settings.setBoolean("ringing", true);

				context.startService(service_intent);

			} else {
				Settings.setBoolean("ringing", false);
				context.stopService(service_intent);
			}
		}
	}

}
