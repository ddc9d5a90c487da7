package ir.norbevik.tamasgoo2.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.models.Db;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import server.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    /**
     * Fixed name and phone; the returned row id is the "id" extra that open passes in.
     */
    static long contact(String alias, String sound_type) {
        ContentValues v = new ContentValues();
        v.put("name", "علی رضایی");
        v.put("phone", "09121234567");
        v.put("alias", alias);
        v.put("sound_type", sound_type);
        Db db = new Db(RuntimeEnvironment.getApplication()).open();
        long id = db.sql.insert("contacts", null, v);
        db.close();
        return id;
    }

    /**
     * setup() runs the full lifecycle, so the views are ready for clicks.
     */
    static ContactActivity open(long id) {
        return Robolectric.buildActivity(ContactActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ContactActivity.class).putExtra("id", id)).setup().get();
    }

    /**
     * Reads the row again each time, so assertions see what was stored rather than the activity's
     * own copy.
     */
    static Contact saved(long id) {
        return new ContactComponent().getContact(id);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    static EditText alias(Activity a) {
        return (EditText) a.findViewById(R.id.alias);
    }

    @Test
    public void playsVoicesRequestingMissingOnes() throws Exception {
        VoiceServer server = Host.server();
        Set<Object> played = ConcurrentHashMap.newKeySet();   // one AudioTrack per playback
        // The listener fires on every write, and the Set counts each track once.
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> played.add(t));
        long id = contact("", "default");
        ContactActivity a = open(id);
        TextView title = (TextView) a.findViewById(R.id.title);
        assertEquals("علی رضایی", title.getText().toString());
        assertSame(DataHolder.getYekan(), title.getTypeface());
        assertEquals("پیشفرض: علی رضایی", ((TextView) a.findViewById(R.id.radio0)).getText().toString());
        assertTrue(checked(a, R.id.radio0));

        click(a, R.id.play3);   // no alias: refused, nothing sent
        assertNotNull(alias(a).getError());
        assertFalse(Host.progressShowing());

        click(a, R.id.play1);   // no voice: requested, then played
        assertTrue(Host.progressShowing());
        assertTrue(Host.waitFor(() -> played.size() == 1));

        click(a, R.id.play2);   // stored voice: played at once
        assertFalse(Host.progressShowing());
        assertTrue(Host.waitFor(() -> played.size() == 2));
        // Playing the stored voice sent no new add_tts request.
        assertEquals(1, Host.voiceRequests(server).size());

        alias(a).setText("بابا");
        click(a, R.id.play3);   // changed alias: saved, new voice
        assertEquals("بابا", saved(id).alias);
        assertTrue(Host.waitFor(() -> played.size() == 3));
        // The second request carries the changed alias.
        assertTrue(Host.voiceRequests(server).get(1).contains("بابا"));
        server.stop();
    }

    @Test
    public void submitSavesInSteps() throws Exception {
        VoiceServer server = Host.server();
        long id = contact("", "default");
        ContactActivity a = open(id);
        click(a, R.id.radio3);
        click(a, R.id.submit);  // alias chosen but empty
        // With an empty alias the alert stops the submit before anything is stored: sound_type is
        // still default.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(Host.progressShowing());   // the alias dialog, no request
        assertFalse(a.isFinishing());
        assertEquals("default", saved(id).sound_type);

        alias(a).setText("بابا");
        // The asserts below require these two clicks to turn active off and active_headset on.
        click(a, R.id.check1);
        click(a, R.id.check4);
        click(a, R.id.submit);  // alias saved, voice, then settings
        assertEquals("بابا", saved(id).alias);
        assertTrue(Host.waitFor(a::isFinishing));
        Contact c = saved(id);
        assertEquals("alias", c.sound_type);
        assertFalse(c.tts_alias.isEmpty());
        assertFalse(c.active);
        assertTrue(c.active_headset);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        long id2 = contact("بابا", "alias");
        ContactActivity b = open(id2);
        // A contact with an alias but no stored voice gets one requested on submit.
        click(b, R.id.submit);  // alias kept but without voice
        assertTrue(Host.waitFor(b::isFinishing));
        assertFalse(saved(id2).tts_alias.isEmpty());
        assertEquals(2, Host.voiceRequests(server).size());

        b = open(id2);
        alias(b).setText("");
        // Clearing the alias text must leave the default choice checked.
        assertTrue(checked(b, R.id.radio0));
        click(b, R.id.submit);  // cleared alias: no voice needed
        // With no request to wait for, the activity finishes at once.
        assertTrue(b.isFinishing());
        assertEquals("", saved(id2).alias);
        assertEquals("default", saved(id2).sound_type);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(2, Host.voiceRequests(server).size());
        server.stop();
    }

    @Test
    public void aliasWithArabicYehSavedOnce() throws Exception {
        VoiceServer server = Host.server();
        long id = contact("", "default");
        ContactActivity a = open(id);
        // A lookup spelled with Persian yeh must find this alias once, and only one voice request
        // is sent.
        alias(a).setText("بابي");   // Arabic yeh
        click(a, R.id.submit);
        assertTrue(Host.waitFor(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, Host.voiceRequests(server).size());
        assertEquals(1, new ContactComponent().getList("بابی").size());
        server.stop();
    }

    @Test
    public void callMessageAndCancel() {
        long id = contact("", "default");
        ContactActivity a = open(id);
        click(a, R.id.call);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:09121234567", call.getDataString());
        click(a, R.id.message);
        assertEquals("sms:09121234567", shadowOf(a).getNextStartedActivity().getDataString());

        // 0 stands for the back key; each pass opens a new activity because the previous one has
        // finished.
        for (int button : new int[]{R.id.cancel, R.id.close_btn, 0}) {
            a = open(id);
            if (button == 0) a.onBackPressed();
            else click(a, button);
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        }
    }
}
