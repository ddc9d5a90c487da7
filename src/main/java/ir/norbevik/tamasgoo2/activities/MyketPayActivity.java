/*
 * Sells an activation code through the Myket store's in-app billing and then registers the
 * purchase with the app's server. onCreate first checks that the store app is installed; if it is
 * not, a dialog sends the user to the store's site. Otherwise it starts the billing helper's setup
 * in the background. The pay button leads to gotoPay, which checks connectivity, and then to buy.
 * The purchase result comes back through onActivityResult to the helper; a matching purchase is
 * consumed, posted to the server, and the returned code is stored in Settings and shown.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.RequestCenter;
import ir.norbevik.tamasgoo2.tools.Settings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import util.IabResult;
import util.MyketIabHelper;
import util.Purchase;

public class MyketPayActivity extends Activity implements View.OnClickListener {

    boolean mIsPremium = false;
    MyketIabHelper mHelper;
    static final String TAG = "test";
    /**
     * Product id passed to launchPurchaseFlow and compared against the purchase's SKU in the
     * purchase callback.
     */
    static final String SKU_PREMIUM = "tamasgoo2";
    /**
     * Request code handed to launchPurchaseFlow; onActivityResult passes every result to the
     * helper along with this code.
     */
    static final int RC_REQUEST = 1;
    private ImageView close_btn;
    private Button pay_btn;
    private TextView info;
    private String market_name = "مایکت";
    private String market_packagename = "ir.mservices.market";
    private String market_site = "http://myket.ir";
    /**
     * Becomes true only inside the successful setup callback; onDestroy reads it to decide whether
     * the helper is disposed.
     */
    private boolean startSetupIsSuccess;
    /**
     * A single field holds whichever progress dialog show_loading created last, so each
     * hide_loading acts on the most recent one.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_pay);
        close_btn = (ImageView) findViewById(R.id.close_btn);
        pay_btn = (Button) findViewById(R.id.pay_btn);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("خرید کد فعال سازی از " + market_name);
        pay_btn.setText("خرید از فروشگاه " + market_name);

        boolean result = DataHolder.isPackageInstalled(market_packagename);
        if (!result) {
            // When the store is missing, the billing helper is never created and the click
            // listeners are never set, so the pay button does nothing.
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("برای پرداخت لازم است آخرین نسخه فروشگاه " + market_name + " را نصب نمایید.")
                    .setPositiveButton("دریافت فروشگاه " + market_name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(market_site));
                            // The activity finishes before the browser intent for the store's site
                            // starts, so pressing back does not return to this screen.
                            finish();
                            startActivity(i);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            info = (TextView) findViewById(R.id.info);
            Intent myIntent = getIntent(); // gets the previously created intent
            Bundle bundle = myIntent.getExtras();
            // A caller that already holds a code can pass it as the extra "active_code", and the
            // result screen is shown immediately.
            if (bundle != null && bundle.containsKey("active_code")) {
                show_info(bundle.getString("active_code"));
            }

            // buy_from_market becomes "ok" as soon as the store reports the purchase, but
            // buy_consumed becomes true only after consumption succeeds. This pairing therefore
            // means a paid purchase whose consume or server step never finished.
            if (Settings.getString("buy_from_market", "").equals("ok") && Settings.getBoolean("buy_consumed", false) == false) {
                info.setText("شما یک پرداخت موفق برای خرید کدفعال سازی در فروشگاه " + market_name + " داشته اید اما این پرداخت به طور کامل  ثبت نشده است. برای ادامه روی دکمه زیر کلیک کنید. نگران نباشید هزینه ای از شما کسر نخواهد شد!");
            }

            close_btn.setOnClickListener(this);
            pay_btn.setOnClickListener(this);


            String base64EncodedPublicKey = "YOUR_MYKET_PUBLIC_KEY";

            mHelper = new MyketIabHelper(this, base64EncodedPublicKey);
            startSetupIsSuccess = false;
            try {
                // Setup finishes asynchronously; startSetupIsSuccess stays false until the success
                // branch of this callback runs.
                mHelper.startSetup(new MyketIabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            startSetupIsSuccess = true;
                        } else {
                            show_alert("خطا در اتصال به " + market_name, "اشکال در اتصال به " + market_name + " رخ داده. لطفا در صورتی که" + market_name + " روی گوشی شما نصب نیست آن را نصب نمایید و یا اینکه نسخه بازار خود را ارتقاء دهید.", true);
                        }
                    }
                });
            } catch (Exception e) {
                show_alert("خطا در اتصال به " + market_name, "اشکال در اتصال به " + market_name + " رخ داده. لطفا در صورتی که  روی گوشی شما نصب نیست آن را نصب نمایید و یا اینکه نسخه " + market_name + " خود را ارتقاء دهید. درصورتی که مشکل حل نشد یکبار دستگاه خود را ریست کنید.", true);
                // The helper is dropped after a setup exception, so onDestroy has nothing to
                // dispose.
                mHelper = null;
                Log.e(TAG, "error:" + e.toString());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void gotoPay() {
        // The internet check runs before buy, so buy is never reached while offline and no
        // purchase flow starts.
        if (!DataHolder.isConnected(this)) {
            show_alert("خطا در اینترنت", "اینترنت قطع است. برای پرداخت و فعال سازی به اینترنت نیاز است.", false);
        } else {
            buy();
        }
    }

    public void show_loading() {
        // Indeterminate and titleless; the returned dialog replaces the one held in the field.
        dialog = ProgressDialog.show(this, "",
                "لطفاً صبر کنید.", true);
    }

    public void hide_loading() {
        dialog.hide();
    }

    protected void buy() {
        show_loading();
        // The callback always hides the spinner first; any failure is reported as a user
        // cancellation.
        MyketIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new MyketIabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                hide_loading();

                if (result.isFailure()) {
                    toast("فرایند خرید توسط شما لغو شد");
                } else if (purchase.getSku().equals(SKU_PREMIUM)) {
                    // These flags are written before consumption, so a crash or close after
                    // payment still leaves a record. "pending_server" becomes "ok_server" only
                    // when the server accepts the purchase.
                    Settings.setString("buy_from_market", "ok");
                    Settings.setString("buy_state", "pending_server");
                    Settings.setBoolean("active", true);
                    // Records when the server step started; onDestroy resets it to 0.
                    Settings.setLong("buy_pending_server_time", System.currentTimeMillis());
                    show_loading();
                    // consume the purchase, then register it with the server
                    mHelper.consumeAsync(purchase, new MyketIabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            hide_loading();
                            // On failure only the spinner is hidden; buy_consumed stays false, so
                            // the next onCreate shows the unfinished-purchase notice.
                            if (result.isSuccess()) {
                                show_loading();
                                Settings.setBoolean("buy_consumed", true);
                                // The raw purchase JSON is kept locally and is also sent as the
                                // "purchase" parameter with the general request parameters.
                                Settings.setString("purchase", purchase.getOriginalJson());
                                RequestCenter req = new RequestCenter(MyketPayActivity.this);
                                HashMap<String, String> params = DataHolder.getGeneralParams();
                                params.put("purchase", purchase.getOriginalJson());
                                req.send(params, "set_buy", new RequestCenter.onResult() {
                                    @Override
                                    public void response(String response, String solver_server) {
                                        try {
                                            JSONObject result = new JSONObject(response);
                                            // A reply such as {"success":true,"active_code":"X"}
                                            // stores X under "active_code" and shows it. A reply
                                            // with success false shows an alert that closes the
                                            // activity.
                                            if (result.getBoolean("success") == true) {
                                                Settings.setString("buy_state", "ok_server");
                                                String active_code = result.getString("active_code");
                                                Settings.setString("active_code", active_code);
                                                show_info(active_code);

                                            } else {
                                                show_alert("خطا", "یک خطای نامعلوم رخ داده. لطفاً با پشتیبانی تماس بگیرید: support@app.example", true);

                                            }
                                        } catch (JSONException e) {
                                            show_alert("خطا", "یک خطای نا معلوم رخ داده. درصورت برطرف شدن مشکل کد فعال سازی برای شما ارسال می گردد.", true);
                                        }


                                        hide_loading();
                                    }

                                    @Override
                                    public void error(VolleyError error, int error_code) {

                                        // The RequestCenter error code 0 selects the lost-internet
                                        // message; any other code selects the server-unreachable
                                        // message. Both alerts close the activity.
                                        if (error_code == 0) {
                                            show_alert("خطا", "متأسفانه در حین عملیات اینترنت قطع شد. لطفاً اتصال اینترنت خود را حفظ نمایید تا در دقایقی دیگر به طور خودکار نرم افزار  فعال و کد فعال سازی به شما ارسال گردد.", true);
                                        } else {
                                            show_alert("خطا", "متأسفانه در حین عملیات فعال سازی ارتباط با سرور تماسگو قطع شد. به محض برقراری ارتباط کدفعال سازی برای شما ارسال می گردد.", true);
                                        }
                                        hide_loading();
                                    }
                                });
                            }
                        }
                    });

                }
            }
        };
        // The same fixed payload is sent with every purchase.
        String payload = "payload-string";
        mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    private void show_info(String active_code) {

        // Sets the show_info flag, then hides the pay button so the code cannot be bought a second
        // time from this screen.
        Settings.setBoolean("show_info", true);
        pay_btn.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        // The code is inserted into HTML and rendered in red through Html.fromHtml.
        info.setText(Html.fromHtml("<b>خرید شما با موفقیت پایان یافت</b><br><br>" + "<b>کد فعال سازی شما:<font color='red'>" + active_code + "</font></b><br><br>" + "لطفاً کدفعال سازی را یادداشت نمایید. درصورتی که قصد فروش گوشی خود را داشته باشید و یا نسخه اندروید را آپدیت کنید، با استفاده از این کد می توانید مجدداً نرم افزار را فعال کنید و نیاز به خرید دوباره نیست."));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper gets the first chance at every activity result; unhandled results go to the
        // superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * When finish is true, pressing the button closes the activity; otherwise only the dialog
     * closes.
     */
    public void show_alert(String title, String desc, final boolean finish) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(desc)
                .setPositiveButton("خُب", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (finish) {
                            finish();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void launch_conditions() {
        // Opens HelpActivity, passing the name of the HTML file to display and the screen title as
        // extras.
        Intent myIntent = new Intent(MyketPayActivity.this, HelpActivity.class);

        myIntent.putExtra("file", "conditions.html");
        myIntent.putExtra("title", "شرایط استفاده از تماسگو");
        startActivity(myIntent);
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // The two ids are checked separately, so a single click runs at most one branch because
        // the ids differ.
        int id = v.getId();
        if (id == R.id.close_btn) {
            finish();
        }
        if (id == R.id.pay_btn) {
            gotoPay();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the helper is only disposed when its setup succeeded
        if (mHelper != null && startSetupIsSuccess == true) mHelper.dispose();
        mHelper = null;
        // Clearing the start time on every destroy means a pending server step's timestamp does
        // not outlive the activity.
        Settings.setLong("buy_pending_server_time", 0L);

        // The dialog is dismissed, not just hidden, so its window is not leaked when the activity
        // goes away.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
