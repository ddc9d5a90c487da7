/*
 * Runs a background maintenance loop on the IntentService worker thread, doing one pass of
 * periodic jobs every five minutes. Each pass requests speech for contacts that lack it, refreshes
 * contacts when due, polls the server for notes, configs and activation state, confirms a pending
 * purchase, sends activation reminders and announces a newer app version. Timestamps saved in
 * Settings gate the network jobs, so most passes do little. A ContentObserver on the contacts
 * provider calls updateContact from outside the loop. Because the loop never returns on its own,
 * the single intent holds the worker thread until onDestroy clears running.
 */
package ir.norbevik.tamasgoo2.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;

import ir.norbevik.tamasgoo2.activities.AppController;
import ir.norbevik.tamasgoo2.activities.BazaarPayActivity;
import ir.norbevik.tamasgoo2.activities.CandoPayActivity;
import ir.norbevik.tamasgoo2.activities.IranAppsPayActivity;
import ir.norbevik.tamasgoo2.activities.MyketPayActivity;
import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Notification;
import ir.norbevik.tamasgoo2.tools.RequestCenter;
import ir.norbevik.tamasgoo2.tools.Settings;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Runner extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read by the loop on the worker thread; volatile
     * makes that write visible, so the loop ends after its current sleep.
     */
    private volatile boolean running = true;
    /**
     * Becomes true only once onHandleIntent has created and registered the observer; onDestroy
     * checks it so it does not unregister an observer that was never created.
     */
    private boolean started = false;
    /**
     * Prevents overlapping speech requests: it is set just before sendTTSRequest and cleared in
     * both its success and its error callback.
     */
    private boolean tts_updating = false;
    /**
     * Wall-clock time in milliseconds when the last contact refresh started; the value 0 makes the
     * first loop pass refresh at once.
     */
    private long last_update_contact = 0;
    private MyObserver observer;
    private ContactComponent cc;

    public Runner()
    {
        // IntentService uses this name for its worker thread.
        super("Runner");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        this.started = true;
        observer = new MyObserver(null);
        getContentResolver().unregisterContentObserver(observer);
        Uri uriContactsListen = ContactsContract.Contacts.CONTENT_URI;
        // Passing true for notifyForDescendants means changes under any child URI of the contacts
        // URI also reach the observer.
        getContentResolver().registerContentObserver(uriContactsListen, true, observer);

        cc = new ContactComponent();

        // The loop sleeps before working, so the first pass runs five minutes after start, and the
        // jobs always run in this order.
        while(running)
        {
            // 300000 ms is 5 minutes.
            SystemClock.sleep(300000);

            this.updateTTS();

            // 21600000 ms is 6 hours; updateContact applies its own 2-minute throttle as well.
            if(last_update_contact + 21600000 < System.currentTimeMillis())
                updateContact();

            getInfo();

            setBuy();

            checkActive();

            checkUpdate();
        }
    }

    /**
     * Polls the server for notes and state. It does nothing while offline or before request_delay
     * has passed since last_request. The request carries the general params, the canceled note ids
     * and the highest note id seen so far, and the reply is handled asynchronously in the
     * callback.
     */
    protected void getInfo()
    {
        if(!DataHolder.isConnected(this))
            return;

        long last_request = Settings.getlong("last_request",0);
        // request_delay is stored in seconds
        int request_delay = (Settings.getInt("request_delay", 21600))*1000;

        if(last_request+request_delay > System.currentTimeMillis())
            return;

        // The time is stamped before sending, so after a failed or errored request the next
        // attempt still waits the full delay.
        Settings.setLong("last_request",System.currentTimeMillis());

        RequestCenter req = new RequestCenter(AppController.getContext());

        HashMap<String,String> params = DataHolder.getGeneralParams();
        params.put("canceled_notes",  Notification.get_canceled_notes());
        params.put("last_note_id", Settings.getInt("last_note_id",0)+"");

        req.send(params,"get_info", new RequestCenter.onResult() {
            @Override
            public void response(String response,String solver_server) {

                // Any JSONException, such as a note missing a required key, stops handling of the
                // rest of the reply, including configs and activation, because the catch does
                // nothing.
                try {

                    JSONObject result = new JSONObject(response);

                    // An empty default means a reply without "notes" skips the loop.
                    JSONArray notes = new JSONArray();

                    if(result.has("notes"))
                    {
                        notes = result.getJSONArray("notes");
                    }

                    int i;
                    if(notes.length() > 0)
                    {
                        for (i = 0; i < notes.length(); i++) {

                            JSONObject note = notes.getJSONObject(i);

                            String icon = null;
                            if(note.has("icon"))
                            {
                                icon = note.getString("icon");
                            }

                            int note_id = note.getInt("id");

                            Notification.sendRemote(
                                    note.getString("title"),
                                    note.getString("sub_title"),
                                    icon,
                                    note.getString("layout_type"),
                                    note.getString("url"),
                                    note.getString("package"),
                                    note.getString("type"),
                                    note_id,
                                    note.getBoolean("allow_cancel"),
                                    note.getInt("max_try")
                            );

                            // Keeps the highest id ever received: with notes 7 then 5 and a stored
                            // value of 3, the stored value becomes 7 and stays 7.
                            int last_note_id =  Settings.getInt("last_note_id",0);

                            if(note_id > last_note_id)
                                Settings.setInt("last_note_id",note_id);

                        }
                    }


                    // Entries without a "delete" key are posted again; entries that have one are
                    // dropped from the canceled-note record instead.
                    JSONArray canceled_notes = new JSONArray();

                    if(result.has("canceled_notes"))
                    {
                        canceled_notes = result.getJSONArray("canceled_notes");
                    }

                    if(canceled_notes.length() > 0)
                    {
                        for (i = 0; i < canceled_notes.length(); i++) {
                            JSONObject note = canceled_notes.getJSONObject(i);
                            int note_id = note.getInt("id");

                            if(!note.has("delete"))
                            {
                                String icon = null;
                                if(note.has("icon"))
                                {
                                    icon = note.getString("icon");
                                }

                                Notification.sendRemote(
                                        note.getString("title"),
                                        note.getString("sub_title"),
                                        icon,
                                        note.getString("layout_type"),
                                        note.getString("url"),
                                        note.getString("package"),
                                        note.getString("type"),
                                        note_id,
                                        note.getBoolean("allow_cancel"),
                                        note.getInt("max_try")
                                );
                            }
                            else
                            {
                                Notification.delete_canceled_note(note_id);
                            }
                        }
                    }

                    if(result.has("configs"))
                    {
                        DataHolder.setServerConfigs( result.getJSONObject("configs"));
                    }

                    if(result.has("is_active"))
                    {
                        boolean is_active   = result.getBoolean("is_active");
                        // Whenever "is_active" is present, "is_free" must be present too, or
                        // getBoolean throws and the block is skipped.
                        boolean is_free     = result.getBoolean("is_free");

                        // A purchase the server confirmed earlier but now reports as inactive
                        // resets local state. An active, non-free account marks the purchase as
                        // confirmed. An active, free account leaves buy_state unchanged.
                        if( Settings.getString("buy_state", "").equals("ok_server") && !is_active)
                        {
                            DataHolder.reset();
                        }
                        else if(is_active && !is_free)
                        {
                            Settings.setString("buy_state", "ok_server");
                        }

                    }
                }
                catch (JSONException e)
                {

                }
            }

            // Errors are ignored; because last_request was already stamped, the next poll waits
            // for the delay.
            @Override
            public void error(VolleyError error, int error_code) {


            }
        }
        );

    }

    /**
     * Chooses the stored latest-version key for the current market name and compares it with the
     * installed versionCode. When the stored version is newer, it posts an update notification
     * with id 98 on every loop pass. The branches are tried in order, so a market-name match or an
     * update_target of the form "all<market>" in an earlier branch wins over a later one. When
     * nothing matches, a URL-type notification is used.
     */
    protected void checkUpdate()
    {
        int app_version = Settings.getInt("app_version",0);

        if(DataHolder.market_name.equals("Cando"))
            app_version = Settings.getInt("app_version_cando",0);

        if(DataHolder.market_name.equals("Myket"))
            app_version = Settings.getInt("app_version_myket",0);

        if(DataHolder.market_name.equals("IranApps"))
            app_version = Settings.getInt("app_version_iranapps",0);



        if(app_version > DataHolder.versionCode())
        {
            String update_target = Settings.getString("update_target","");

            if(DataHolder.market_name.equals("Bazaar") || update_target.equals("allbazaar"))
                Notification.sendRemote("دریافت نسخه جدید تماسگو", "نسخه جدیدی از تماسگو موجود است. برای دریافت کلیک کنید.", null, "default", "","","bazaar_view", 98, true, 0);
            else if(DataHolder.market_name.equals("Cando") || update_target.equals("allcando"))
                Notification.sendRemote("دریافت نسخه جدید تماسگو", "نسخه جدیدی از تماسگو موجود است. برای دریافت کلیک کنید.", null, "default", "","","cando_view", 98, true, 0);
            else if(DataHolder.market_name.equals("Myket") || update_target.equals("allmyket"))
                Notification.sendRemote("دریافت نسخه جدید تماسگو", "نسخه جدیدی از تماسگو موجود است. برای دریافت کلیک کنید.", null, "default", "","","myket_view", 98, true, 0);
            else if(DataHolder.market_name.equals("IranApps") || update_target.equals("alliranapps"))
                Notification.sendRemote("دریافت نسخه جدید تماسگو", "نسخه جدیدی از تماسگو موجود است. برای دریافت کلیک کنید.", null, "default", "","","iranapps_view", 98, true, 0);
            else
                Notification.sendRemote("دریافت نسخه جدید تماسگو", "نسخه جدیدی از تماسگو موجود است. برای دریافت کلیک کنید.", null, "default", "http://app.example/download", "","url", 98, true, 0);

        }
    }

    /**
     * After more than 6 reminders, an inactive app has its "active" setting switched off once and
     * gets a disabled notice with id 99. Before that, a reminder is posted at most every 12 hours
     * (43200000 ms), starting 12 hours after first_run_time. Example: reminders go out at 12, 24
     * and so on up to 84 hours, which brings the count to 7, and the next pass disables the app.
     */
    protected void checkActive()
    {
        if(Settings.getInt("active_alert_count",0) > 6 && !DataHolder.tamasgooIsActive())
        {
            if(Settings.getBoolean("active",false))
            {
                Settings.setBoolean("active",false);
                Notification.sendRemote("سرویس تماسگو غیرفعال شد","برای ارتقاء تماسگو لطفاً کلیک کنید.",null,"default","","","active_alert", 99,true,0);
            }
        }
        else
        {
            // This branch also runs when the count is above 6 but the app is active; the
            // tamasgooIsActive check then keeps it silent.
            if(Settings.getlong("first_run_time",0)+43200000 <= System.currentTimeMillis() && Settings.getlong("last_active_alert",0)+43200000 <= System.currentTimeMillis() && !DataHolder.tamasgooIsActive())
            {
                Notification.sendRemote("فعال سازی تماسگو","مدت تست تماسگو به پایان رسیده است. برای ارتقاء کلیک کنید!",null,"default","","","active_alert", 99,true,0);
                Settings.setInt("active_alert_count",Settings.getInt("active_alert_count",0)+1);
                Settings.setLong("last_active_alert",System.currentTimeMillis());
            }
        }
    }

    /**
     * Acts only while buy_state is "pending_server" and at least 5 minutes have passed since
     * buy_pending_server_time. It sends the stored purchase to the server. Because that time is
     * never updated here, a failed confirmation is retried on each later loop pass. On success it
     * saves the activation code and opens the pay screen for the current market.
     */
    protected void setBuy()
    {
        if(!Settings.getString("buy_state", "").equals("pending_server"))
           return;

        if(Settings.getlong("buy_pending_server_time",0)+(5*60*1000) > System.currentTimeMillis())
            return;

        RequestCenter req = new RequestCenter(this );
        HashMap<String, String> params = DataHolder.getGeneralParams();
        params.put("purchase", Settings.getString("purchase", ""));

        req.send(params, "set_buy", new RequestCenter.onResult() {
            @Override
            public void response(String response,String solver_server) {

                try {
                    JSONObject result = new JSONObject(response);

                    if (result.getBoolean("success") == true)
                    {
                        Settings.setString("buy_state", "ok_server");
                        String active_code =  result.getString("active_code");
                        Settings.setString("active_code", active_code);


                        // The first pay activity is the default, and each later market-name check
                        // can replace it.
                        Intent intent = new Intent(Runner.this,BazaarPayActivity.class);
                        if(DataHolder.market_name.equals("Cando"))
                            intent = new Intent(Runner.this,CandoPayActivity.class);

                        if(DataHolder.market_name.equals("Myket"))
                            intent = new Intent(Runner.this,MyketPayActivity.class);

                        if(DataHolder.market_name.equals("IranApps"))
                            intent = new Intent(Runner.this,IranAppsPayActivity.class);

                        intent.putExtra("active_code",active_code);
                        // Starting an activity from a service, which is not an activity context,
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                catch (JSONException e)
                {

                }
            }

            @Override
            public void error(VolleyError error, int error_code) {

            }
        });
    }

    /**
     * Synchronized because it is called both from the loop thread and from the observer's
     * callbacks. The 2-minute (120000 ms) throttle makes a burst of contact changes cause only one
     * refresh. The timestamp is set before the refresh starts, and the refresh's callback then
     * calls updateTTS so newly changed contacts get speech.
     */
    protected synchronized void updateContact()
    {
        if(last_update_contact+120000 <= System.currentTimeMillis())
        {
            last_update_contact = System.currentTimeMillis();
            Log.d("test","start_update contacts");

            cc.update_contacts(new ContactComponent.Callback() {
                @Override
                public void result() {
                    Runner.this.updateTTS();
                }
            });
        }
    }

    /**
     * Fetches the contacts that match the "#NO-TTS#" query and sends one speech request for all of
     * them. It returns early when a request is already in flight or when the list is empty.
     */
    protected void updateTTS()
    {
        if(tts_updating)
            return;

        String query = "#NO-TTS#";
        final ArrayList<Contact> list_for_update_tts = cc.getList(query);

        if(list_for_update_tts.size() == 0)
            return;

        tts_updating = true;

        cc.sendTTSRequest(list_for_update_tts, new ContactComponent.TTSCallback() {
            @Override
            public void result(String data) {
                tts_updating = false;
            }

            @Override
            public void error(String type) {
                tts_updating = false;
            }

        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    public void toast(String s)
    {
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();
    }

    /**
     * Forwards contact-provider change events to updateContact.
     */
    public class MyObserver extends ContentObserver
    {

        public MyObserver(Handler handler) {
            super(handler);
        }

        @SuppressLint("NewApi")
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The default two-argument onChange calls the one-argument version, so both delivery
            // paths reach updateContact.
            super.onChange(selfChange, uri);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d("test","ContentObserver changed");
            Runner.this.updateContact();
            super.onChange(selfChange);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
    }

    @Override
    public void onDestroy()
    {
        // The loop is not interrupted; it ends when its current sleep returns.
        this.running = false;

        if(started)
            getContentResolver().unregisterContentObserver(observer);

        super.onDestroy();
    }

}
