/*
 * Shows an incoming text message over the lock screen and reads it aloud. onCreate takes number,
 * message and packet from the launching intent and looks the cleaned number up through
 * ContactComponent to title the screen. It picks in-call audio mode when no headset is connected,
 * then hands the packet to the TTS player and starts it. The player's callback closes the screen
 * once it reports that speech has stopped. The close button and back key stop speech themselves,
 * and the submit button stops it and opens an SMS view addressed to the sender.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.tools.TTS;

public class SmsReaderActivity extends Activity implements OnClickListener {

	private TextView title, text;
	/**
	 * Kept after onCreate so the submit button can address its SMS view to the sender.
	 */
	private String number;
	private ImageView close_btn;
	private View submit_btn;
	private ContactComponent cc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// Together these flags let the screen wake the device, keep it on, hide the status bar,
		// show above the lock screen and dismiss a non-secure keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_sms_reader);

		title = (TextView) findViewById(R.id.title);
		text = (TextView) findViewById(R.id.text);

		close_btn = (ImageView) findViewById(R.id.close_btn);
		close_btn.setOnClickListener(this);

		submit_btn = findViewById(R.id.submit);
		submit_btn.setOnClickListener(this);

		cc = new ContactComponent();
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean is_headset = false;
		if (audio.isWiredHeadsetOn() || audio.isBluetoothA2dpOn() || audio.isBluetoothScoOn())
			is_headset = true;
		// In-call mode is chosen only when no wired, A2DP or SCO output is connected.
		if (!is_headset)
			cc.tts.setAudioMode(AudioManager.MODE_IN_CALL);

		Intent myIntent = getIntent();

		// Each missing extra leaves an empty string, so later calls never receive null from here.
		number = "";
		String message = "";
		String packet = "";
		if (myIntent.hasExtra("number"))
			number = myIntent.getStringExtra("number");
		if (myIntent.hasExtra("message"))
			message = myIntent.getStringExtra("message");
		if (myIntent.hasExtra("packet"))
			packet = myIntent.getStringExtra("packet");

		cc.tts.callback = new TTS.onMessage() {

			@Override
			public void getMessage(String event, String status, int packet_id) {
				// Finishing here closes the screen on its own once playback stops.
				if (event.equals("state") && status.equals("stoped"))
					SmsReaderActivity.this.finish();
			}
		};

		String phone = cc.clean_number(number);
		Contact contact = cc.getContact(phone);

		// Falls back to the raw number when the cleaned number matches no saved contact.
		if (contact == null)
			title.setText("پیام از:" + number);
		else
			title.setText("پیام از:" + contact.name);
		text.setText(message);
		cc.tts.setTrack(packet);
		cc.tts.play();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.close_btn) {
			cc.tts.stop();
			finish();
		}
		if (id == R.id.submit) {
			cc.tts.stop();

			// The sms: URI opens a messaging view with the sender as recipient; an empty number
			// gives a bare "sms:".
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
			finish();
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		cc.tts.stop();
		super.onBackPressed();
	}
}
