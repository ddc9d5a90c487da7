/*
 * Robolectric tests of SmsService that check three outcomes after each start: whether an add_tts
 * request reaches the in-process VoiceServer, which sound bytes end up in out, and whether
 * SmsReaderActivity is launched. setUp starts the server through Host.server() and hands record a
 * hook that spins while hold is true. That hook lets a test keep the caller's name playing and
 * check that the reader waits for it. asksText wraps a single start between out.reset() and a
 * wait, and silent adds the check that nothing was recorded. Settings changed in a test stay
 * changed for its later steps, so each assertion depends on the ones before it.
 */
package ir.norbevik.tamasgoo2.services;

import static ir.norbevik.tamasgoo2.services.RingtoneTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.activities.SmsReaderActivity;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;
import server.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {

    /**
     * KNOWN is registered with contact in every test, and UNKNOWN never is, so UNKNOWN drives the
     * anonymous-sender cases.
     */
    static final String KNOWN = "09121234567", UNKNOWN = "09350000000";
    final Application app = RuntimeEnvironment.getApplication();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Volatile because the recording hook polls it while the test thread sets and clears it.
     */
    volatile boolean hold;   // keeps the name playing
    VoiceServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        // The hook parks in 10 ms steps (10000000 ns) until hold turns false, so playback through
        // it cannot end before the test releases it.
        record(out, () -> {
            while (hold)
                LockSupport.parkNanos(10000000);
        });
    }

    @After
    public void tearDown() {
        // Cleared before the server stops, so a hook left spinning by a test that failed midway
        // can exit.
        hold = false;
        server.stop();
    }

    /**
     * Only create() runs on the controller, and onStartCommand is called directly with start id 1.
     * The headset flag is set on the service's own AudioManager before that call, because the
     * decision is made there.
     */
    SmsService start(String number, boolean headset) {
        Intent intent = new Intent(app, SmsService.class).putExtra("number", number).putExtra("message", "سلام");
        SmsService s = Robolectric.buildService(SmsService.class, intent).create().get();
        ((AudioManager) s.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(headset);
        s.onStartCommand(intent, 0, 1);
        return s;
    }

    /**
     * Counts every add_tts in the log since the server started. Callers compare a count taken
     * before and after a start, not an absolute value.
     */
    long texts() {
        return server.getLog().stream().filter(h -> h.action.equals("add_tts")).count();
    }

    /** Whether the text's voice is asked for; if not, the service stops itself once the name is said. */
    boolean asksText(String number, boolean headset) throws Exception {
        out.reset();
        long before = texts();
        hold = true;   // as on a phone, the name is still playing when onStartCommand has decided
        SmsService s = start(number, headset);
        // Released as soon as start returns, so the name can finish after the service has already
        // decided.
        hold = false;
        // The wait ends when a new add_tts has arrived and the name has played, or when the
        // service has stopped itself. The return value then tells the two cases apart.
        assertTrue(Host.waitFor(() -> texts() > before && s.played_name || shadowOf(s).isStoppedBySelf()));
        return texts() > before;
    }

    boolean silent(String number) throws Exception {
        // The headset is on, so the headset switch can never be why nothing was asked or said.
        return !asksText(number, true) && out.size() == 0;
    }

    @Test
    public void readerOpensOnceNameAndTextAreDone() throws Exception {
        contact(KNOWN);
        Settings.setBoolean("active_sms", true);
        hold = true;
        // The number is given in spaced international form while the contact is stored as KNOWN.
        // The reader is still handed this exact string, as asserted below.
        SmsService s = start("+98 912 123 4567", false);
        assertTrue(Host.waitFor(() -> s.new_packet != null));   // the text is ready, the name not yet said
        // getNextStartedActivity removes the entry it returns, so after this null check no old
        // launch is left queued.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The message goes out as one item with id 0 under the key sms, which is the shape
        // VoiceServer's speak voices as an sms.
        assertTrue(server.getLog().get(0).params.get("mydata").contains("{\"id\":0,\"sms\":\"سلام\"}"));

        hold = false;
        // peek leaves the intent in place, so the get on the next line returns the same launch.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(SmsReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("+98 912 123 4567", reader.getStringExtra("number"));
        assertEquals("سلام", reader.getStringExtra("message"));
        assertEquals(s.new_packet, reader.getStringExtra("packet"));
        // By the time the reader opens, exactly the bytes pcm builds from payam_az_packet and NAME
        // have been captured.
        assertArrayEquals(pcm(DataHolder.payam_az_packet, NAME), out.toByteArray());

        // a second message started on the same running service waits for its own name and text
        String first = s.new_packet;
        hold = true;
        // The same running instance gets start id 2. The wait below requires a packet different
        // from first, so the stale packet cannot satisfy it.
        s.onStartCommand(new Intent(app, SmsService.class).putExtra("number", KNOWN).putExtra("message", "خداحافظ"), 0, 2);
        assertTrue(Host.waitFor(() -> s.new_packet != null && !s.new_packet.equals(first)));
        assertNull(shadowOf(app).getNextStartedActivity());
        hold = false;
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals("خداحافظ", shadowOf(app).getNextStartedActivity().getStringExtra("message"));
    }

    @Test
    public void textFailingWhileTheNameIsSaidStopsTheServiceAfterIt() throws Exception {
        contact(KNOWN);
        Settings.setBoolean("active_sms", true);
        // With the server stopped, the add_tts request fails. The toast is the sign of that
        // failure, and it appears while the name is still held.
        server.stop();
        hold = true;
        SmsService s = start(KNOWN, false);
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > 0));
        hold = false;
        // The service stops only after the name is released, and no reader is opened.
        assertTrue(Host.waitFor(() -> shadowOf(s).isStoppedBySelf()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void textAskedByTheSwitches() throws Exception {
        contact(KNOWN);
        assertFalse(asksText(KNOWN, false));   // the global active_sms is off at first
        // Even when no text is asked, the name prompt is still played.
        assertArrayEquals(pcm(DataHolder.payam_az_packet, NAME), out.toByteArray());

        Settings.setBoolean("active_sms", true);
        change("active_sms", 0);
        assertFalse(asksText(KNOWN, false));
        // With the headset on, this switch gives a text request, although active_sms was changed
        // to 0 just above.
        change("active_headset", 1);
        assertTrue(asksText(KNOWN, true));
        change("active_sms", 1);
        Settings.setBoolean("active_say_sms_from", false);
        Settings.setString("sound_type", "phone");
        assertFalse(asksText(KNOWN, false));   // headset-only contact without a headset
        // With active_say_sms_from off and sound_type "phone", only the PHONE sound is captured.
        assertArrayEquals(pcm(PHONE), out.toByteArray());

        Settings.setBoolean("active_sms_nashenas", false);
        assertFalse(asksText(UNKNOWN, true));
        // With active_sms_nashenas off, an unknown sender gets only nashenas_packet and no text
        // request.
        assertArrayEquals(pcm(DataHolder.nashenas_packet), out.toByteArray());
        Settings.setBoolean("active_sms_nashenas", true);
        Settings.setBoolean("active_say_sms_from", true);
        Settings.setBoolean("active_headset", true);
        // Here active_headset is on but the headset is off, so only payam_az_nashenas_packet
        // plays. The next line shows that plugging the headset in brings the text request back.
        assertFalse(asksText(UNKNOWN, false));
        assertArrayEquals(pcm(DataHolder.payam_az_nashenas_packet), out.toByteArray());
        assertTrue(asksText(UNKNOWN, true));

        // Each master switch is turned off in two ways, with change and with Settings, and each
        // must silence everything. Both are restored before the next pass.
        for (String s : new String[]{"active", "active_incoming_sms"}) {   // off: nothing said or asked
            change(s, 0);
            assertTrue(silent(KNOWN));
            change(s, 1);
            Settings.setBoolean(s, false);
            assertTrue(silent(UNKNOWN));
            Settings.setBoolean(s, true);
        }
    }
}
