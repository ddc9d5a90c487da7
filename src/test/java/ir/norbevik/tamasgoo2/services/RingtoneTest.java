/*
 * Runs whole calls through the Ringtone service with the AudioTrack output captured. It compares
 * the written bytes with the voice packets expected, in order, and logs the ring and music volumes
 * at each change. Contacts go straight into the SQLite store with zero-filled voices of distinct
 * lengths, and stored settings steer the delay, repeat count, sound type, custom volume and on/off
 * switches from call to call. call() resets the capture, sets ring 5 and music 3, and runs
 * onHandleIntent on the test thread, so each call has finished before the asserts. The last test
 * covers CopyOfRingtone putting the music volume back.
 */
package ir.norbevik.tamasgoo2.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import ir.norbevik.tamasgoo2.models.Db;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    // short voices of the contact's name, phone and alias, told apart by length
    static final String NAME = voice(200), PHONE = voice(400), ALIAS = voice(600), SPACE = DataHolder.space_packet;

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    AudioManager audio;
    /**
     * The ringer mode the next call() applies; tests change it to check silent and vibrate.
     */
    int ringer = AudioManager.RINGER_MODE_NORMAL;
    String volumes;   // " offset:ring/music" at the first written byte and at each change
    /**
     * The service of the latest call, kept so a test can hand that same instance a second intent.
     */
    Ringtone ringtone;

    /**
     * Zero bytes of the given length as Base64, so only their length tells the voices apart.
     */
    static String voice(int bytes) {
        return Base64.encodeToString(new byte[bytes], Base64.NO_WRAP);
    }

    /**
     * Joins the decoded packets into the exact bytes a call should write, in that order.
     */
    static byte[] pcm(String... packets) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String p : packets) {
            byte[] d = Base64.decode(p, Base64.DEFAULT);
            b.write(d, 0, d.length);
        }
        return b.toByteArray();
    }

    /** Collects the written audio; the interrupt ends the TTS's real-time wait, so it plays at once. */
    static void record(ByteArrayOutputStream out, Runnable each) {
        ShadowAudioTrack.addAudioDataListener((t, data, f) -> {
            each.run();
            out.write(data, 0, data.length);
            Thread.currentThread().interrupt();
        });
    }

    static void sql(String sql, Object... args) {
        Db db = new Db(RuntimeEnvironment.getApplication()).open();
        db.sql.execSQL(sql, args);
        db.close();
    }

    static void contact(String phone) {
        sql("INSERT INTO contacts (name, phone, tts_name, tts_phone, tts_alias) VALUES ('علی', ?, ?, ?, ?)",
                phone, NAME, PHONE, ALIAS);
    }

    /** Sets a column of the contact. */
    static void change(String column, Object value) {
        // There is no WHERE clause, so every contact changes; each test inserts only one.
        sql("UPDATE contacts SET " + column + " = ?", value);
    }

    @Before
    public void setUp() {
        // Appends offset:ring/music only when the pair differs from the last one logged. For
        // example, " 0:5/5 44100:2/5" means 5/5 from the first byte and 2/5 from byte 44100. It
        // reads audio, which call() sets before any byte is written.
        record(out, () -> {
            String v = audio.getStreamVolume(AudioManager.STREAM_RING) + "/" + audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (!volumes.endsWith(":" + v))
                volumes += " " + out.size() + ":" + v;
        });
        // Each test starts from a stored ringtone of 5 and a repeat of 0.
        Settings.setInt("ringtone", 5);
        Settings.setInt("repeat", 0);
    }

    /** A whole call from the number, ring 5 and music 3 before it; returns the audio written. */
    byte[] call(String number) {
        out.reset();
        volumes = "";
        Settings.setBoolean("ringing", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ringtone.class).putExtra("number", number);
        ringtone = Robolectric.buildIntentService(Ringtone.class, intent).create().get();
        audio = (AudioManager) ringtone.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setRingerMode(ringer);
        // Runs on the test thread, so all the audio is in out when it returns.
        ringtone.onHandleIntent(intent);
        return out.toByteArray();
    }

    void assertRestored() {
        // After a call the ring is back at the stored ringtone, not at the 5 set before the call,
        // and music is back at 3.
        assertEquals(Settings.getInt("ringtone", 0), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void queueAndVolumes() {
        contact("09121234567");
        Settings.setInt("delay", 1);
        // The spaced number matches the stored contact, and with delay 1 the queue is a space, the
        // call-from packet, the name and a space.
        assertArrayEquals(pcm(SPACE, DataHolder.tamas_az_packet, NAME, SPACE), call("+98 912 123 4567"));
        assertEquals(" 0:5/5 44100:2/5", volumes);   // music at the stored ringtone, ring down after the delay
        assertRestored();
        // Reading 0 with a default of 1 shows the call left last_call_time stored as 0.
        assertEquals(0, Settings.getlong("last_call_time", 1));

        Settings.setInt("delay", 0);
        Settings.setInt("repeat", 1);
        Settings.setBoolean("active_say_call_from", false);
        Settings.setString("sound_type", "phone");
        Settings.setBoolean("active_custom_volume", true);
        Settings.setInt("volume", 70);
        Settings.setInt("ringtone", 2);
        // Repeat 1 plays the phone voice twice, each time followed by a space, and with the
        // call-from switch off there is no call-from packet.
        assertArrayEquals(pcm(PHONE, SPACE, PHONE, SPACE), call("09121234567"));
        assertEquals(" 0:5/10 400:0/10", volumes);   // 70% of 15; a ringtone of 2 or less goes to 0
        assertRestored();

        change("sound_type", "alias");   // the contact's own type wins; repeat 5 is the timer, 26 rounds
        Settings.setInt("repeat", 5);
        // Each round is the 600-byte alias voice plus the 44100-byte space, so 26 rounds make
        // 1,162,200 bytes.
        assertEquals(26 * (600 + 44100), call("09121234567").length);

        Settings.setInt("repeat", 0);
        Settings.setBoolean("active_say_call_from", true);
        // A number with no contact plays the two nashenas packets and a space.
        assertArrayEquals(pcm(DataHolder.tamas_az_nashenas_packet, DataHolder.nashenas_packet, SPACE), call("09350000000"));
    }

    @Test
    public void switchesAndSilentMode() {
        contact("09121234567");
        byte[] announced = pcm(DataHolder.tamas_az_packet, NAME, SPACE);
        assertArrayEquals(announced, call("09121234567"));
        // Each switch silences the call both per contact (column 0) and globally (setting false),
        // and each is set back before the next check.
        for (String s : new String[]{"active", "active_call"}) {
            change(s, 0);
            assertEquals(0, call("09121234567").length);
            change(s, 1);
            Settings.setBoolean(s, false);
            assertEquals(0, call("09121234567").length);
            Settings.setBoolean(s, true);
        }
        // In silent mode nothing plays; in vibrate mode active_in_silent lets the announcement
        // play.
        ringer = AudioManager.RINGER_MODE_SILENT;
        assertEquals(0, call("09121234567").length);
        ringer = AudioManager.RINGER_MODE_VIBRATE;
        Settings.setBoolean("active_in_silent", true);
        assertArrayEquals(announced, call("09121234567"));
        assertEquals(" 0:5/5", volumes);   // the ring is left as it is
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));   // the music is put back
    }

    @Test
    public void aQueuedCallOnTheSameServiceIsAnnouncedToo() {
        contact("09121234567");
        byte[] announced = call("09121234567");
        out.reset();
        // The same instance handles a second intent, as a queued start would, and writes the same
        // bytes again.
        ringtone.onHandleIntent(new Intent().putExtra("number", "09121234567"));
        assertArrayEquals(announced, out.toByteArray());
    }

    @Test
    public void copyPutsTheMusicBackOnEveryPathAndTakesASystemRestart() {
        Intent idle = new Intent().putExtra("state", TelephonyManager.EXTRA_STATE_IDLE);
        // A start with the idle state makes the copy stop itself, and destroy must then leave
        // music at 3.
        ServiceController<CopyOfRingtone> service = Robolectric.buildService(CopyOfRingtone.class, idle).create();
        audio = (AudioManager) service.get().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        service = Robolectric.buildService(CopyOfRingtone.class, idle).create();
        // A null intent is what the system passes when it restarts a sticky service; the copy must
        // stop itself rather than fail.
        service.get().onStartCommand(null, 0, 2);   // a sticky service restarted by the system
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
