/*
 * Saves the ringer volume in Settings under "ringtone" whenever a volume-change broadcast reports
 * the ring stream.
 */
package ir.norbevik.tamasgoo2.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import ir.norbevik.tamasgoo2.tools.Settings;

public class AudioWatcher extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		int type = extras.getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");
		int vol = extras.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE");

		long current_time = System.currentTimeMillis();
		// Written by CallWatcher when the phone rings. Defaults to 0 when no call was recorded, so
		// the volume is then saved.
		long last_call_time = Settings.getlong("last_call_time", 0);
		// only remember the ringer volume when no call came in during the last hour
		if (type == AudioManager.STREAM_RING && (current_time - 3600000) > last_call_time)
			Settings.setInt("ringtone", vol);

	}
}
