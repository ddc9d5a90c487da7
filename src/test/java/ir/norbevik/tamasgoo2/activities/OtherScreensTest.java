/*
 * Robolectric tests for two small screens: HelpActivity, which loads a bundled HTML page into a
 * WebView under a given title, and SmsReaderActivity, which shows an incoming message, plays its
 * voice packet and offers a reply. Each screen is built from an Intent carrying its extras. The
 * checks read view texts, typefaces, the last loaded URL, started intents and the bytes sent to
 * AudioTrack.
 */
package ir.norbevik.tamasgoo2.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.tools.DataHolder;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    final Application app = RuntimeEnvironment.getApplication();

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void helpPagesShowTheirAsset() throws Exception {
        // Each pair is an asset file under help/ and the title passed with it.
        String[][] pages = {{"help.html", "راهنما"}, {"about.html", "درباره تماسگو"},
                {"conditions.html", "شرایط استفاده از تماسگو"}};
        for (String[] page : pages) {
            // Opening the asset first makes a missing file fail the test with an IOException
            // before the screen is built.
            app.getAssets().open("help/" + page[0]).close();
            HelpActivity a = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)
                    .putExtra("file", page[0]).putExtra("title", page[1])).setup().get();
            assertEquals("file:///android_asset/help/" + page[0],
                    shadowOf((WebView) a.findViewById(R.id.webview1)).getLastLoadedUrl());
            assertEquals(page[1], text(a, R.id.title));
            // assertSame holds only if getYekan hands back the same Typeface object on each call.
            assertSame(DataHolder.getYekan(), ((TextView) a.findViewById(R.id.title)).getTypeface());
            // The submit button is the screen's close button.
            a.findViewById(R.id.submit).performClick();
            assertTrue(a.isFinishing());
        }
    }

    /**
     * Builds the reader with a sender number, the message text and DataHolder.payam_az_packet as
     * the voice packet.
     */
    SmsReaderActivity reader(String number) {
        return Robolectric.buildActivity(SmsReaderActivity.class, new Intent(app, SmsReaderActivity.class)
                .putExtra("number", number).putExtra("message", "سلام")
                .putExtra("packet", DataHolder.payam_az_packet)).setup().get();
    }

    @Test
    public void smsReaderReadsAndCloses() throws Exception {
        AtomicLong bytes = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> bytes.addAndGet(d.length));
        ContactActivityTest.contact("", "default");
        // The international, spaced form of the number still matches the saved contact, so the
        // title shows the contact's name.
        SmsReaderActivity a = reader("+98 912 123 4567");
        assertEquals("پیام از:علی رضایی", text(a, R.id.title));
        assertEquals("سلام", text(a, R.id.text));
        assertSame(DataHolder.getYekan(), ((TextView) a.findViewById(R.id.text)).getTypeface());
        // The reader closes by itself once playback is over.
        assertTrue(Host.waitFor(a::isFinishing));
        assertEquals(22050, bytes.get());   // the whole half-second packet

        // A number with no matching contact is shown raw. Submit opens an sms: view for that
        // number and closes the reader.
        SmsReaderActivity b = reader("09351112233");
        assertEquals("پیام از:09351112233", text(b, R.id.title));
        b.findViewById(R.id.submit).performClick();
        Intent reply = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reply.getAction());
        assertEquals("sms:09351112233", reply.getDataString());
        assertTrue(b.isFinishing());
    }
}
