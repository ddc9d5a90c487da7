/*
 * Handles the intents fired when the user taps or dismisses a notification, one at a time on the
 * IntentService worker thread. A "click" intent reads the extras type, url and package and opens
 * at most one target chosen by type: a web link, a market app's page or review screen, one of the
 * app's own activities, or a share chooser. It then reports the click through addClick and calls
 * Notification.delete_canceled_note. A "delete" intent instead records the id with
 * Notification.add_canceled_note unless the notification allows cancelling. Since equals is called
 * on intent_type, and for clicks on type and url, these must be non-null.
 */
package ir.norbevik.tamasgoo2.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.VolleyError;

import ir.norbevik.tamasgoo2.activities.BazaarPayActivity;
import ir.norbevik.tamasgoo2.activities.CandoPayActivity;
import ir.norbevik.tamasgoo2.activities.IranAppsPayActivity;
import ir.norbevik.tamasgoo2.activities.MainActivity;
import ir.norbevik.tamasgoo2.activities.MyketPayActivity;
import ir.norbevik.tamasgoo2.activities.PayActivity;
import ir.norbevik.tamasgoo2.activities.RegisterActivity;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Notification;
import ir.norbevik.tamasgoo2.tools.RequestCenter;
import ir.norbevik.tamasgoo2.tools.Settings;

import java.util.HashMap;

/**
 * IntentService queues incoming intents, hands each to onHandleIntent on a single worker thread
 * and stops itself once the queue is empty.
 */
public class NotificationCheck extends IntentService {

    public NotificationCheck() {
        // The name passed to IntentService is used for its worker thread.
        super("NotificationCheck");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getExtras() is used directly, so every intent sent here must carry an extras bundle; a
        // missing id reads as 0.
        int id = intent.getExtras().getInt("id");
        String intent_type = intent.getExtras().getString("intent_type");

        if (intent_type.equals("click")) {
            String type = intent.getExtras().getString("type");
            String url = intent.getExtras().getString("url");
            String appPackageName = intent.getExtras().getString("package");
            // The url is opened only for type "url" or an empty type; a non-empty url paired with
            // any other type is ignored by this branch.
            if (!url.equals("") && (type.equals("url") || type.equals(""))) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // Starting an activity from a Service context rather than an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and Android throws without it; every launch below sets
                // it for the same reason.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

            // The market branches pin the target with setPackage. If that market app is not
            // installed, startActivity throws ActivityNotFoundException, and the empty catch lets
            // the method go on to count the click below.
            if (type.equals("bazaar_comment")) {
                try {
                    Intent i = new Intent(Intent.ACTION_EDIT);
                    i.setData(Uri.parse("bazaar://details?id=" + appPackageName ));
                    i.setPackage("com.farsitel.bazaar");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    // The commented flag is written only after startActivity returns and only for
                    // this app's own package, so a failed launch or a page for another package
                    // leaves it unchanged.
                    if(appPackageName.equals("ir.norbevik.tamasgoo2")) {
                        Settings.setBoolean("commented", true);
                    }
                } catch (Exception ignore) {

                }
            }

            if (type.equals("bazaar_view")) {

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("bazaar://details?id=" + appPackageName));
                    i.setPackage("com.farsitel.bazaar");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignore) {

                }
            }

