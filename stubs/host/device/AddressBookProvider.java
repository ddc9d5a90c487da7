/*
 * Stand-in for the device's address book (the com.android.contacts provider), which nothing
 * answers under Robolectric. It answers just the queries ContactComponent makes, from the rows put
 * into it, and notifies Contacts.CONTENT_URI on each change. Register it with
 * Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY).
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AddressBookProvider extends ContentProvider {

    // contact id -> {name, phone, photo bytes or null}
    private final Map<Long, Object[]> rows = new TreeMap<>();

    /** Adds or replaces a contact; a photo makes its photo_id the contact id. */
    public void put(long id, String name, String phone, byte[] photo) {
        rows.put(id, new Object[]{name, phone, photo});
        changed();
    }

    public void remove(long id) {
        rows.remove(id);
        changed();
    }

    /** Reads "name,phone" lines. */
    public void load(File csv) throws IOException {
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] parts = line.split(",");
            if (parts.length == 2)
                rows.put(rows.size() + 1L, new Object[]{parts[0].trim(), parts[1].trim(), null});
        }
        changed();
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Projection, selection and sort order are ignored, and the path alone picks the table.
        // The device's provider filters and orders rows by them.
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("contacts")) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (Map.Entry<Long, Object[]> e : rows.entrySet()) {
                Object[] r = e.getValue();
                c.addRow(new Object[]{e.getKey(), r[0], r[2] == null ? null : e.getKey(), r[1] == null ? 0 : 1});
            }
            return c;
        }
        if (path.size() == 2 && path.get(1).equals("phones")) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // args[0] is taken as the contact id, whatever the selection text says.
            Object[] r = rows.get(Long.parseLong(args[0]));
            if (r != null && r[1] != null)
                c.addRow(new Object[]{r[1]});
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO});
        Object[] r = rows.get(Long.parseLong(path.get(1)));
        if (r != null && r[2] != null)
            c.addRow(new Object[]{r[2]});
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored: insert gives null, and delete and update report 0. The device's
        // provider writes, removes and changes rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
