/*
 * Tests the Runner background service and the receivers that restart it, each against a local
 * VoiceServer from Host whose request log is read back through hits(). getInfo, setBuy,
 * checkActive and checkUpdate are called directly on a Runner that Robolectric builds. Settings
 * values placed beforehand pick each branch: timestamps set relative to now, purchase states and
 * the market name. Results are read from Settings, from the shadow NotificationManager (id 98 for
 * the update notice and id 99 for the activation alert) and from the logged requests. The static
 * helpers are shared with NotificationTest.
 */
package ir.norbevik.tamasgoo2.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import device.AddressBookProvider;
import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;
import server.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class RunnerTest {

    /**
     * Twelve hours in milliseconds (12 × 3,600,000), used both as the trial length and as the gap
     * between activation alerts.
     */
    static final long H12 = 43200000;
    VoiceServer server;
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowNotificationManager notes = shadowOf(nm);

    /** Like Host.server(), with get_info answering from the given notes file content. */
    static VoiceServer server(String notesJson) throws Exception {
        // The notes content goes into a temp file that is deleted when the JVM exits.
        Path file = Files.createTempFile("notes", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, notesJson.getBytes(StandardCharsets.UTF_8));
        return Host.server(file.toFile());
    }

    /**
     * Builds one note's JSON; the title is T plus the id, so id 7 gives "T7", and max_try is
     * always 2.
     */
    static String note(int id, String url, String type, boolean allowCancel) {
        return "{\"id\":" + id + ",\"title\":\"T" + id + "\",\"sub_title\":\"s\",\"layout_type\":\"default\",\"url\":\"" + url
                + "\",\"package\":\"\",\"type\":\"" + type + "\",\"allow_cancel\":" + allowCancel + ",\"max_try\":2}";
    }

    /**
     * The parameters of each logged request for that action, in log order.
     */
    static List<Map<String, String>> hits(VoiceServer s, String action) {
        return s.getLog().stream().filter(h -> h.action.equals(action)).map(h -> h.params).collect(Collectors.toList());
    }

    static Runner runner() {
        return Robolectric.buildIntentService(Runner.class).create().get();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        // market_name is static, so it is put back to the value the other tests expect after
        // update() changes it.
        DataHolder.market_name = "Bazaar";
    }

    @Test
    public void netWatcherRestartsRunner() {
        // A connectivity change and a boot each stop Runner and start it again.
        for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_BOOT_COMPLETED}) {
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Runner.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertEquals(Runner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void addressBookChangeSyncsContactsAndVoices() throws Exception {
        server = Host.server();
        AddressBookProvider book = Host.addressBook();
        // onDestroy clears `running`, so onHandleIntent registers the observer and makes its
        // ContactComponent, then skips its endless 5-minute loop
        Robolectric.buildIntentService(Runner.class).create().destroy().handleIntent();
        ContactComponent cc = new ContactComponent();

        book.put(1, "علی", "0912 111 1111", null);
        // The contact is listed, its number cleaned, as soon as put returns; its voice arrives
        // later, so the #NO-TTS# list is polled until it is empty.
        assertEquals("09121111111", cc.getList(null).get(0).phone);
        assertTrue(Host.waitFor(() -> cc.getList("#NO-TTS#").isEmpty()));
        book.put(2, "رضا", "09122222222", null);
        assertEquals(1, cc.getList(null).size()); // one sync per 2 minutes
    }

    @Test
    public void getInfoPostsNotesAppliesConfigsAndWaits() throws Exception {
        // The answer holds one note and a request_delay of 60 s.
        server = server("{\"notes\":[" + note(5, "", "MainActivity", false) + "],\"configs\":{\"request_delay\":60}}");
        Settings.setString("buy_state", "ok_server");
        Runner runner = runner();
        runner.getInfo();
        assertTrue(Host.waitFor(() -> notes.getNotification(5) != null));
        assertEquals(60, Settings.getInt("request_delay", 0));
        assertEquals(5, Settings.getInt("last_note_id", 0));
        assertEquals("", Settings.getString("buy_state", null)); // the server says not active

        long last = Settings.getlong("last_request", 0);
        runner.getInfo();
        assertEquals(last, Settings.getlong("last_request", 0)); // within request_delay: not sent
        // 61 s back is past the 60 s delay, so this request is sent.
        Settings.setLong("last_request", now() - 61000);
        runner.getInfo();
        assertTrue(Host.waitFor(() -> hits(server, "get_info").size() == 2));
        // The second request reports the last note id seen, which is 5.
        assertEquals("5", hits(server, "get_info").get(1).get("last_note_id"));
    }

    @Test
    public void setBuyRetriesPendingPurchaseAfterFiveMinutes() throws Exception {
        server = Host.server();
        Settings.setString("buy_state", "pending_server");
        Settings.setString("purchase", "p1");
        // Four minutes after the pending purchase is too soon, so the first setBuy sends nothing;
        // at five minutes the second one does.
        Settings.setLong("buy_pending_server_time", now() - 240000);
        Runner runner = runner();
        runner.setBuy();
        Settings.setLong("buy_pending_server_time", now() - 300000);
        runner.setBuy();
        assertTrue(Host.waitFor(() -> hits(server, "set_buy").size() > 0));
        // Idles the main looper for about a second, so a late extra request or activity start
        // would have time to show.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, hits(server, "set_buy").size());
        assertEquals("p1", hits(server, "set_buy").get(0).get("purchase"));
        assertEquals("pending_server", Settings.getString("buy_state", "")); // refused
        // A refused purchase opens no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void checkActiveAlertsAfterTrialThenSwitchesOffOnce() {
        Runner runner = runner();
        Settings.setBoolean("active", true);
        Settings.setString("buy_state", "ok_server");
        runner.checkActive();
        assertNull(notes.getNotification(99)); // bought
        Settings.setString("buy_state", "");
        // One minute short of twelve hours since first run, so the trial is still on.
        Settings.setLong("first_run_time", now() - H12 + 60000);
        runner.checkActive();
        assertNull(notes.getNotification(99)); // trial not over

        // Exactly twelve hours ends the trial, so alert 99 is posted.
        Settings.setLong("first_run_time", now() - H12);
        runner.checkActive();
        assertNotNull(notes.getNotification(99));
        nm.cancelAll();
        // Less than twelve hours after the last alert, no new one is posted.
        Settings.setLong("last_active_alert", now() - H12 + 60000);
        runner.checkActive();
        assertNull(notes.getNotification(99)); // at most every 12 h
        // Six more alerts, each twelve hours after the last, bring the count to seven while active
        // stays on.
        for (int i = 2; i <= 7; i++) {
            Settings.setLong("last_active_alert", now() - H12);
            runner.checkActive();
        }
        assertEquals(7, Settings.getInt("active_alert_count", 0));
        assertTrue(Settings.getBoolean("active", false));

        nm.cancelAll();
        // The check after the seventh alert turns active off and posts a closing notice under the
        // same id 99.
        runner.checkActive();
        assertFalse(Settings.getBoolean("active", true));
        assertEquals("سرویس تماسگو غیرفعال شد", notes.getNotification(99).extras.getString("android.title"));
        nm.cancelAll();
        // Once active is off, no more alerts are posted.
        runner.checkActive();
        assertNull(notes.getNotification(99));
        Settings.setBoolean("active", true);
        Settings.setString("buy_state", "ok_server");
        // A purchase after the alerts leaves active on.
        runner.checkActive();
        assertTrue(Settings.getBoolean("active", false)); // bought after the alerts
    }

    /** The click type of the update notice (id 98) checkUpdate posts for this market, or null. */
    String update(String market, String target) {
        DataHolder.market_name = market;
        Settings.setString("update_target", target);
        nm.cancelAll();
        runner().checkUpdate();
        android.app.Notification n = notes.getNotification(98);
        // Reads the type extra from the intent saved in the note's tap PendingIntent.
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent().getStringExtra("type");
    }

    @Test
    public void checkUpdateNoticePerMarket() {
        Settings.setInt("app_version", 1); // the installed versionCode
        assertNull(update("Bazaar", ""));
        // A stored version above the installed one posts the notice.
        Settings.setInt("app_version", 2);
        assertEquals("bazaar_view", update("Bazaar", ""));
        // Another market reads its own version key, so the general key alone posts nothing there.
        assertNull(update("Cando", ""));
        Settings.setInt("app_version_cando", 2);
        assertEquals("cando_view", update("Cando", ""));
        // An update_target of "all" followed by a market sends the notice to that market's page,
        // whatever the current market is.
        assertEquals("bazaar_view", update("Cando", "allbazaar"));
        assertEquals("myket_view", update("Parser", "allmyket"));
        // With no target, the third market's notice gets the url type.
        assertEquals("url", update("Parser", ""));
    }
}