            if (type.equals("cando_comment")) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("cando://leave-review?id=" + appPackageName));
                    i.setPackage("com.ada.market");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    if(appPackageName.equals("ir.norbevik.tamasgoo2")) {
                        Settings.setBoolean("commented", true);
                    }
                } catch (Exception ignore) {

                }
            }

            if (type.equals("cando_view")) {

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("cando://details?id=" + appPackageName));
                    i.setPackage("com.ada.market");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignore) {

                }
            }

            // The *_comment and *_view types for this market use an http URL restricted to the
            // market's package rather than a custom scheme.
            if (type.equals("iranapps_comment")) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://iranapps.ir/app/"+appPackageName+"?a=comment&r=5"));
                    i.setPackage("ir.tgbs.android.iranapp");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    if(appPackageName.equals("ir.norbevik.tamasgoo2")) {
                        Settings.setBoolean("commented", true);
                    }
                } catch (Exception ignore) {

                }
            }

            if (type.equals("iranapps_view")) {

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://iranapps.ir/app/"+appPackageName));
                    i.setPackage("ir.tgbs.android.iranapp");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignore) {

                }
            }

            if (type.equals("myket_view")) {

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://myket.ir/appdetail.aspx?id="+appPackageName));
                    i.setPackage("ir.mservices.market");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    if(appPackageName.equals("ir.norbevik.tamasgoo2")) {
                        Settings.setBoolean("commented", true);
                    }
                } catch (Exception ignore) {

                }
            }

            if (type.equals("myket_comment")) {

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The whole intent-style string is passed as the data URI for the market app
                    // to parse, with the package name spliced between its fixed parts.
                    i.setData(Uri.parse("myket://comment/#Intent;scheme=comment;package=" + appPackageName + ";end"));
                    i.setPackage("ir.mservices.market");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    if(appPackageName.equals("ir.norbevik.tamasgoo2")) {
                        Settings.setBoolean("commented", true);
                    }
                } catch (Exception ignore) {

                }
            }

            // Each pay screen opens only while buy_state is not "ok_server". An unset value reads
            // as the empty default and so counts as not bought. Once buy_state is "ok_server",
            // these types only record the click.
            if (type.equals("PayActivity")) {
                if (!Settings.getString("buy_state", "").equals("ok_server")) {
                    Intent i = new Intent(this, PayActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }

            if (type.equals("BazaarPayActivity")) {
                if (!Settings.getString("buy_state", "").equals("ok_server")) {
                    Intent i = new Intent(this, BazaarPayActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }

            if (type.equals("CandoPayActivity")) {
                if (!Settings.getString("buy_state", "").equals("ok_server")) {
                    Intent i = new Intent(this, CandoPayActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }

            if (type.equals("MyketPayActivity")) {
                if (!Settings.getString("buy_state", "").equals("ok_server")) {
                    Intent i = new Intent(this, MyketPayActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }

            if (type.equals("IranAppsPayActivity")) {
                if (!Settings.getString("buy_state", "").equals("ok_server")) {
                    Intent i = new Intent(this, IranAppsPayActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }

            if (type.equals("RegisterActivity")) {
                Intent i = new Intent(this, RegisterActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

            // This opens the same screen as RegisterActivity, plus a boolean extra "free" set to
            // true.
            if (type.equals("free-RegisterActivity")) {
                Intent i = new Intent(this, RegisterActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("free", true);
                startActivity(i);
            }


            if (type.equals("MainActivity")) {
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

            if (type.equals("free-MainActivity")) {
                Intent i = new Intent(this, MainActivity.class);
                // The setting is written before startActivity, so it is already in place when the
                // launch is requested.
                Settings.setBoolean("allow_free", true);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

            if (type.equals("updateTTS")) {
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // No separate screen is opened: MainActivity gets the updateTTS extra set to true.
                i.putExtra("updateTTS",true);
                startActivity(i);
            }

            if (type.equals("share")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The link defaults to the market page for the given package. For the four
                // market_name values tested it becomes a fixed download link, e.g. "Myket" gives
                // the download link, while any other name keeps the market page. market_name must
                // be non-null here.
                String link = "http://cafebazaar.ir/app/?id=" + appPackageName;
                if (DataHolder.market_name.equals("Cando") || DataHolder.market_name.equals("Myket") || DataHolder.market_name.equals("IranApps") || DataHolder.market_name.equals("Parser"))
                    link = "http://app-site.example/download";
                String msg = "تماسگو برنامه ایست که نام کسانی که با شما تماس می گیرند رو اعلام می کنه. این نرم افزار حتی قادره پیامک های دریافتی رو به زبان فارسی بخونه. همچنین شما می تونید تعیین کنید که تماس کدام مخاطب اعلام شود و یا پیامکش خوانده شود.\nدهها امکان دیگه هم داره. توصیه می کنم حتماً دانلود کنید:\n" + link;
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                // createChooser wraps the send intent so the user picks the receiving app. The
                // chooser is the activity actually started, so it is the one that gets the
                // new-task flag.
                Intent i = Intent.createChooser(sendIntent, "معرفی نرم افزار تماسگو توسط:");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

            // This is the same message as share, but the market link is used whatever market_name
            // holds.
            if (type.equals("shareBazaar")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String msg = "تماسگو برنامه ایست که نام کسانی که با شما تماس می گیرند رو اعلام می کنه. این نرم افزار حتی قادره پیامک های دریافتی رو به زبان فارسی بخونه. همچنین شما می تونید تعیین کنید که تماس کدام مخاطب اعلام شود و یا پیامکش خوانده شود.\nدهها امکان دیگه هم داره. توصیه می کنم حتماً دانلود کنید:\nhttp://cafebazaar.ir/app/?id=" + appPackageName;
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                Intent i = Intent.createChooser(sendIntent, "معرفی نرم افزار تماسگو توسط:");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

            // active_alert opens the register screen and returns early, so this type is neither
            // reported by addClick nor passed to delete_canceled_note.
            if (type.equals("active_alert")) {
                Intent i = new Intent(this, RegisterActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return;
            }
            // Every other click is reported and then passed to delete_canceled_note, including an
            // unknown type that opened nothing.
            addClick(id);
            Notification.delete_canceled_note(id);
        }

        if (intent_type.equals("delete")) {
            // A missing allow_cancel reads as false and a missing max_try as 0, so a delete intent
            // without them still records the note, with max_try 0.
            boolean allow_cancel = intent.getExtras().getBoolean("allow_cancel");
            int max_try = intent.getExtras().getInt("max_try");
            if (!allow_cancel)
                Notification.add_canceled_note(id, max_try);
        }

    }

    /**
     * Sends the notification id to the server action "addClick", alongside the parameters from
     * DataHolder.getGeneralParams. Both callbacks are empty, so the response and any error are
     * dropped.
     */
    private void addClick(int id) {
        final RequestCenter req = new RequestCenter(this);
        final HashMap<String, String> params = DataHolder.getGeneralParams();
        params.put("id", Integer.toString(id));
        req.send(params, "addClick", new RequestCenter.onResult() {
            @Override
            public void response(String response, String solver_server) {

            }

            @Override
            public void error(VolleyError error, int error_code) {

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
