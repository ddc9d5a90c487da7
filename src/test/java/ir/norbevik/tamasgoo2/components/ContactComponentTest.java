/*
 * Exercises ContactComponent against the app's SQLite store and against a fake address book from
 * Host. Rows get into the contacts table either directly through row() or from the address book
 * through sync(), and are read back through the component's list, search, lookup and
 * bulk-activation methods. One test creates a contacts table at an older schema version to check
 * that opening the store adds the incoming-SMS switch.
 */
package ir.norbevik.tamasgoo2.components;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.AddressBookProvider;
import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.models.Db;
import ir.norbevik.tamasgoo2.tools.DataHolder;

@RunWith(RobolectricTestRunner.class)
public class ContactComponentTest {

    final ContactComponent cc = new ContactComponent();

    /** A stored contact; a voiced one has a name voice. */
    public static long row(String name, String phone, String alias, boolean voiced, boolean active, int thumbnailId) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("phone", phone);
        v.put("alias", alias);
        v.put("active", active);
        v.put("has_tts", voiced);
        v.put("tts_name", voiced ? DataHolder.tamas_az_packet : "");
        v.put("thumbnailId", thumbnailId);
        Db db = new Db(RuntimeEnvironment.getApplication()).open();
        long id = db.sql.insert("contacts", null, v);
        db.close();
        return id;
    }

    /** Names in list order, each marked active (+) or not (-). */
    static String names(List<Contact> list) {
        return list.stream().map(c -> c.name + (c.active ? "+" : "-")).collect(Collectors.joining(" "));
    }

    Map<String, Contact> sync() {
        // The one-element array lets the lambda set a flag; asserting it right away shows that
        // update_contacts calls back before it returns.
        boolean[] done = {false};
        cc.update_contacts(() -> done[0] = true);
        assertTrue(done[0]);
        return cc.getFromDb();
    }

    @Test
    public void updateContactsFollowsTheAddressBook() {
        AddressBookProvider book = Host.addressBook();
        // The first number's +98 prefix, spaces and dashes are stripped when stored, as the key
        // set below shows.
        book.put(1, "علی", "+98 912-000 0001", null);
        book.put(2, "مریم", "09120000002", new byte[]{1});
        book.put(3, "رضا", "09120000003", null);
        book.put(4, "سارا", "09120000004", null);
        book.put(5, "دفتر", "09120000005", null);
        Map<String, Contact> was = sync();
        assertEquals("[09120000001, 09120000002, 09120000003, 09120000004, 09120000005]",
                new TreeSet<>(was.keySet()).toString());
        // A photo gives a non-zero thumbnailId, asserted as 2 for the entry put with id 2; the
        // others have none.
        assertEquals(2, was.get("09120000002").thumbnailId);
        // Marks every contact as voiced and gives each an alias, so the second sync shows which
        // changes keep these fields and which clear them.
        ContentValues voiced = new ContentValues();
        voiced.put("has_tts", 1);
        voiced.put("tts_name", "x");
        voiced.put("alias", "آقا");
        for (Contact c : was.values())
            cc.updateContact(c.id, voiced);

        book.put(1, "علی رضایی", "09120000001", null); // renamed
        book.put(2, "مریم", "09120000002", null);       // photo removed
        book.put(3, "رضا", "09120000033", null);        // new number
        book.remove(5);
        Map<String, Contact> now = sync();
        // The removed entry is gone, and the renumbered one now appears only under its new number.
        assertEquals("[09120000001, 09120000002, 09120000004, 09120000033]", new TreeSet<>(now.keySet()).toString());
        Contact ali = cc.getContact(was.get("09120000001").id);
        assertEquals("علی رضایی", ali.name);
        assertEquals("آقا", ali.alias);
        // A rename keeps the row and its alias but clears has_tts and tts_name.
        assertFalse(ali.has_tts);
        assertEquals("", ali.tts_name);
        assertEquals(0, cc.getContact(was.get("09120000002").id).thumbnailId);
        Contact reza = now.get("09120000033");
        // A changed number makes a new row with a new id and no alias or voice instead of updating
        // the old row.
        assertNotEquals(was.get("09120000003").id, reza.id);
        assertEquals("", reza.alias);
        assertFalse(reza.has_tts);
        // An entry that did not change keeps its voice.
        assertTrue(now.get("09120000004").has_tts);
    }

    @Test
    public void storeOfAnOlderVersionGetsTheIncomingSmsSwitch() {
        // Builds the file the app's Db opens before the component touches it, so the component's
        // first open finds version 11.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("tamasgoo2.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL,"
                + " tts_name BLOB DEFAULT '', phone TEXT, thumbnailId INTEGER DEFAULT 0, tts_phone BLOB DEFAULT '',"
                + " alias TEXT DEFAULT '', sound_type TEXT DEFAULT 'default', tts_alias BLOB DEFAULT '',"
                + " tts_version TEXT DEFAULT '', active NUMBER(1) DEFAULT 1, active_sms NUMBER(1) DEFAULT 1,"
                + " active_call NUMBER(1) DEFAULT 1, active_headset NUMBER(1) DEFAULT 0, has_tts NUMBER(1) DEFAULT 0)");
        old.execSQL("INSERT INTO contacts (name, phone) VALUES ('علی', '09121234567')");
        old.setVersion(11);
        old.close();
        // The old table has no active_incoming_sms column; reading true shows the open added it,
        // set true for the existing row.
        assertTrue(cc.getContact("09121234567").active_incoming_sms);
    }

    @Test
    public void searchMatchesNameAliasPhoneAndMissingVoices() {
        row("یاسر", "09350000001", "", true, true, 0);
        row("علی رضایی", "09121234567", "", true, true, 0);
        row("مریم", "09350000002", "مامان", false, true, 0);
        // The unfiltered list comes back sorted by name, not in insertion order.
        assertEquals("علی رضایی+ مریم+ یاسر+", names(cc.getList()));
        assertEquals("علی رضایی+", names(cc.getList("علي"))); // Arabic yeh
        assertEquals("مریم+", names(cc.getList("ماما")));
        // A phone prefix matches every number that starts with it, here two.
        assertEquals("مریم+ یاسر+", names(cc.getList("0935")));
        // #NO-TTS# lists only contacts without a voice, here the one inserted unvoiced.
        assertEquals("مریم+", names(cc.getList("#NO-TTS#")));
    }

    @Test
    public void activeContactsSetsClearsAndReverses() {
        row("الف", "1", "", true, true, 0);
        row("ب", "2", "", true, false, 0);
        // Reversing flips each row on its own: the active one goes off and the inactive one goes
        // on.
        cc.activeContacts("revers_all");
        assertEquals("الف- ب+", names(cc.getList()));
        cc.activeContacts("active_all");
        assertEquals("الف+ ب+", names(cc.getList()));
        cc.activeContacts("deactive_all");
        assertEquals("الف- ب-", names(cc.getList()));
    }

    @Test
    public void cleanNumber() {
        // Spaces, dashes and the +98 prefix become the leading-0 form; null gives an empty string
        // instead of throwing.
        assertEquals("09123456789", cc.clean_number(" +98 912-345 6789 "));
        assertEquals("", cc.clean_number(null));
    }
}
