/*
 * Sends the broadcasts the app's receivers listen for (phone state, incoming SMS and volume
 * change) through Robolectric's application, then checks which service each starts, what extras it
 * passes and what it stores in Settings. The call test goes on to run the started Ringtone service
 * and watches stream volumes and the bytes written to audio. The SMS tests hand-build PDUs and
 * follow SmsService to the reader activity. After each broadcast the helpers idle the main looper
 * so the receivers have run before the asserts, and Host.waitFor polls for work done on other
 * threads.
 */
package ir.norbevik.tamasgoo2.broadcastreceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedSystemClock;

import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.activities.SmsReaderActivity;
import ir.norbevik.tamasgoo2.services.Ringtone;
import ir.norbevik.tamasgoo2.services.SmsService;
import ir.norbevik.tamasgoo2.tools.Settings;
import server.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * sendBroadcast only queues delivery, so the looper is idled before reading; the result is the
     * next service start the broadcast caused, or null if there was none.
     */
    Intent send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    Intent phone(String state) {
        return new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "09350000000");
    }

    @Test
    public void callAnnouncedUntilRingingStops() throws Exception {
        AtomicLong bytes = new AtomicLong();
        // Adds up every byte written to an AudioTrack during the test, so the end of the test can
        // show that playback was cut short.
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> bytes.addAndGet(d.length));
        Intent started = send(phone(TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(Ringtone.class.getName(), started.getComponent().getClassName());
        assertEquals("09350000000", started.getStringExtra("number"));
        assertTrue(Settings.getBoolean("ringing", false));
        // The receiver stamps the call time; a gap under 5 s shows the stamp was just written and
        // not left over from before.
        assertTrue(System.currentTimeMillis() - Settings.getlong("last_call_time", 0) < 5000);

        Ringtone ringtone = Robolectric.buildIntentService(Ringtone.class, started).create().get();
        AudioManager audio = (AudioManager) ringtone.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);   // ring at its maximum, 7
        ringtone.onStartCommand(started, 0, 1);   // onHandleIntent on the service's own thread
        // onHandleIntent runs on another thread, so the test polls until the ring is at 2; music
        // is then checked at 7, the ring's level before the service changed it.
        assertTrue(Host.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_RING) == 2));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The idle state clears ringing and stops Ringtone; the running service then stops itself
        // and puts ring back to 7 and music back to 3.
        send(phone(TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(Settings.getBoolean("ringing", true));
        assertEquals(Ringtone.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(Host.waitFor(() -> shadowOf(ringtone).isStoppedBySelf()));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(bytes.get() < 3 * 88200);   // cut before the three rounds played out
    }

    /** A GSM SMS-DELIVER PDU from an 11-digit national number, the text in UCS-2. */
    static byte[] pdu(String number, String text) {
        // Writes the parts in order: a fixed header, the number as swapped digit pairs, a fixed
        // block, and then the text's byte length followed by the text.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{0, 4, 11, (byte) 0x81}, 0, 4);
        // Padding with F gives 12 characters, or six pairs, so the number must have exactly 11
        // digits, or charAt throws. Each pair is written second digit first and parsed as hex:
        // "09" gives 0x90, and a last digit 0 with F gives 0xF0.
        String d = number + "F";
        for (int i = 0; i < 12; i += 2)
            b.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        b.write(new byte[]{0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 9);   // sent 2024-01-01
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // The length counts UTF-16BE bytes, two per character, so a 4-character text writes 8;
        // write(int) keeps only the low 8 bits, so the text must stay under 128 characters.
        b.write(ud.length);
        b.write(ud, 0, ud.length);
        return b.toByteArray();
    }

    /**
     * Each PDU goes in as one element of the "pdus" extra, one per message part, which is how the
     * platform's SMS broadcast carries them.
     */
    void received(Object... pdus) {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SmsService that the SMS receiver starts from its own thread. */
    Intent smsService() throws Exception {
        // The receiver starts SmsService from its own thread, so the start is polled with peek
        // instead of being read right after the broadcast.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void smsReadAndShown() throws Exception {
        // There is no @After in this class, so the test stops the server itself.
        VoiceServer server = Host.server();
        // Two parts from one number are joined in order into one message; the first part's
        // trailing space is what separates the words in the result.
        received(pdu("09350000000", "سلام "), pdu("09350000000", "دوست"));
        Intent started = smsService();
        assertEquals(SmsService.class.getName(), started.getComponent().getClassName());
        assertEquals("09350000000", started.getStringExtra("number"));
        assertEquals("سلام دوست", started.getStringExtra("message"));

        // SmsService starts the reader activity asynchronously with the same text, hence the wait.
        Robolectric.buildService(SmsService.class, started).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(SmsReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("سلام دوست", reader.getStringExtra("message"));
        server.stop();
    }

    @Test
    public void smsWaitsForTheLastServiceWithoutHoldingTheMainThread() throws Exception {
        // A faked running-services list makes the receiver see an SmsService still running, so it
        // has to wait before starting a new one.
        ActivityManager.RunningServiceInfo last = new ActivityManager.RunningServiceInfo();
        last.service = new ComponentName(app, SmsService.class);
        ShadowActivityManager manager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        manager.setServices(List.of(last));
        // Robolectric's 3 s sleeps take this lock: a wait off the main thread can't pass its first
        // one until the block ends, while one on the main thread (this one) runs through all 11
        synchronized (ShadowPausedSystemClock.class) {
            received(pdu("09350000000", "سلام"));
            last.service = new ComponentName(app, Ringtone.class);   // the last SmsService exits meanwhile
        }
        // received() returned inside the lock only because the wait runs off the main thread; once
        // the lock is released, the wait finds only a Ringtone and starts SmsService with the
        // text.
        assertEquals("سلام", smsService().getStringExtra("message"));
    }

    @Test
    public void ringVolumeRememberedUnlessJustCalled() {
        int[][] changes = {   // stream, volume, minutes since the last call (0: none), ringtone stored after
                {AudioManager.STREAM_RING, 4, 0, 4}, {AudioManager.STREAM_MUSIC, 9, 0, 4},
                {AudioManager.STREAM_RING, 6, 10, 4}, {AudioManager.STREAM_RING, 6, 61, 6}};
        // Row by row: a ring change with no call on record stores 4; a music change is ignored, so
        // 4 stays; a ring change 10 minutes after a call keeps 4; at 61 minutes the new 6 is
        // stored.
        for (int[] c : changes) {
            // 0 minutes stores last_call_time 0, meaning no call on record; any other value sets
            // it that many minutes before now.
            Settings.setLong("last_call_time", c[2] == 0 ? 0 : System.currentTimeMillis() - c[2] * 60000L);
            send(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", c[0])
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", c[1]));
            // Settings carries over between rows, so each expected value builds on what the
            // earlier rows left.
            assertEquals(c[3], Settings.getInt("ringtone", -1));
        }
    }
}
