/*
 * Robolectric tests that drive MainActivity through launch, contact rows, search, the quick-action
 * popup, the side menu, back-button handling and startup failures. Each test seeds state through
 * Settings, the address book, contact rows or the package manager, then builds the activity. It
 * usually waits on Host until no progress indicator shows, then checks views, dialogs, started
 * intents, stored contacts and the requests logged by the VoiceServer. The helpers wrap repeated
 * steps: later builds a launch that is not the first, pick drives the popup, and menuItem drives
 * the sliding menu. Anything a dialog button or toggle triggers only becomes visible after the
 * main looper is idled.
 */
package ir.norbevik.tamasgoo2.activities;

import static ir.norbevik.tamasgoo2.components.ContactComponentTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sun.net.httpserver.HttpServer;

import device.AddressBookProvider;
import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;
import server.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application; its shadow holds the queues of started and stopped services and
     * activities that the assertions consume.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears first_run and stamps first_run_time with the current time before building. The launch
     * then takes its non-first-run path, and the fresh time keeps the rating prompt away until a
     * test moves the time back.
     */
    static MainActivity later() {
        Settings.setBoolean("first_run", false);
        Settings.setLong("first_run_time", System.currentTimeMillis());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Dialog buttons answer through the main looper. */
    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the resource id the row thumbnail's drawable was created from. A contact without a
     * photo gives R.drawable.empty_user, and a thumbnail decoded from stored bytes gives some
     * other value.
     */
    static int photo(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Each call takes one entry from the stopped-service queue and one from the started-service
     * queue. It must be called once per launch, or a later check reads a leftover entry.
     */
    void assertRunnerRestarted() {
        assertEquals(".services.Runner", shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
        assertEquals(".services.Runner", shadowOf(app).getNextStartedService().getComponent().getShortClassName());
    }

    /** Jobs 1 and 5 (the menu's update entries). */
    @Test
    public void firstRunImportsAndVoicesLaterStartsOnlyRequestMissingVoices() throws Exception {
        VoiceServer server = Host.server();
        AddressBookProvider book = Host.addressBook();
        // The two numbers are in different raw formats so the import's normalisation is checked:
        // "0935-111-2222" must show as 09351112222.
        book.put(1, "علی", "+98 912 123 4567", null);
        book.put(2, "مریم", "0935-111-2222", null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> !Host.progressShowing()));
        assertEquals(2, Settings.getInt("repeat", 0));
        String shown = Host.texts(a.findViewById(R.id.contacts_list));
        assertTrue(shown, shown.contains("علی") && shown.contains("09351112222"));
        // A single voice request covers both imported contacts, and afterwards no contact is left
        // under the #NO-TTS# filter.
        assertEquals(1, Host.voiceRequests(server).size());
        assertEquals(0, new ContactComponent().getList("#NO-TTS#").size());
        assertRunnerRestarted();

        // The third address-book entry and clearing has_tts on one contact set up the second
        // launch. A plain relaunch must not import the new entry and must ask only for the contact
        // whose has_tts is 0. That is why request two holds 09351112222 but not 09121234567, and
        // the list stays at 2.
        book.put(3, "رضا", "09120000000", null);
        ContentValues v = new ContentValues();
        v.put("has_tts", 0);
        new ContactComponent().updateContact(new ContactComponent().getContact("09351112222").id, v);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> !Host.progressShowing()));
        List<String> sent = Host.voiceRequests(server);
        assertEquals(2, sent.size());
        assertTrue(sent.get(1).contains("09351112222") && !sent.get(1).contains("09121234567"));
        assertEquals(2, DataHolder.list.size());
        assertRunnerRestarted();

        menuItem(a, 2); // update contacts: imports رضا, voices him
        assertTrue(Host.waitFor(() -> Host.voiceRequests(server).size() == 3 && !Host.progressShowing()));
        assertTrue(Host.voiceRequests(server).get(2).contains("09120000000"));
        assertEquals(3, DataHolder.list.size());
        menuItem(a, 3); // update voices: all contacts
        assertTrue(Host.waitFor(() -> Host.voiceRequests(server).size() == 4 && !Host.progressShowing()));
        // The fourth request body is a JSON array with one element per contact, 3 here.
        assertEquals(3, new JSONArray(Host.voiceRequests(server).get(3)).length());
    }

    @Test
    public void launchAskingForAllVoicesLeavesNoProgressOnScreen() throws Exception {
        VoiceServer server = Host.server();
        row("علی", "09121234567", "", false, true, 0);
        Settings.setBoolean("first_run", false);
        Settings.setLong("first_run_time", System.currentTimeMillis());
        // The updateTTS extra makes this launch send two voice requests. The wait also needs every
        // dialog shown so far to be closed, so a progress dialog left open keeps waitFor false.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("updateTTS", true)).setup();
        assertTrue(Host.waitFor(() -> Host.voiceRequests(server).size() == 2
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
    }

    @Test
    public void failedVoicePollIsShown() throws Exception {
        Host.server().stop();   // this one accepts the request and answers its poll with an error status
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        // Paths ending in add_tts get 200 with a success body carrying id 1, and every other path
        // gets 503 with "busy". The submission is therefore accepted and only the poll that
        // follows fails.
        server.createContext("/", ex -> {
            boolean accepted = ex.getRequestURI().getPath().endsWith("add_tts");
            byte[] body = (accepted ? "{\"success\":true,\"id\":1}" : "busy").getBytes();
            ex.sendResponseHeaders(accepted ? 200 : 503, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Points the app's server setting at the port this server was bound to; port 0 above lets
        // the system pick a free one.
        Settings.setString("server", "http://localhost:" + server.getAddress().getPort() + "/");
        row("علی", "09121234567", "", false, true, 0);
        later();
        assertTrue(Host.waitFor(() -> !Host.progressShowing()));
        // The failed poll must surface as an alert whose message begins with the unknown-error
        // text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("یک خطای نا مشخص"));
        server.stop(0);
    }

    @Test
    public void rowsShowContactsAndTheirButtonsWork() throws Exception {
        Host.server().stop(); // offline at the start: the missing voice can't be had yet
        // An 8x8 PNG saved as photo for address-book id 7, the id the first row is given, so that
        // row's thumbnail comes from these bytes instead of empty_user.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Host.addressBook().put(7, "علی", "09121234567", png.toByteArray());
        long ali = row("علی", "09121234567", "آقا", true, true, 7);
        long maryam = row("مریم", "09351112222", "", false, false, 0);
        AtomicLong played = new AtomicLong();
        // Counts the bytes handed to any AudioTrack, which is how playback is detected.
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> played.addAndGet(d.length));
        MainActivity a = later();
        assertTrue(Host.waitFor(() -> !Host.progressShowing()));
        // The offline launch leaves an alert on screen; its negative button dismisses it before
        // the rows are used.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

        ListView list = a.findViewById(R.id.contacts_list);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("فعال\nعلی\n09121234567\nآقا\ndefault\n", Host.texts(first));
        assertEquals("غیرفعال\nمریم\n09351112222\ndefault\n", Host.texts(second));
        // An inactive contact's row is drawn at 0.6 alpha.
        assertEquals(0.6f, second.findViewById(R.id.main_layout).getAlpha(), 0.01);
        assertNotEquals(R.drawable.empty_user, photo(first));
        assertEquals(R.drawable.empty_user, photo(second));

        // The status toggle writes the contact at once, but the row text only changes after the
        // main looper runs.
        first.findViewById(R.id.status_btn).performClick();
        assertFalse(new ContactComponent().getContact(ali).active);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.texts(list.getChildAt(0)).startsWith("غیرفعال"));

        // The first contact already has a voice, so its preview plays without a request.
        list.getChildAt(0).findViewById(R.id.preview_tts_play).performClick();
        assertTrue(Host.waitFor(() -> played.get() > 0));

        // A server is started only now, so the second contact's preview must fetch a missing
        // voice. It shows progress, sends one request and marks has_tts true.
        VoiceServer server = Host.server();
        list.getChildAt(1).findViewById(R.id.preview_tts_play).performClick();
        assertTrue(Host.progressShowing());
        assertTrue(Host.waitFor(() -> !Host.progressShowing()));
        assertEquals(1, Host.voiceRequests(server).size());
        assertTrue(new ContactComponent().getContact(maryam).has_tts);
    }

    @Test
    public void searchFiltersAndCloseClearsThenCloses() {
        row("علی", "09121234567", "", true, true, 0);
        row("مریم", "09351112222", "", true, true, 0);
        MainActivity a = later();
        View bar = a.findViewById(R.id.search_layout), close = a.findViewById(R.id.close_search_btn);
        EditText query = a.findViewById(R.id.search_query);
        ListView list = a.findViewById(R.id.contacts_list);
        // The search button reveals the search bar.
        a.findViewById(R.id.search_btn).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        query.setText("علي"); // typed with the Arabic yeh
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("علی", ((Contact) list.getAdapter().getItem(0)).name);

        // The first close click only clears the query, which brings back both rows and keeps the
        // bar visible. The second close click hides the bar.
        close.performClick();
        assertEquals("", query.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        close.performClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    /**
     * Opens the popup behind active_btn and clicks its child at index item. It returns one
     * character per DataHolder.list entry in list order, 1 for active and 0 for inactive; "01"
     * means the first contact is off and the second is on.
     */
    String pick(MainActivity a, int item) {
        a.findViewById(R.id.active_btn).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(item).performClick();
        String actives = "";
        for (Contact c : DataHolder.list)
            actives += c.active ? "1" : "0";
        return actives;
    }

    @Test
    public void quickActionActivatesDeactivatesAndReverses() {
        row("علی", "09121234567", "", true, true, 0);
        row("مریم", "09351112222", "", true, false, 0);
        MainActivity a = later();
        // Item 2 yields 01 from the seeded rows. Item 0 then leaves every contact active, and item
        // 1 leaves every contact inactive even after the first row was switched off by hand.
        assertEquals("01", pick(a, 2));
        assertEquals("11", pick(a, 0));
        // Idling lets the list rebuild so the status button clicked next belongs to the refreshed
        // row.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) a.findViewById(R.id.contacts_list)).getChildAt(0).findViewById(R.id.status_btn).performClick();
        assertEquals("00", pick(a, 1));
    }

    /**
     * Opens the sliding menu with the header button and clicks the entry at pos. It returns the
     * next started activity, which is taken off the queue, or null when nothing was started.
     */
    Intent menuItem(MainActivity a, int pos) {
        a.findViewById(R.id.header_btn).performClick();
        shadowOf((ListView) a.findViewById(R.id.menu_list)).performItemClick(pos);
        return shadowOf(app).getNextStartedActivity();
    }

    String screen(MainActivity a, int pos) {
        return menuItem(a, pos).getComponent().getShortClassName();
    }

    @Test
    public void menuOpensScreensSharesAndRates() {
        MainActivity a = later();
        assertEquals(".activities.SettingActivity", screen(a, 0));
        assertEquals(".activities.RegisterActivity", screen(a, 1));
        // Entry 1 opens RegisterActivity until registered is true, then PayActivity, and
        // RegisterActivity again once buy_state is ok_server.
        Settings.setBoolean("registered", true);
        assertEquals(".activities.PayActivity", screen(a, 1));
        Settings.setString("buy_state", "ok_server");
        assertEquals(".activities.RegisterActivity", screen(a, 1));

        // Entries 4 and 5 start a chooser, and the real share intent sits in its EXTRA_INTENT.
        // Entry 4 attaches the installed package file taken from publicSourceDir.
        Intent share = menuItem(a, 4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(a.getApplicationInfo().publicSourceDir)),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        Intent share2 = menuItem(a, 5).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share2.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://cafebazaar.ir/app/?id=ir.norbevik.tamasgoo2"));
        Intent rate = menuItem(a, 6);
        // Entry 6 opens the market's details page and is limited to that market's package.
        assertEquals("bazaar://details?id=ir.norbevik.tamasgoo2", rate.getDataString());
        assertEquals("com.farsitel.bazaar", rate.getPackage());
        assertEquals("help.html", menuItem(a, 7).getStringExtra("file"));
        assertEquals("about.html", menuItem(a, 8).getStringExtra("file"));
    }

    @Test
    public void backClosesMenuThenSearchThenAsksRatingThenExitsOnSecondPress() {
        MainActivity a = later();
        // The SlidingMenu wraps the whole layout, so it is the first child of the content view.
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        View bar = a.findViewById(R.id.search_layout);
        a.findViewById(R.id.search_btn).performClick();
        a.findViewById(R.id.header_btn).performClick();
        // Back presses close things in a fixed order: an open menu first, leaving the search bar;
        // then the search bar.
        a.onBackPressed();
        assertFalse(menu.isMenuShowing());
        assertEquals(View.VISIBLE, bar.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());

        // Moving first_run_time seven hours back makes the next back press ask for a rating
        // instead of starting the exit step. Once answered, the rating prompt does not come back
        // on the following press.
        Settings.setLong("first_run_time", System.currentTimeMillis() - 7 * 3600000L);
        a.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.farsitel.bazaar", shadowOf(app).getNextStartedActivity().getPackage());

        a.onBackPressed();
        assertEquals("برای خروج، مجدداً دکمه بازگشت را کلیک کنید.", ShadowToast.getTextOfLatestToast());
        // Letting three seconds pass expires the exit window. The next press only shows the hint
        // again, and a prompt further press finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void oldPackageBlocksTheApp() {
        PackageInfo old = new PackageInfo();
        // With a package of this name installed, launch shows a non-cancelable alert, and its
        // positive button finishes the activity.
        old.packageName = "ir.norbevik.tamasgoo";
        shadowOf(app.getPackageManager()).installPackage(old);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("نسخه قدیمی"));
        assertFalse(shadowOf(d).isCancelable());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void failingStepOffersAnErrorMail() {
        // Creates the databases directory so the database file can be opened there.
        app.getDatabasePath("x").getParentFile().mkdirs();
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tamasgoo2.db"), null);
        newer.setVersion(99); // left by a newer build: this one can't open it
        newer.close();
        MainActivity a = later();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The failure alert carries an error code. Its positive button starts a chooser around an
        // rfc822 mail whose body mentions SQLite, and its negative button then finishes the
        // activity.
        assertTrue(shadowOf(d).getMessage().toString().contains("کد خطا:"));
        click(d, AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("SQLite"));
        click(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }
}
