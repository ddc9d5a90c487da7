package ir.norbevik.tamasgoo2.broadcastreceiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.util.Log;

import ir.norbevik.tamasgoo2.services.SmsService;

public class IncomingSms extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = "";

		String senderNum = "";

		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			try {
				Object[] pdusObj = (Object[]) bundle.get("pdus");

				// A long SMS arrives as several PDUs. The bodies are joined in order, and the
				// sender is taken from the last part.
				for (int i = 0; i < pdusObj.length; i++) {
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

					senderNum = currentMessage.getDisplayOriginatingAddress();
					String m = currentMessage.getDisplayMessageBody();

					if (m != null) {
						message += m;
					}
				}

				if (senderNum == null)
					senderNum = "";

			} catch (Exception e) {
				Log.e("test", "IncomingSms: Exception smsReceiver" + e);
				return;
			}
			final Intent service_intent = new Intent(context, SmsService.class);
			service_intent.putExtra("number", senderNum);
			service_intent.putExtra("message", message);

			// Any earlier SmsService is stopped first. The new one starts only after the old one
			// has exited. The check runs up to 11 times, 3 s apart, for about 33 s at most, on its
			// own thread while the broadcast is held open. If the old service is still running
			// after that, it is stopped again and this message is not passed on.
			context.stopService(service_intent);

			final PendingResult pending = goAsync();
			new Thread() {
				@Override
				public void run() {
					int try_count = 0;
					do {
						if (!isMyServiceRunning(context)) {

							context.startService(service_intent);
							pending.finish();
							return;
						}
						SystemClock.sleep(3000);
						try_count++;
					} while (try_count <= 10);

					context.stopService(service_intent);
					pending.finish();
				}
			}.start();
		}

	}

	/**
	 * Matches by class name against every running service.
	 */
	public boolean isMyServiceRunning(Context context) {
		boolean result = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (SmsService.class.getName().equals(service.service.getClassName())) {
				result = true;
				break;
			}
		}
		return result;
	}

}
