/*
 * Keeps a local "contacts" table in step with the device address book, and fetches spoken audio
 * for those rows from a server. update_contacts compares getContacts (the phone book) with
 * getFromDb (the table), both keyed by cleaned phone number, and then writes deletes, inserts and
 * updates. A renamed contact loses its stored speech. sendTTSRequest posts contacts or an SMS text
 * to "add_tts", then getTTSResponse polls "get_tts" with growing sleeps and either stores tts_*
 * columns per contact or hands back the SMS speech. playTTS reads a row's stored track names and
 * plays one through the single TTS instance, and each database method opens its own Db.
 */
package ir.norbevik.tamasgoo2.components;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.volley.VolleyError;

import ir.norbevik.tamasgoo2.activities.AppController;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.models.Db;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.RequestCenter;
import ir.norbevik.tamasgoo2.tools.Settings;
import ir.norbevik.tamasgoo2.tools.TTS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactComponent {
    /**
     * Read while the object is being built, so AppController.getContext() must already return a
     * usable context before any ContactComponent is created.
     */
    private Context context = AppController.getContext();
    public TTS tts;

    /**
     * Builds the one TTS player that every playTTS overload reuses, at volume 9.0; each play stops
     * whatever that player had running.
     */
    public ContactComponent() {
        tts = new TTS(context);
        tts.setVol(9.0);
    }

    /**
     * Both maps are keyed by cleaned phone number, so a person with two numbers becomes two
     * entries and two phone-book entries sharing a number collapse into one. The callback runs
     * synchronously on the calling thread once all writes are done.
     */
    public void update_contacts(final Callback my_callback) {
        Db db = new Db(context);

        HashMap<String, Contact> main_contact_list = getContacts();
        HashMap<String, Contact> saved_contact_list = getFromDb();

        ArrayList<Contact> update_list = new ArrayList<Contact>();
        ArrayList<Contact> insert_list = new ArrayList<Contact>();
        ArrayList<String> delete_list = new ArrayList<String>();

        for (Map.Entry<String, Contact> entry : main_contact_list.entrySet()) {
            String key = entry.getKey();
            Contact contact = entry.getValue();
            // A number present in both sources is compared by name first; a rename resets has_tts
            // so the row is re-voiced, while a thumbnail-only change keeps the speech. Example:
            // stored "Ali" with thumbnail 5 and phone-book "Ali" with thumbnail 7 gives an update
            // that only copies thumbnail 7.
            if (saved_contact_list.containsKey(key)) {
                Contact saved_contact = saved_contact_list.get(key);
                if (!saved_contact.name.equals(contact.name)) {
                    saved_contact.name = contact.name;
                    saved_contact.thumbnailId = contact.thumbnailId;
                    saved_contact.has_tts = false;
                    update_list.add(saved_contact);
                } else if (saved_contact.thumbnailId != contact.thumbnailId) {
                    saved_contact.thumbnailId = contact.thumbnailId;
                    update_list.add(saved_contact);
                }
            } else {
                // New numbers are inserted with name, phone and thumbnailId only, so every other
                // column takes whatever default the table defines.
                insert_list.add(contact);
            }
        }

        // The second pass finds stored numbers no longer in the phone book and collects their
        // table ids, not their phone numbers, for deletion.
        for (Map.Entry<String, Contact> entry : saved_contact_list.entrySet()) {
            String key = entry.getKey();
            Contact contact = entry.getValue();
            if (!main_contact_list.containsKey(key)) {
                delete_list.add(Long.toString(contact.id));
            }
        }

        // Nothing is written until both passes finish; the changes then go through one open
        // session in the order deletes, inserts, updates.
        db.open();

        if (delete_list.size() > 0) {
            for (int i = 0; i < delete_list.size(); i++) {
                db.sql.delete("contacts", "id=" + delete_list.get(i), null);
            }
        }

        if (insert_list.size() > 0) {
            for (int i = 0; i < insert_list.size(); i++) {
                Contact contact = insert_list.get(i);
                ContentValues values = new ContentValues();
                values.put("name", contact.name);
                values.put("phone", contact.phone);
                values.put("thumbnailId", contact.thumbnailId);
                db.sql.insert("contacts", null, values);
            }
        }

        if (update_list.size() > 0) {
            // A renamed contact (has_tts reset above) gets has_tts 0 and all three tts_* fields
            // blanked; one where only the thumbnail changed keeps its speech.
            for (int i = 0; i < update_list.size(); i++) {
                Contact contact = update_list.get(i);
                ContentValues values = new ContentValues();
                values.put("name", contact.name);
                values.put("phone", contact.phone);
                values.put("thumbnailId", contact.thumbnailId);
                if (!contact.has_tts) {
                    values.put("has_tts", 0);
                    values.put("tts_name", "");
                    values.put("tts_phone", "");
                    values.put("tts_alias", "");
                }
                // Updates target the stored row id carried over from getFromDb, so a row keeps its
                // id and its settings columns across a rename.
                db.sql.update("contacts", values, "id=" + contact.id, null);
            }
        }
        db.close();
        Log.i("test", "contact updated");
        my_callback.result();
    }

    /**
     * Returns every row keyed by its cleaned phone; rows whose numbers clean to the same text
     * overwrite each other, the later one in name order winning. An empty table returns an empty
     * map after closing the Db, and the finally block closes the cursor on both paths.
     */
    public HashMap<String, Contact> getFromDb() {
        HashMap<String, Contact> result = new HashMap<String, Contact>();

        Db db = new Db(context);
        db.open();

        Cursor cursor = db.sql.rawQuery("SELECT * FROM contacts WHERE 1=1 ORDER BY name", null);
        try {

            if (!cursor.moveToFirst()) {
                db.close();
                return result;
            }
            do {
                Long id = cursor.getLong(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String alias = cursor.getString(cursor.getColumnIndex("alias"));
                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                // Cleaned here too, so stored keys line up with the cleaned keys that getContacts
                // produces when update_contacts compares the two maps.
                phone = clean_number(phone);

                Boolean active = (cursor.getInt(cursor.getColumnIndex("active")) == 1);
                String sound_type = cursor.getString(cursor.getColumnIndex("sound_type"));

                Boolean has_tts = (cursor.getInt(cursor.getColumnIndex("has_tts")) == 1);
                int thumbnailId = cursor.getInt(cursor.getColumnIndex("thumbnailId"));

                Contact c =
                        new Contact(id, name, phone, alias, sound_type, active,
                                has_tts, thumbnailId);
                result.put(phone, c);

            } while (cursor.moveToNext());

            db.close();
        } finally {
            cursor.close();
            Log.d("test", "finally close1");
        }
        return result;
    }

    public ArrayList<Contact> getList() {
        return getList(null);
    }

    /**
     * A null search returns all rows, the marker "#NO-TTS#" returns rows with has_tts 0, and any
     * other text is a substring match on name, alias or phone, all ordered by name.
     */
    public ArrayList<Contact> getList(String searched) {
        Db db = new Db(context);
        db.open();
        ArrayList<Contact> result = new ArrayList<Contact>();

        Cursor cursor;
        if (searched == null)
            cursor = db.sql.rawQuery("SELECT * FROM contacts WHERE 1=1 ORDER BY name ASC", null);
        else if (searched.equals("#NO-TTS#"))
            cursor = db.sql.rawQuery("SELECT * FROM contacts WHERE has_tts=0 ORDER BY name ASC", null);
        else {
            // Normalize Arabic yeh to Persian yeh
            searched = searched.replace("\u064a", "\u06cc");
            // The text is wrapped for a contains-match, e.g. "ali" becomes "%ali%"; it is passed
            // as a bound argument, but any % or _ the user typed still act as LIKE wildcards.
            String like = "%" + searched + "%";
            cursor = db.sql.rawQuery("SELECT * FROM contacts WHERE name LIKE ? OR " +
                    "alias LIKE ? OR " +
                    "phone LIKE ? " +
                    "ORDER BY name ASC", new String[]{like, like, like});
        }

        try {
            if (!cursor.moveToFirst()) {
                db.close();
                return result;
            }

            do {
                Long id = cursor.getLong(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String alias = cursor.getString(cursor.getColumnIndex("alias"));
                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                phone = clean_number(phone);
                Boolean active = (cursor.getInt(cursor.getColumnIndex("active")) == 1);
                String sound_type = cursor.getString(cursor.getColumnIndex("sound_type"));
                Boolean has_tts = (cursor.getInt(cursor.getColumnIndex("has_tts")) == 1);
                int thumbnailId = cursor.getInt(cursor.getColumnIndex("thumbnailId"));
                Contact c =
                        new Contact(id, name, phone, alias, sound_type, active,
                                has_tts, thumbnailId);
                result.add(c);
            } while (cursor.moveToNext());

            db.close();
        } finally {
            cursor.close();
            Log.d("test", "finally close2:" + result.size());
        }
        return result;
    }

    /**
     * Returns null when no row has this id; otherwise returns the full record, including the
     * per-channel flags and the three stored speech track names that playTTS chooses from.
     */
    public Contact getContact(long id) {
        Db db = new Db(context);
        db.open();
        Cursor cursor = db.sql.rawQuery("SELECT * FROM contacts WHERE id = " + id, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        Long contact_id = cursor.getLong(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        String phone = cursor.getString(cursor.getColumnIndex("phone"));
        phone = clean_number(phone);

        String tts_name = cursor.getString(cursor.getColumnIndex("tts_name"));
        String tts_phone = cursor.getString(cursor.getColumnIndex("tts_phone"));
        String tts_alias = cursor.getString(cursor.getColumnIndex("tts_alias"));

        boolean active = cursor.getInt(cursor.getColumnIndex("active")) == 1 ? true : false;
        boolean active_sms = cursor.getInt(cursor.getColumnIndex("active_sms")) == 1 ? true : false;
        boolean active_call = cursor.getInt(cursor.getColumnIndex("active_call")) == 1 ? true : false;
        boolean active_incoming_sms = cursor.getInt(cursor.getColumnIndex("active_incoming_sms")) == 1 ? true : false;
        boolean active_headset = cursor.getInt(cursor.getColumnIndex("active_headset")) == 1 ? true : false;

        String sound_type = cursor.getString(cursor.getColumnIndex("sound_type"));
        boolean has_tts = (cursor.getInt(cursor.getColumnIndex("has_tts")) == 1);
        int thumbnailId = cursor.getInt(cursor.getColumnIndex("thumbnailId"));

        Contact c = new Contact(contact_id, name, phone, alias, sound_type, active, active_call,
                active_incoming_sms, active_sms, active_headset, has_tts, thumbnailId, tts_name, tts_phone, tts_alias);
        cursor.close();
        db.close();
        return c;
    }

    /**
     * Matches the phone column exactly as stored, without cleaning the argument, so callers must
     * pass the cleaned form that update_contacts writes.
     */
    public Contact getContact(String phone_number) {
        Db db = new Db(context);
        db.open();
        Cursor cursor = db.sql.rawQuery("SELECT * FROM contacts WHERE phone = ?", new String[]{String.valueOf(phone_number)});

        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        Long contact_id = cursor.getLong(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        String phone = cursor.getString(cursor.getColumnIndex("phone"));
        phone = clean_number(phone);

        String tts_name = cursor.getString(cursor.getColumnIndex("tts_name"));
        String tts_phone = cursor.getString(cursor.getColumnIndex("tts_phone"));
        String tts_alias = cursor.getString(cursor.getColumnIndex("tts_alias"));

        boolean active = cursor.getInt(cursor.getColumnIndex("active")) == 1 ? true : false;
        boolean active_sms = cursor.getInt(cursor.getColumnIndex("active_sms")) == 1 ? true : false;
        boolean active_call = cursor.getInt(cursor.getColumnIndex("active_call")) == 1 ? true : false;
        boolean active_incoming_sms = cursor.getInt(cursor.getColumnIndex("active_incoming_sms")) == 1 ? true : false;
        boolean active_headset = cursor.getInt(cursor.getColumnIndex("active_headset")) == 1 ? true : false;

        String sound_type = cursor.getString(cursor.getColumnIndex("sound_type"));
        boolean has_tts = (cursor.getInt(cursor.getColumnIndex("has_tts")) == 1);
        int thumbnailId = cursor.getInt(cursor.getColumnIndex("thumbnailId"));

        Contact c = new Contact(contact_id, name, phone, alias, sound_type, active, active_call,
                active_incoming_sms, active_sms, active_headset, has_tts, thumbnailId, tts_name, tts_phone, tts_alias);
        cursor.close();
        db.close();
        return c;
    }

    /**
     * Writes the given columns into the row with this id; getTTSResponse uses it to store speech
     * results one contact at a time.
     */
    public void updateContact(long id, ContentValues values) {
        Db db = new Db(context);
        db.open();
        db.sql.update("contacts", values, "id=" + id, null);
        db.close();
    }

    /**
     * Signals completion of update_contacts; it carries no data.
     */
    public interface Callback {
        void result();
    }

    /**
     * result receives the SMS speech text, or null once a contact batch has been stored; error
     * receives "local-json", "server-json", "max-try", "server-error", "connection", the server's
     * own error text, or a VolleyError description.
     */
    public interface TTSCallback {
        void result(String data);

        void error(String error_status);
    }

    /**
     * SMS-only request: the contact list is null, so only the sms entry is sent.
     */
    public void sendTTSRequest(String sms, TTSCallback callback) {
        sendTTSRequest(null, sms, callback);
    }

    /**
     * Looks the contact up by id and sends it as a one-element batch.
     */
    public void sendTTSRequest(long contact_id, TTSCallback callback) {
        ArrayList<Contact> list = new ArrayList<Contact>();
        Contact contact = getContact(contact_id);
        list.add(contact);
        sendTTSRequest(list, null, callback);
    }

    public void sendTTSRequest(ArrayList<Contact> contacts, TTSCallback callback) {
        sendTTSRequest(contacts, null, callback);
    }

    /**
     * An empty, non-null list finishes at once with result(null) and makes no request. Contacts
     * and sms may both be given; they share one "mydata" array in which the sms entry carries id
     * 0.
     */
    public void sendTTSRequest(final ArrayList<Contact> contacts, final String sms, final TTSCallback callback) {

        RequestCenter req = new RequestCenter(context);
        HashMap<String, String> params = DataHolder.getGeneralParams();

        if (contacts != null && contacts.size() == 0)
            callback.result(null);
        else {
            JSONArray data = new JSONArray();
            try {
                if (contacts != null) {
                    for (int i = 0; i < contacts.size(); i++) {
                        Contact contact = contacts.get(i);
                        JSONObject obj = new JSONObject();
                        obj.put("id", contact.id);
                        obj.put("name", contact.name);
                        obj.put("phone", contact.phone);
                        obj.put("alias", contact.alias);
                        data.put(obj);
                    }
                    // Rewritten below when an sms entry is added, so the final parameter always
                    // holds the whole array.
                    params.put("mydata", data.toString());
                }

                if (sms != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", 0);
                    obj.put("sms", sms);
                    data.put(obj);
                    params.put("mydata", data.toString());
                }

            } catch (JSONException e) {
                callback.error("local-json");
                return;
            }

            Log.d("test", "send tts request");

            // A successful reply carries a request id; polling starts at try 0 and passes along
            // the solver_server value from this reply.
            req.send(params, "add_tts", new RequestCenter.onResult() {
                @Override
                public void response(String result, String solver_server) {
                    try {
                        JSONObject result_json = new JSONObject(result);
                        if (result_json.getBoolean("success")) {
                            long request_id = result_json.getLong("id");
                            // The run counts as SMS whenever sms is non-null, even if contacts
                            // were sent too; in that case the poll hands every output entry to
                            // result() and stores nothing in the table.
                            getTTSResponse(request_id, sms != null, callback, 0, solver_server);
                        } else
                            callback.error(result_json.getString("error"));
                    } catch (JSONException e) {
                        callback.error("server-json");
                    }
                }

                @Override
                public void error(VolleyError error, int error_code) {
                    callback.error(errorType(error, error_code));
                }
            });
        }
    }

    /**
     * Sleeps 1000 + 150 × try_count ms before each poll, e.g. 1000 ms on try 0 and 2500 ms on try
     * 10. "wait" replies allow tries 0 through 10, eleven polls and about 19.25 s of sleep in
     * total, before "max-try" is reported.
     */
    public void getTTSResponse(final long request_id, final boolean is_sms, final TTSCallback callback, final int try_count, String solver_server) {
        RequestCenter req = new RequestCenter(context);
        HashMap<String, String> params = DataHolder.getGeneralParams();
        params.put("request_id", Long.toString(request_id));

        Log.d("test", "get response tts request:" + try_count);

        long wait_time = 1000 + (try_count * 150);

        try {
            // The sleep blocks whichever thread calls this method, including the response callback
            // when a retry is made; an interrupt is only printed, and the poll still goes ahead.
            Thread.sleep(wait_time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Poll requests are sent with the solver_server value received from the previous response.
        req.solver_server = solver_server;

        req.send(params, "get_tts", new RequestCenter.onResult() {
            @Override
            public void response(String result_raw, String solver_server) {
                try {
                    JSONObject result = new JSONObject(result_raw);
                    if (result.getBoolean("success")) {
                        JSONObject ttsresult = new JSONObject(result.getString("result"));
                        JSONArray output = ttsresult.getJSONArray("output");
                        // Each output entry names a table id; for a contact run its name, phone
                        // and alias speech are stored with has_tts 1 and the current
                        // DataHolder.tts_version.
                        for (int i = 0; i < output.length(); i++) {

                            JSONObject ttsed_contact = output.getJSONObject(i);
                            long contact_id = ttsed_contact.getLong("id");

                            if (is_sms == false) {
                                ContentValues values = new ContentValues();
                                values.put("tts_name", ttsed_contact.getString("name"));
                                values.put("tts_phone", ttsed_contact.getString("phone"));
                                values.put("tts_alias", ttsed_contact.getString("alias"));
                                values.put("tts_version", DataHolder.tts_version);
                                values.put("has_tts", 1);

                                updateContact(contact_id, values);
                            } else {
                                // result() is called once for each output entry, so an SMS reply
                                // with several entries yields several callbacks.
                                callback.result(ttsed_contact.getString("sms"));
                            }
                        }

                        // For contact runs, result(null) is called once, after every row has been
                        // written.
                        if (is_sms == false)
                            callback.result(null);
                    } else if (result.getString("error").equals("wait")) {
                        // A "wait" reply schedules another poll with a longer sleep until the try
                        // count passes 10.
                        int new_try_count = try_count + 1;
                        if (new_try_count > 10) {
                            callback.error("max-try");
                            return;
                        } else
                            getTTSResponse(request_id, is_sms, callback, new_try_count, solver_server);
                    } else
                        callback.error(result.getString("error"));

                    // Server configs are applied from any parsed reply, including error and wait
                    // replies, after the callback has run; only the max-try return skips this.
                    if (result.has("configs"))
                        DataHolder.setServerConfigs(result.getJSONObject("configs"));

                } catch (JSONException e) {
                    // A JSON failure partway through the output leaves rows already written in
                    // place and reports an error instead of result().
                    callback.error("server-json");
                }
            }

            @Override
            public void error(VolleyError error, int error_code) {
                callback.error(errorType(error, error_code));
            }
        });
    }

    /**
     * Code 1 maps to "server-error" and code 0 maps to "connection"; any other code falls back to
     * the VolleyError's own text.
     */
    private static String errorType(VolleyError error, int error_code) {
        if (error_code == 1)
            return "server-error";
        if (error_code == 0)
            return "connection";
        return error.toString();
    }

    /**
     * "active_all" and "deactive_all" set every row; "revers_all" flips each row's active flag;
     * any other type opens and closes the Db without changing anything.
     */
    public void activeContacts(String type) {
        Db db = new Db(context);
        db.open();
        ContentValues values = new ContentValues();
        if (type.equals("active_all")) {
            values.put("active", 1);
            db.sql.update("contacts", values, "1=1", null);
        }

        if (type.equals("deactive_all")) {
            values.put("active", 0);
            db.sql.update("contacts", values, "1=1", null);
        }

        if (type.equals("revers_all")) {
            // Inactive ids are collected before anything is changed, because switching them on
            // first would let the next update turn them straight off again. Example: A active and
            // B inactive ends with A off and B on.
            Cursor inactive_contacts = db.sql.rawQuery("SELECT * FROM contacts WHERE active=0", null);
            ArrayList<Long> contact_ids = new ArrayList<>();
            if (inactive_contacts.moveToFirst()) {
                do {
                    Long id = inactive_contacts.getLong(inactive_contacts.getColumnIndex("id"));
                    contact_ids.add(id);
                } while (inactive_contacts.moveToNext());
            }
            inactive_contacts.close();

            values.put("active", 0);
            db.sql.update("contacts", values, "active=1", null);

            values.clear();
            values.put("active", 1);
            for (int i = 0; i < contact_ids.size(); i++) {
                db.sql.update("contacts", values, "id=" + contact_ids.get(i), null);
            }
        }
        db.close();
    }

    /**
     * Each number of each phone-book contact becomes one entry keyed by its cleaned number,
     * carrying the contact's display name and photo id; contacts without a number are skipped.
     */
    public HashMap<String, Contact> getContacts() {
        HashMap<String, Contact> contact_list = new HashMap<String, Contact>();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    int thumbnailId = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

                    // HAS_PHONE_NUMBER is read as text and parsed, so a value above zero triggers
                    // a second query for that contact's numbers.
                    if (Integer.parseInt(cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));

                            phoneNo = clean_number(phoneNo);

                            // Id 0 because the entry has no table row yet; update_contacts reads
                            // only name, phone and thumbnailId from these entries.
                            Contact c = new Contact(0L, name, phoneNo, thumbnailId);
                            contact_list.put(phoneNo, c);
                        }
                        pCur.close();
                    }
                }
            }
        } finally {
            cur.close();
        }
        return contact_list;
    }

    /**
     * Looks up the Data row whose id is the photo id and decodes its PHOTO blob; it returns null
     * when no row is found or the blob is empty, and it always closes the cursor.
     */
    public final Bitmap fetchThumbnail(int thumbnailId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, thumbnailId);
        ContentResolver contentResolver = context.getContentResolver();
        byte[] thumbnailBytes = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            if (cursor.moveToFirst()) {
                thumbnailBytes = cursor.getBlob(0);
                if (thumbnailBytes != null)
                    return BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    /**
     * Turns null into "", removes spaces, swaps "+98" for "0", trims and removes dashes. Example:
     * "+98 912-345 6789" becomes "+98912-3456789", then "0912-3456789", then "09123456789".
     * Removing spaces first lets "+ 98" match as well.
     */
    public String clean_number(String number) {
        if (number == null)
            number = "";
        number = number.replace(" ", "");
        number = number.replace("+98", "0");
        number = number.trim();
        number = number.replace("-", "");
        return number;
    }


    /**
     * With no sound_type given, it uses the "sound_type" setting (default "name"), unless the
     * contact's own sound_type is something other than "default". It plays tts_name, tts_phone or
     * tts_alias and returns false when the chosen track is empty or the type matches none of the
     * three.
     */
    public boolean playTTS(long contact_id, String sound_type) {

        Contact contact = getContact(contact_id);
        // Stops the current track before checking anything else, so playback halts even when this
        // call returns false.
        tts.stop();

        String track_name = "";

        if(sound_type==null)
        {
            sound_type = Settings.getString("sound_type", "name");
            if (contact.sound_type.equals("default") == false)
                sound_type = contact.sound_type;

        }

        if (sound_type.equals("name")) {
            track_name = contact.tts_name;
        }

        if (sound_type.equals("phone")) {
            track_name = contact.tts_phone;
        }

        if (sound_type.equals("alias")) {
            track_name = contact.tts_alias;
        }

        if (track_name.equals("")) {
            return false;
        } else {
            tts.setTrack(track_name);
            tts.play();
        }

        return true;
    }

    /**
     * Plays a track name given directly, such as SMS speech; the current track is stopped first
     * and an empty name returns false.
     */
    public boolean playTTS(String track_name) {
        tts.stop();
        if (track_name.equals("")) {
            return false;
        } else {
            tts.setTrack(track_name);
            tts.play();
        }

        return true;
    }

    /**
     * Uses the per-contact or settings sound type, as chosen in the two-argument overload.
     */
    public boolean playTTS(long id) {
        return playTTS(id, null);
    }

}
