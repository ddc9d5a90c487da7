/*
 * Posts notifications whose click and dismissal are routed to the NotificationCheck service, and
 * keeps a table of dismissed note ids, each with a count of reports left. add_canceled_note and
 * delete_canceled_note change that table, and get_canceled_notes reads it and spends one report
 * per row. Each method opens and closes its own Db.
 */
package ir.norbevik.tamasgoo2.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.activities.AppController;
import ir.norbevik.tamasgoo2.models.Db;
import ir.norbevik.tamasgoo2.services.NotificationCheck;

import org.json.JSONArray;

/**
 * Posts the server's notes and the app's own alerts, and keeps the notes the user dismissed
 * while they were not cancelable, so that they are reported back to the server.
 */
public class Notification {

    /**
     * note_id is also the notification id, so posting again with the same id replaces the note
     * already shown.
     */
    public static void sendRemote(String title, String sub_title, String icon, String layout_type,
                                  String url, String package_name, String type, int note_id,
                                  boolean allow_cancel, int max_try) {
        Context context = AppController.getContext();

        // getIdentifier returns 0 for an unknown drawable name, so a null or unknown icon both
        // fall back to the launcher icon.
        int icon_id = 0;
        if (icon != null)
            icon_id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        if (icon_id == 0)
            icon_id = R.drawable.ic_launcher;

        // Both intents go to the same service; the request codes note_id*2 and note_id*2+1 keep a
        // note's two PendingIntents apart from each other and from those of other notes, and
        // FLAG_UPDATE_CURRENT refreshes their extras.
        Intent click = new Intent(context, NotificationCheck.class);
        click.putExtra("id", note_id);
        click.putExtra("intent_type", "click");
        click.putExtra("type", type);
        click.putExtra("url", url);
        click.putExtra("package", package_name);

        Intent delete = new Intent(context, NotificationCheck.class);
        delete.putExtra("intent_type", "delete");
        delete.putExtra("id", note_id);
        delete.putExtra("allow_cancel", allow_cancel);
        delete.putExtra("max_try", max_try);

        // layout_type "default" is the standard layout, the only one this app uses.
        android.app.Notification note = new android.app.Notification.Builder(context)
                .setSmallIcon(icon_id)
                .setContentTitle(title)
                .setContentText(sub_title)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getService(context, note_id * 2, click, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getService(context, note_id * 2 + 1, delete, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(note_id, note);
    }

    /**
     * Deleting first leaves one row per note id, holding the try count of the latest call.
     */
    public static void add_canceled_note(int id, int max_try) {
        delete_canceled_note(id);
        Db db = new Db(AppController.getContext());
        db.open();
        ContentValues values = new ContentValues();
        values.put("note_id", id);
        values.put("try", max_try);
        db.sql.insert("canceled_notifications", null, values);
        db.close();
    }

    /**
     * Gives the recorded note ids as a JSON array. Each report spends one try, and a note whose
     * tries have run out is dropped.
     */
    public static String get_canceled_notes() {
        JSONArray ids = new JSONArray();
        Db db = new Db(AppController.getContext());
        db.open();
        Cursor cursor = db.sql.rawQuery("SELECT note_id FROM canceled_notifications", null);
        while (cursor.moveToNext())
            ids.put(cursor.getInt(0));
        cursor.close();
        // Ids are read before this decrement, so the call that brings a row to zero still reports
        // it: with max_try 2 a note is sent on two calls and then deleted.
        db.sql.execSQL("UPDATE canceled_notifications SET try = try - 1");
        db.sql.delete("canceled_notifications", "try <= ?", new String[]{"0"});
        db.close();
        return ids.toString();
    }

    public static void delete_canceled_note(int id) {
        Db db = new Db(AppController.getContext());
        db.open();
        db.sql.delete("canceled_notifications", "note_id = ?", new String[]{Integer.toString(id)});
        db.close();
    }
}
