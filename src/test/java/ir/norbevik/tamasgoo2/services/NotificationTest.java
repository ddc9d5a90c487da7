/*
 * Posts notifications through the app's Notification helper, either directly or from a Runner
 * get_info answer, and plays out taps and dismissals by running NotificationCheck with each
 * PendingIntent's saved intent. Asserts then read the started activity, the notifications held by
 * the shadow NotificationManager, the addClick and get_info requests logged by the VoiceServer,
 * and the canceled-notes list. The note, hits and server helpers come from RunnerTest.
 */
package ir.norbevik.tamasgoo2.services;

import static ir.norbevik.tamasgoo2.services.RunnerTest.hits;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.activities.MainActivity;
import ir.norbevik.tamasgoo2.activities.PayActivity;
import ir.norbevik.tamasgoo2.activities.RegisterActivity;
import ir.norbevik.tamasgoo2.tools.Notification;
import ir.norbevik.tamasgoo2.tools.Settings;
import server.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    VoiceServer server;
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowNotificationManager notes = shadowOf(nm);

    @After
    public void tearDown() {
        // Every test must set server, or this throws on null.
        server.stop();
    }

    /** What the system does on a tap or a dismissal: it starts the notification's service intent. */
    static void run(PendingIntent pi) {
        Robolectric.buildIntentService(NotificationCheck.class, shadowOf(pi).getSavedIntent()).create().handleIntent();
    }

    /**
     * Posts a cancelable note of the given click type under id and taps it; it returns the started
     * activity, or null when the tap opened nothing.
     */
    Intent tap(int id, String type) {
        Notification.sendRemote("t", "s", null, "default", "", "", type, id, true, 0);
        run(notes.getNotification(id).contentIntent);
        return shadowOf(app).getNextStartedActivity();
    }

    String clicks() {
        // The ids of all addClick requests, sorted and joined, e.g. "1,2,3", so the order the
        // requests arrived in does not matter.
        return hits(server, "addClick").stream().map(p -> p.get("id")).sorted().collect(Collectors.joining(","));
    }

    @Test
    public void serverNoteIsPostedTappedAndDismissed() throws Exception {
        server = RunnerTest.server("{\"notes\":[" + RunnerTest.note(7, "http://example.org/n", "url", false) + "]}");
        Runner runner = RunnerTest.runner();
        runner.getInfo();
        // getInfo posts the note asynchronously, so the test polls for it.
        assertTrue(Host.waitFor(() -> notes.getNotification(7) != null));
        android.app.Notification note = notes.getNotification(7);
        assertEquals("T7", note.extras.getString("android.title"));

        run(note.contentIntent);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/n", view.getDataString());
        // The click is reported in the background, hence the wait.
        assertTrue(Host.waitFor(() -> clicks().equals("7")));

        // dismissed though not cancelable: reported with the next get_info, which posts it again
        run(note.deleteIntent);
        // Clearing the note stands for the user's dismissal; resetting last_request lets the next
        // getInfo send, since RunnerTest shows that requests within request_delay are skipped.
        nm.cancelAll();
        Settings.setLong("last_request", 0);
        runner.getInfo();
        assertTrue(Host.waitFor(() -> notes.getNotification(7) != null));
        // The second get_info request carries the dismissed id as the text "[7]".
        assertEquals("[7]", hits(server, "get_info").get(1).get("canceled_notes"));
        assertEquals("[7]", Notification.get_canceled_notes()); // second of max_try 2
        assertEquals("[]", Notification.get_canceled_notes());
    }

    @Test
    public void tapOpensWhatItsTypeNames() throws Exception {
        server = Host.server();
        assertEquals(MainActivity.class.getName(), tap(1, "MainActivity").getComponent().getClassName());
        assertEquals(RegisterActivity.class.getName(), tap(2, "RegisterActivity").getComponent().getClassName());
        assertEquals(PayActivity.class.getName(), tap(3, "PayActivity").getComponent().getClassName());
        // An updateTTS tap is checked by the extra flag on the intent it starts.
        assertTrue(tap(4, "updateTTS").getBooleanExtra("updateTTS", false));
        assertFalse(Settings.getBoolean("allow_free", false));
        // The free- prefix turns allow_free on and opens the activity named after it.
        assertEquals(MainActivity.class.getName(), tap(5, "free-MainActivity").getComponent().getClassName());
        assertTrue(Settings.getBoolean("allow_free", false));
        // Id 99 with active_alert opens RegisterActivity, and the click check at the end shows it
        // reports no click.
        assertEquals(RegisterActivity.class.getName(), tap(99, "active_alert").getComponent().getClassName());
        Settings.setString("buy_state", "ok_server");
        // With buy_state ok_server a PayActivity tap starts nothing, yet id 6 still appears among
        // the clicks below.
        assertNull(tap(6, "PayActivity"));
        assertTrue(Host.waitFor(() -> clicks().equals("1,2,3,4,5,6"))); // no click for the alert
    }

    @Test
    public void onlyNonCancelableDismissalIsKeptUntilTapped() throws Exception {
        server = Host.server();
        for (int id : new int[]{1, 2}) {
            // Id 1 is cancelable and id 2 is not; both are posted and dismissed.
            Notification.sendRemote("t", "s", null, "default", "", "", "MainActivity", id, id == 1, 3);
            run(notes.getNotification(id).deleteIntent);
        }
        // Tapping the non-cancelable note after its dismissal takes it off the list; the
        // cancelable one is not on it, so the list ends empty.
        run(notes.getNotification(2).contentIntent);
        assertEquals("[]", Notification.get_canceled_notes());
    }
}
